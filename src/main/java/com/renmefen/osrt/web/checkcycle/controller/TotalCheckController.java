/*
 * Backs the total-check page and its two data actions for one report code at a time. The page
 * handler builds an empty report format with system parameters applied and the user's organ code,
 * and puts both into the model. getReportFormatAndTotalCheck validates the report code and passes
 * the code and a date range to KrmProcessService. keepTotalCheck stores a formula string per
 * report code through TotalCheckService, inserting when no row exists and updating otherwise.
 */
package com.renmefen.osrt.web.checkcycle.controller;

import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.checkcycle.model.TotalCheck;
import com.renmefen.osrt.web.checkcycle.service.TotalCheckService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("osrt/totalCheck")
public class TotalCheckController extends BaseController{

	@Resource
	private KrmProcessService krmProcessService;
	
	@Resource
	private TotalCheckService totalCheckService;
	
	@Override
	protected String getBaseUrl() {
		return "osrt/totalCheck";
	}

	@Override
	protected String getBasePath() {
		// View prefix, so totalCheck renders "osrt/checkcycle/totalCheck/totalCheck".
		return "osrt/checkcycle/totalCheck/";
	}
	
	/**
	 * With no path of its own, this handler answers requests to the class path "osrt/totalCheck"
	 * itself.
	 */
	@RequestMapping
	public String totalCheck(Model model){
		
		// The empty format JSON is deserialised, given system parameters, then serialised again,
		// so the page receives a format that already carries them.
		String json = ReportEntryBuilder.getEmptyFormatJson();
		ReportEntry reportEntry = ReportEntryBuilder.deserializer(json);
		ReportEntrySystemParamsHelper.setSystemParams(reportEntry); 
		model.addAttribute("formatJson", ReportEntryBuilder.serialize(reportEntry));
		
		//portalServiceImpl is looked up from the Spring context at call time
		PortalService portalService = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
		// Read from the portal service under the key "userOrgan" and exposed to the view as
		// "organCode".
		String organCode = portalService.getPortalInfo("userOrgan");
		model.addAttribute("organCode", organCode);
		return getBasePath() +"totalCheck";
	}
	
	@RequestMapping(value="getReportFormatAndTotalCheck/{organCode}/{repCode}/{beginDate}/{endDate}")
	@ResponseBody
	public Object getReportFormatAndTotalCheck(Model model,
			@PathVariable String organCode,
			@PathVariable String repCode,
			@PathVariable String beginDate,
			@PathVariable String endDate) throws Exception{
		
		// Each row is a rule: a check type, the value, a third argument and the message; any
		// non-empty result is sent back as the error.
		String returnResult = Valitation.valit(new Object[][]{
			{"null",repCode,"","报表编码不能为null"}
		});
		if(!returnResult.equals("")) return Result.errorResult(returnResult);
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		// Only the report code and the two dates go into the input; there is no try/catch, so a
		// failure in doProcess propagates through the throws clause.
		in.put("__processType", 0);
		in.put("__csname", "osrt/totalCheckService");
		in.put("__mdname", "getReportFormatAndTotalCheck");
		in.put("reportCode", repCode);
		in.put("beginDate", beginDate);
		in.put("endDate", endDate);
		
		krmProcessService.doProcess(in, out);
		return Result.dtoResult(out);
	}
	
	
	@RequestMapping(value="keepTotalCheck")
	@ResponseBody
	public Object keepTotalCheck(String reportCode, String totalChecks){
		
		// Turns HTML entities back into characters before anything is stored, e.g. "&gt;" becomes
		// ">"; this runs before validation and before the save.
		totalChecks = StringEscapeUtils.unescapeHtml4(totalChecks);
		
		String returnResult = Valitation.valit(new Object[][]{
			{"null",reportCode,"","报表编号不能为null"}
		});
		if(!returnResult.equals("")) return Result.errorResult(returnResult);
		try{
			
			TotalCheck totalCheck = new TotalCheck();
			totalCheck.setReportCode(reportCode);
			totalCheck.setFormulas(totalChecks);
			// Chooses between insert and update by first reading the row with reportCode as
			// primary key: null leads to insertSelective, anything else to
			// updateByPrimaryKeySelective.
			if(totalCheckService.selectByPrimaryKey(reportCode) == null){
				totalCheckService.insertSelective(totalCheck);
			}else{
				totalCheckService.updateByPrimaryKeySelective(totalCheck);
			}
		}catch(Exception e){
			// Any exception in the lookup or the save returns the generic error; nothing is
			// printed or logged.
			return Result.errorResult();
		}
	
		return Result.successResult();
	}
}
