/*
 * Serves the data pooling page and its two JSON actions for an organization tree. The page handler
 * loads the report-type dictionary into the model. doPool and poolPrevCheck apply the same checks
 * and parameter normalization, then put a service name and method name into an input DtoImpl and
 * pass it, with an empty output DtoImpl, to krmProcessService.doProcess. The filled output is
 * returned through Result.dtoResult.
 */
package com.renmefen.osrt.web.fillreporting.controller;

import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.util.DictionaryUtil;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 数据汇编
 */
@Controller
@RequestMapping("osrt/dataPool")
public class DataPoolController extends BaseController
{

	@Autowired
	private DictionaryUtil dictionary;
	
	@Resource
	private KrmProcessService krmProcessService;
	
	@Resource
	private TreeCacheService treeCacheService;
	
	/** 
	 * 进入 数据汇编页面
	 */
	@RequestMapping
	public String dataPool(Model model)
	{
		//报表类型
		model.addAttribute("reportTypeList", dictionary.getDictionaryListByType("reportType"));

		// Resolves to the view "osrt/dataPool/dataPool".
		return getBasePath() + "dataPool";
	}
	
	/**
	 * 执行数据汇编
	 */
	@RequestMapping("doPool")
	@ResponseBody
	public Object doPool(String date, String treeId, String organCode, String reportCodes, int level) throws Exception
	{
		// An empty result means every check passed; any other text is returned as the error
		// message and nothing is processed.
		String valitResult = Valitation.valit(
				new Object[][] 
					{
						{"null", reportCodes, "", "报表编号不能为null"},
						{"null", organCode, "", "机构编号不能为null"},
						{"null", date, "", "日期不能为null"},
						{"null", treeId, "", "机构树不能为null"},
						{"null", String.valueOf(level), "", "汇总方式不能为null"}
					});
		if(!valitResult.equals(""))  return Result.errorResult(valitResult);
		
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/dataPoolService");
		in.put("__mdname", "doPool");
		// A comma-separated list becomes an array, so "A01,B02" is sent as ["A01", "B02"].
		in.put("reportCodes", reportCodes.split(","));
		in.put("organCode", organCode);
		// Strips hyphens, so a yyyy-MM-dd value is sent as yyyyMMdd.
		in.put("date", date.replace("-", ""));
		in.put("treeId", treeId);
		// Only level 1 maps to "direct"; any other value, such as 0 or 2, maps to "all".
		in.put("poolType", level == 1 ? "direct" : "all");
		// Only doPool sends the tree's root id, looked up from the tree cache.
		in.put("topOrganCode", treeCacheService.getRootId(treeId));
		
		// doProcess writes its results into out, which becomes the response.
		krmProcessService.doProcess(in, out); 
		
		return Result.dtoResult(out);
	}
	
	/**
	 * 判断数据是否已经汇总
	 */
	@RequestMapping("poolPrevCheck")
	@ResponseBody
	public Object poolPrevCheck(String date, String treeId, String organCode, String reportCodes, int level) throws Exception
	{
		String valitResult = Valitation.valit(
				new Object[][] 
					{
						{"null", reportCodes, "", "报表编号不能为null"},
						{"null", organCode, "", "机构编号不能为null"},
						{"null", date, "", "日期不能为null"},
						{"null", treeId, "", "机构树不能为null"},
						{"null", String.valueOf(level), "", "汇总方式不能为null"}
					});
		if(!valitResult.equals(""))  return Result.errorResult(valitResult);
		
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/dataPoolService");
		in.put("__mdname", "poolPrevCheck");
		// Same inputs as doPool except the method name and the missing topOrganCode.
		in.put("reportCodes", reportCodes.split(","));
		in.put("organCode", organCode);
		in.put("date", date.replace("-", ""));
		in.put("treeId", treeId);
		in.put("poolType", level == 1 ? "direct" : "all");
		
		krmProcessService.doProcess(in, out); 
		
		return Result.dtoResult(out);
	}
	
	@Override
	protected String getBaseUrl() {
        return "osrt/dataPool";
	}
	
	
	@Override
	protected String getBasePath() {
		// The trailing slash lets dataPool append the view name directly.
		return "osrt/dataPool/";
	}
}
