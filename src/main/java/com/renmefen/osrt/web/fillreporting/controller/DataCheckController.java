/*
 * Spring MVC controller for data checking. Each action validates its request parameters, packs
 * them into a DtoImpl with a service name and method name, and hands it to KrmProcessService. It
 * returns the filled output DtoImpl wrapped by Result. Other endpoints render the check page and
 * the result view, and export results by passing parsed CheckFormulaBuilderInHook objects and the
 * servlet response to the same service.
 */
package com.renmefen.osrt.web.fillreporting.controller;

import com.alibaba.fastjson.JSONArray;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.osrt.web.fillreporting.builder.CheckFormulaBuilderInHook;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.util.DictionaryUtil;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * Description: 数据核对
 */
@Controller
@RequestMapping("osrt/dataCheck")
public class DataCheckController extends BaseController {
	
	@Autowired
	private DictionaryUtil dictionary;
	
	@Resource
	private KrmProcessService krmProcessService;

	@Resource
	private TreeCacheService treeCacheService;
	
	/** 
	 * 
	 * Description:跳转到数据校验页面
	 * 
	 * @return String
	*/
	@RequestMapping
	public String goDataCheck(Model model) {
		model.addAttribute("reportTypeList", dictionary.getDictionaryListByType("reportType"));
		// Resolves to the view "osrt/dataCheck/dataCheck".
		return getBasePath() + "dataCheck";
	}
	
	/**
	 * 
	 * Description:进行校验处理
	 * 
	 * @param date
	 * @param organCodes
	 * @param reportCodes
	 * @param checkType 校验类型
	 * @param treeId
	 * @return Object
	*/
	@RequestMapping("doCheck")
	@ResponseBody
	public Object doCheck(String date,String organCodes,String reportCodes,String checkType,String treeId) throws Exception {
		// Valitation returns "" when every row passes; any other text is sent back as the error
		// and nothing is processed.
		String valitResult = Valitation.valit(
				new Object[][]{{"null",reportCodes,"","报表编号不能为null"},
							   {"null",organCodes,"","机构编号不能为null"},
						       {"null",date,"","日期不能为null"},
		  					   {"null",checkType,"","校验类型不能为null"},
		  					   {"null",treeId,"","机构树不能为null"}});
		if(!valitResult.equals("")){
			return Result.errorResult(valitResult);
		}
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		// doProcess runs the method named below on the named service and puts its results into
		// out.
		in.put("__processType", 0);
		in.put("__csname", "osrt/dataCheckService");// 服务名
		in.put("__mdname", "doCheck");// 方法名
		// Comma lists become arrays, so "A,B" gives {"A","B"}; date loses its hyphens, so
		// "yyyy-MM-dd" arrives as "yyyyMMdd".
		in.put("reportCodes",reportCodes.split(","));
		in.put("organCodes",organCodes.split(","));
		in.put("date", date.replace("-", ""));
		in.put("checkType", checkType);
		// The root of the tree named by treeId is passed as topOrganCode, alongside treeId itself.
		in.put("topOrganCode", this.treeCacheService.getRootId(treeId));
		in.put("treeId", treeId);
		this.krmProcessService.doProcess(in, out);
		return Result.dtoResult(out);
	}

	/**
	 * 
	 * Description:校验总分关系
	 * 
	 * @return Object
	*/
	@RequestMapping("doTotalCheck")
	@ResponseBody
	public Object doTotalCheck(String treeId,String date,String organCodes,String reportCodes) throws Exception {
		// Same flow as doCheck, but with no checkType, and only treeId is passed rather than a
		// root organ code.
		String valitResult = Valitation.valit(
				new Object[][]{{"null",reportCodes,"","报表编号不能为null"},
							   {"null",organCodes,"","机构编号不能为null"},
						       {"null",date,"","日期不能为null"},
		  					   {"null",treeId,"","机构树不能为null"}});
		if(!valitResult.equals("")){
			return Result.errorResult(valitResult);
		}
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/dataCheckService");// 服务名
		in.put("__mdname", "doTotalCheck");// 方法名
		in.put("reportCodes",reportCodes.split(","));
		in.put("organCodes",organCodes.split(","));
		in.put("date", date.replace("-", ""));
		in.put("treeId",treeId);
		this.krmProcessService.doProcess(in, out);
		return Result.dtoResult(out);
	}
	
	@RequestMapping("checkResult")
	public String checkResult(String checkResult,Model model,String organCodes,String reportCodes,String organNames,String reportNames,String checkType,String treeId) {
		// Turns HTML entities in the posted text back into characters before the text goes to the
		// view.
		checkResult = StringEscapeUtils.unescapeHtml4(checkResult);
		
		// No validation here: a missing organCodes, organNames, reportCodes or reportNames makes
		// split throw NullPointerException.
		model.addAttribute("organCodes", organCodes.split(","));
		model.addAttribute("organNames",organNames.split(","));
		model.addAttribute("reportCodes", reportCodes.split(","));
		model.addAttribute("reportNames",reportNames.split(","));
		model.addAttribute("checkType",checkType);
		model.addAttribute("checkResult",checkResult);
		model.addAttribute("treeId",treeId);
		return getBasePath() + "checkResult";
	}
	
	/**
	 * 
	 * Description:导出处置结果
	 * 
	 * @throws Exception
	*/
	@RequestMapping("exportCheckResult")
	public void exportCheckResult(HttpServletResponse response,String checkResults) throws Exception  {
		// checkResults must be a JSON array whose objects map onto CheckFormulaBuilderInHook
		// properties once the entities are unescaped.
		checkResults = StringEscapeUtils.unescapeHtml4(checkResults);
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/dataCheckService");// 服务名
		in.put("__mdname", "exportExcel");// 方法名
		in.put("checkResults", JSONArray.parseArray(checkResults,CheckFormulaBuilderInHook.class));
		// The response goes into the DTO so the export service can write to it; this method itself
		// returns nothing.
		in.put("response", response);
		this.krmProcessService.doProcess(in, out);
	}
	
	
	/**
	 * 
	 * Description:返回当前类的baseUrl
	 * 
	 * @return String
	 */
	@Override
	protected String getBaseUrl() {
		return "osrt/dataCheck";
	}

	/**
	 * 
	 * Description: 返回当前类页面baseUrl
	 * 
	 * @return String
	 */
	@Override
	protected String getBasePath() {
		// The trailing slash lets view names be appended directly, as in
		// "osrt/dataCheck/checkResult".
		return "osrt/dataCheck/";
	}
}
