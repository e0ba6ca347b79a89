/*
 * Spring MVC controller for a report approval workflow: it renders two pages and serves JSON
 * endpoints to list, approve, reject, revoke and submit reports. Most endpoints check the request
 * map with Valitation.checkMap. They then wrap the map in an input DtoImpl under "params",
 * together with __processType 0, __csname "osrt/reportProcessService" and a method name in
 * __mdname. That DtoImpl goes to krmProcessService.doProcess, and the output DtoImpl it fills is
 * returned through Result.dtoResult. Approve, reject and revoke call WorkFlowService directly
 * instead, and queryElements joins menu data, workflow elements and the user's roles to build the
 * tab page.
 */
package com.renmefen.osrt.web.process.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.RepDict;
import com.renmefen.report.web.report.service.RepDictService;
import com.renmefen.workflow.service.WorkFlowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value="/osrt/reportProcess")
public class ReportProcessController {
	@Autowired
	private WorkFlowService workFlowService;
	@Autowired
	private KrmProcessService krmProcessService;
	@Autowired
	private GroupInfoService groupInfoService;
	@Autowired
	private ReportService reportService;
	@Autowired
	private PortalService portalService;
	@Resource
	private TreeCacheService treeCacheService;
	@Autowired
	private RepDictService repDictService;	
	
	/**
	 * Renders the history task list view with the raw request parameters under "params"; no check
	 * or service call happens here.
	 */
	@RequestMapping("/historyTask")
	public ModelAndView historyTask(@RequestParam Map<String,Object> params) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.addObject("params", params);
		modelAndView.setViewName("osrt/process/history-task-list");
		return modelAndView;
	}
	
	@RequestMapping("/historyTaskList")
	@ResponseBody
	public Object historyTaskList(@RequestParam Map<String,Object> params) {
		// A non-null result from checkMap is returned as the error message and stops the request
		// before any service call.
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("params",params);
		// Every doProcess call in this controller sends the same __processType and __csname; only
		// __mdname differs, and results arrive in out rather than as a return value.
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","historyTaskList");
		try {
			// Any exception from doProcess is printed and replaced by a generic error result, so
			// the caller never receives a partly filled out.
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}
	
	@RequestMapping("/reportReject")
	@ResponseBody
	public Object reportReject(@RequestParam Map<String,Object> params) {
		//这里的数据为参数字符串转换成Map						
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
	     // "str" must be a JSON array of objects that each carry taskId, processInstanceId and
	     // comments; for example [{"taskId":"t1","processInstanceId":"p1","comments":"ok"}] leads
	     // to one reject call. Parsing runs before the try, so a missing "str" or malformed JSON
	     // throws out of the method instead of returning an error result.
	     List<Map<String, Object>> list =
	    		 JSON.parseObject(params.get("str").toString(), new TypeReference<List<Map<String, Object>>>(){});
	     try {
	    	  String taskId="";
	     	  String processInstanceId=""; 
	     	  String comments="";
	     	  // Entries are rejected one at a time in list order, so if the third call throws, the
	     	  // first two stay rejected while the response still reports an error. A missing key
	     	  // fails on toString and is caught the same way.
	     	  for(Map map : list) {        		 
	     		 taskId= map.get("taskId").toString();
	     		 processInstanceId=map.get("processInstanceId").toString();
	     		 comments=map.get("comments").toString();
	     		 workFlowService.reject(taskId,processInstanceId,comments);
	          }	    	
	     }catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.successResult();
	}
	
	@RequestMapping("/reportAdopt")
	@ResponseBody
	public Object reportAdopt(@RequestParam Map<String,Object> params) {
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		// Same contract as reportReject: each entry of the "str" array is passed to approve in
		// order, and earlier approvals stand if a later one fails.
		List<Map<String, Object>> list =
	    		 JSON.parseObject(params.get("str").toString(), new TypeReference<List<Map<String, Object>>>(){});
	     try {
	    	  String taskId="";
	     	  String processInstanceId=""; 
	     	  String comments="";
	     	  for(Map map : list) {        		 
	     		 taskId= map.get("taskId").toString();
	     		 processInstanceId=map.get("processInstanceId").toString();
	     		 comments=map.get("comments").toString();
	     		 workFlowService.approve(taskId,processInstanceId,comments);
	     	  }	    	
	     }catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.successResult();
	}
	
	/**
	 * Only POST is accepted here.
	 */
	@RequestMapping(value="/doneList",method = RequestMethod.POST)
	@ResponseBody
	public Object doneList(@RequestParam Map<String,Object> params) {
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		// reportList and organList arrive as JSON array strings and are replaced in params by
		// parsed List<String> values so the service receives real lists; reportdate is copied
		// under "date". A missing key throws before the try block.
		List<String> reportList = JSON.parseObject(params.get("reportList").toString(), new TypeReference<List<String>>(){});
		List<String> organList = JSON.parseObject(params.get("organList").toString(), new TypeReference<List<String>>(){});
		String  date=params.get("reportdate").toString();
		params.put("reportList", reportList);
		params.put("organList", organList);
		params.put("date",date);
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("params",params);
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","queryDoneList");
		try {
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}
	
	@RequestMapping(value="/todoList")
	@ResponseBody
	public Object todoList(@RequestParam Map<String,Object> params) {
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		// Same decoding as doneList, but any HTTP method is accepted and the work goes to
		// queryTodoList.
		List<String> reportList = JSON.parseObject(params.get("reportList").toString(), new TypeReference<List<String>>(){});
		List<String> organList = JSON.parseObject(params.get("organList").toString(), new TypeReference<List<String>>(){});
		String  date=params.get("reportdate").toString();
		params.put("reportList", reportList);
		params.put("organList", organList);
		params.put("date",date);
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("params",params);
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","queryTodoList");
		try {
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}
	
	
	@RequestMapping("/reportRevoke")
	@ResponseBody
	public Object reportRevoke(@RequestParam Map<String,Object> params) {
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		String processInstanceId=params.get("processInstanceId").toString();
		// remarks is optional and passes through as null when absent, while processInstanceId is
		// required.
		String remarks=params.get("remarks")==null ? null :params.get("remarks").toString();
		try {
			workFlowService.deleteProcessInstance(processInstanceId,remarks);
		}catch(Exception e) {
			// Unlike the other endpoints, a failure here returns a fixed revoke-error message and
			// prints no stack trace.
			return Result.errorResult("撤回报表出现错误，部分数据撤回失败");
		}
		return Result.successResult();
	}
	@RequestMapping(value="/submitReport")
	@ResponseBody
	public Object submitReport(@RequestParam Map<String,Object> params) {
		// aaidList is parsed and removed before checkMap runs, so the validator never sees the raw
		// JSON array string.
		List<String> aaidList=null;
		if(params.get("aaidList")!=null) {
		     aaidList=JSON.parseArray(params.get("aaidList").toString(), String.class);
		     params.remove("aaidList");
		}
	
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		
		// The list and state 3 are added back only for a non-empty list; an empty array "[]"
		// leaves both keys out of params.
		if(aaidList!=null && aaidList.size()>0){
			params.put("aaidList", aaidList);
			params.put("state", 3);
		}
		in.put("params",params);
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","submitReport");
		try {
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}
	
	@RequestMapping("/queryElements")
	public String getElements(Model model,@RequestParam Map<String,Object> params) {
		List<CommonEntity> menuList =portalService.getUserMenu();
		List<Object> otherTabName = new ArrayList<Object>();
		// "index" is required; a missing or non-numeric value throws and is not caught.
		Integer index = Integer.parseInt(params.get("index").toString());
		params.put("menuList", menuList);
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("params",params);
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","readJson");
		try {
			// A failure here is only printed; the page still renders with whatever out holds under
			// "tabMap".
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
		}
		otherTabName = out.getList("tabMap");
		
		// Each key/value pair from getElements becomes one tab entry below.
		Map<String,String> map = workFlowService.getElements();
		String userName = ((PortalService)SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
		String[] rolesArr = portalService.getRoles(userName);
		List<Map<String,Object>> tabName = new ArrayList<Map<String,Object>>();
		Boolean anyRoleMatched = false;
		if(rolesArr!=null && rolesArr.length > 0) {
			List<String> rolesList = new ArrayList<String>();
			for (String role : rolesArr) {
				// Only the second comma-separated field of each role is kept; for example
				// "r01,auditor" contributes "auditor", and a role with no comma throws.
				rolesList.add(role.split(",")[1]);
			}
			Map<String,Object> tempMap = null;
			for (String key : map.keySet()) {
				tempMap = new HashMap<String,Object>();
				tempMap.put("key", key);
				tempMap.put("val", map.get(key));
				// A tab matching one of those fields gets isLoad and isInit set to true, and
				// anyRoleMatched is set; an unmatched tab gets isLoad false and no isInit key.
				if(rolesList.contains(map.get(key))) {
					tempMap.put("isLoad", true);
					tempMap.put("isInit", true);
					anyRoleMatched=true;
				}else {
					tempMap.put("isLoad", false);
				}
				tabName.add(tempMap);
			}
		}else {
			// With no roles every tab gets isLoad false and anyRoleMatched stays false, so the
			// report list below stays empty.
			Map<String,Object> tempMap = null;
			for (String key : map.keySet()) {
				tempMap = new HashMap<String,Object>();
				tempMap.put("key", key);
				tempMap.put("val", map.get(key));
				tempMap.put("isLoad", false);
				tabName.add(tempMap);
			}
		}
		//获取当前登录机构及其名称
		String organId = "";
		String organName = "";
		// 获取当前用户下的报表
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		// The report list is built only when index is -1 and some tab matched a role; otherwise
		// organId and organName stay empty and list serializes to "[]".
		if(index==-1&&anyRoleMatched) {
			PortalService ps = ((PortalService)SpringContextHolder.getBean("portalServiceImpl"));
			 organId = ps.getPortalInfo("userOrgan");
			 List<RepDict> dics = repDictService.getDictByType("11");
			// The organ name is read from the map getChildrens returns, using the key of the first
			// dictionary entry of type "11"; an empty dictionary list throws here.
			organName = treeCacheService.getChildrens(dics.get(0).getKey()+"",organId, 1).get(organId);
			String frequency = "0";
			List<String> reportCodes = groupInfoService.getReportByUser(userName);
			List<CommonEntity> reportTree = reportService.getReportTreeByCodes(reportCodes,frequency);
			List<String> reportList = new ArrayList<String>();
			for (CommonEntity node : reportTree) {
                // Nodes whose parentid is "0" are skipped, so only non-root nodeid values become
                // report codes.
                if(node.get("parentid").equals("0")) {
                    continue;
                }
                reportList.add(node.get("nodeid").toString());
            }
            Map<String,String> reportMap = null;
            for (String reportCode : reportList) {
            	reportMap = new HashMap<String,String>();
            	reportMap.put("reportCode",reportCode);
            	// Each code costs its own primary-key lookup for its name; a code with no record
            	// fails on getName.
            	reportMap.put("reportName",reportService.selectByPrimaryKey(reportCode).getName());
				list.add(reportMap);
			}
		}
		// otherTabName and list go to the page as JSON strings, while tabName stays a list and its
		// size is passed separately.
		model.addAttribute("otherTabName", JSON.toJSONString(otherTabName));
		model.addAttribute("tabName", tabName);
		model.addAttribute("organId", organId);
		model.addAttribute("organName", organName);
		model.addAttribute("tabNameSize", tabName.size());
		model.addAttribute("list", JSON.toJSONString(list));
		return "osrt/process/report_process";
	}
	
	@RequestMapping("/queryReadcommittedData")
	@ResponseBody
	public Object queryReadcommittedData(@RequestParam Map<String,Object> params) {
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		// Decodes reportList, organList and reportdate the same way as doneList before forwarding
		// to queryReadcommittedData.
		List<String> reportList = JSON.parseObject(params.get("reportList").toString(), new TypeReference<List<String>>(){});
		List<String> organList = JSON.parseObject(params.get("organList").toString(), new TypeReference<List<String>>(){});
		String  date=params.get("reportdate").toString();
		params.put("reportList", reportList);
		params.put("organList", organList);
		params.put("date",date);
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("params",params);
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","queryReadcommittedData");
		try {
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}
	
	@RequestMapping("/queryNotSubmittedData")
	@ResponseBody
	public Object queryNotSubmittedData(@RequestParam Map<String,Object> params) {
		String resultMsg=Valitation.checkMap(params);
		if(resultMsg!=null){
			return Result.errorResult(resultMsg);
		}
		// Same decoding again, forwarded to queryNotSubmittedData; a missing key throws before the
		// try block.
		List<String> reportList = JSON.parseObject(params.get("reportList").toString(), new TypeReference<List<String>>(){});
		List<String> organList = JSON.parseObject(params.get("organList").toString(), new TypeReference<List<String>>(){});
		String  date=params.get("reportdate").toString();
		params.put("reportList", reportList);
		params.put("organList", organList);
		params.put("date",date);
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("params",params);
		in.put("__processType",0);
		in.put("__csname","osrt/reportProcessService");
		in.put("__mdname","queryNotSubmittedData");
		try {
			krmProcessService.doProcess(in,out);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}
}
