/*
 * Spring MVC controller for loading report data into the base library. Each action validates its
 * parameters, builds a DtoImpl naming a method of the dataMake service, runs it through
 * KrmProcessService and returns the output wrapped by Result. Other endpoints render the entry
 * page and the result pages. doMakeInTask is the variant that receives a Task and passes raw comma
 * lists.
 */
package com.renmefen.osrt.web.fillreporting.controller;

import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.util.DictionaryUtil;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * Description: 调整基础库
 */
@Controller
@RequestMapping("osrt/dataMake")
public class DataMakeController extends BaseController {
	
	@Autowired
	private DictionaryUtil dictionary;
	
	@Resource
	private KrmProcessService krmProcessService;

	@Resource
	private TreeCacheService treeCacheService;

	
	/** 
	 * 
	 * Description:跳转到数据入库页面
	 * 
	 * @return String
	*/
	@RequestMapping
	public String dataMake(Model model) {
		model.addAttribute("reportTypeList", dictionary.getDictionaryListByType("reportType"));
		// Renders "osrt/dataMake/dataMake" with the report type list in the model.
		return getBasePath() + "dataMake";
	}
	
	/**
	 * 
	 * Description:数据入库
	 * 
	 * @param date
	 * @param reportCodes
	 * @param organCodes
	 * @return Object
	 * @throws Exception 
	*/
	@RequestMapping("doMake")
	@ResponseBody
	public Object doMake(String date,String reportCodes,String organCodes,String treeId) throws Exception {
		// An empty string means every row passed; otherwise that text is returned as the error and
		// the service is not called.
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
		in.put("__csname", "osrt/dataMakeService");// 服务名
		in.put("__mdname", "doMake");// 方法名
		// Comma lists are split into arrays and hyphens are removed from date, so "yyyy-MM-dd"
		// becomes "yyyyMMdd".
		in.put("reportCodes", reportCodes.split(","));
		in.put("organCodes", organCodes.split(","));
		in.put("date", date.replace("-", ""));
		// doMake passes the root organ code of the tree but not treeId itself.
		in.put("topOrganCode",this.treeCacheService.getRootId(treeId));
		this.krmProcessService.doProcess(in, out);
		return Result.dtoResult(out);
	}
	
	/**
	 * 
	 * Description:大推小校验
	 * 
	 * @return Object
	 */
	@RequestMapping("makePrevCheck")
	@ResponseBody
	public Object makePrevCheck(String treeId,String date,String reportCodes,String organCodes) throws Exception {
		// Same checks as doMake, but the service gets treeId rather than topOrganCode.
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
		in.put("__csname", "osrt/dataMakeService");// 服务名
		in.put("__mdname", "makePrevCheck");// 方法名
		in.put("reportCodes",reportCodes.split(","));
		in.put("organCodes",organCodes.split(","));
		in.put("date", date.replace("-", ""));
		in.put("treeId",treeId);
		this.krmProcessService.doProcess(in, out);
		// Result.dtoResult wraps whatever the service left in out.
		return Result.dtoResult(out);
	}
	
	@RequestMapping("prevResult")
	public String prevResult(Model model,String data) {
		// Turns HTML entities back into characters before the text is handed to the
		// prevCheckResult view.
		data = StringEscapeUtils.unescapeHtml4(data);
		model.addAttribute("data",data);
		return getBasePath() + "prevCheckResult";
	}
	
	/**
	 * 
	 * Description:定时任务会调用此方法
	 * 
	 * @return Object
	 */
	@RequestMapping("doMakeInTask")
	@ResponseBody
	public Object doMakeInTask(String date,String reportCodes,String organCodes,String treeId,Task task) throws Exception {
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
		in.put("__csname", "osrt/dataMakeService");// 服务名
		in.put("__mdname", "doMakeInTask");// 方法名
		// Unlike doMake, reportCodes and organCodes go through as the raw comma-separated strings
		// rather than arrays, so the service method receives that form.
		in.put("reportCodes",reportCodes);
		in.put("organCodes",organCodes);
		in.put("date", date.replace("-", ""));
		in.put("topOrganCode",this.treeCacheService.getRootId(treeId));
		// Spring binds the Task from request parameters, and it is passed on as is.
		in.put("task",task);
		this.krmProcessService.doProcess(in, out);
		return Result.dtoResult(out);
	}
	
	/**
	 * 
	 * Description:任务入库结果
	 * 
	 * @param date
	 * @param reportNames
	 * @param reportCodes
	 * @param organCodes
	 * @param organNames
	 * @return String
	 */
	@RequestMapping("makeResult")
	public String makeResult(Model model,String date,String reportNames,String reportCodes,String organCodes,String organNames) {
		// No null checks here: each of these parameters must be present, or replace or split
		// throws NullPointerException.
		model.addAttribute("date", date.replace("-",""));
		model.addAttribute("reportNames",reportNames.split(","));
		model.addAttribute("reportCodes",reportCodes.split(","));
		model.addAttribute("organCodes",organCodes.split(","));
		model.addAttribute("organNames",organNames.split(","));
		return getBasePath() + "makeResult";
	}
	
	/**
	 * 
	 * Description:返回当前类的baseUrl
	 * 
	 * @return String
	 */
	@Override
	protected String getBaseUrl() {
		// Matches the class-level request mapping "osrt/dataMake".
		return "osrt/dataMake";
	}

	/**
	 * 
	 * Description: 返回当前类页面baseUrl
	 * 
	 * @return String
	 */
	@Override
	protected String getBasePath() {
		// The trailing slash lets view names be appended, as in "osrt/dataMake/makeResult".
		return "osrt/dataMake/";
	}
}
