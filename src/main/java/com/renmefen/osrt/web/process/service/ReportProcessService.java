package com.renmefen.osrt.web.process.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.common.beetl.ext.WebAppResourceLoaderEnhance;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.checkcycle.model.TotalCheck;
import com.renmefen.osrt.web.checkcycle.utils.DateUtils;
import com.renmefen.osrt.web.process.model.ApplicationAuthority;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.workflow.model.WorkFlowHistoricTask;
import com.renmefen.workflow.model.WorkFlowReport;
import com.renmefen.workflow.model.WorkFlowTask;
import com.renmefen.workflow.service.WorkFlowService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("osrt/reportProcessService")
public class ReportProcessService extends ServiceMybatis<TotalCheck>{

	@Autowired
	private WorkFlowService workFlowService;
	
	@Autowired
	private ApplicationAuthorityService applicationAuthorityService;
	
	@Autowired
	private ReportService reportService;

	@Autowired
	private ApplyRejectService applyRejectService;
	
	/**
	 * Looked up by queryReportNameAndOrganName to turn an organ code into its name within the
	 * given tree.
	 */
	@Resource
	private TreeCacheService treeCacheService;
	
	/**
	 * Loads the tab list from the classpath file, sets isLoad on each tab found in the menu tree,
	 * and tags the selected tab with its own position. An index of -1 means no tab is selected;
	 * any other value must lie inside the tab list, or get throws IndexOutOfBoundsException.
	 */
	public void readJson(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object>params=in.getMap("params");
		Integer index=Integer.parseInt(params.get("index").toString());
		@SuppressWarnings("unchecked")
		List<CommonEntity>menuList=(List<CommonEntity>)params.get("menuList");
		// The file must be on the classpath, because a null stream makes the InputStreamReader
		// constructor throw.
		InputStream is = WebAppResourceLoaderEnhance.class.getClassLoader().getResourceAsStream("report_process_tabconfig.json");
		InputStreamReader isr=new InputStreamReader(is,"UTF-8");
        BufferedReader br = new BufferedReader(isr);
        StringBuilder builder = new StringBuilder();
        try {
            // readLine drops line breaks, so the JSON is joined into one line.
            for (String line; (line = br.readLine()) != null; ) {
                builder.append(line);
            }
        } finally {
        	if(br !=null) br.close();
            if(isr !=null) isr.close();
            if(is!=null)is.close();
            
        }
		// The JSON root must be an array of objects, one map per tab.
		List<Map<String,Object>>tabs=JSON.parseObject(builder.toString(),new TypeReference<List<Map<String,Object>>>(){});
		for (Map<String,Object> tab : tabs) {
			matchingTabId(tab,menuList);
		}
		if(index!=-1){
			tabs.get(index).put("index", index);
		}
		out.put("tabMap",tabs);
	}
	
	/**
	 * Depth-first search of the menu tree that sets isLoad to true when a menu id, taken as a
	 * string, equals the tab's tabId. A tab with no match gets no isLoad key at all. The return
	 * leaves only the current level, so an outer level keeps scanning its remaining siblings after
	 * a match deeper down.
	 */
	public void matchingTabId(Map<String,Object>tab,List<CommonEntity> menuList){
		JSONArray subMenu=null;
		for (CommonEntity menu : menuList) {
			if(menu.get("id").toString().equals(tab.get("tabId"))){
				tab.put("isLoad", true);
				return;
			}else{
				subMenu=menu.getJSONArray("children");
				if(subMenu !=null && subMenu.size()>0){
					// Children are serialised back to JSON and re-parsed so that they can be
					// walked as CommonEntity like the top level.
					matchingTabId(tab, JSON.parseObject(subMenu.toString(),new TypeReference<List<CommonEntity>>(){}));
				}
			}
		}
		
	}
	
	/**
	 * Returns the workflow history of one process instance, followed by two kinds of extra entries
	 * for each unlock application: an apply entry whose start and end are both the apply time,
	 * and, once an operator has handled it, a result entry that runs from the apply time to the
	 * handling time.
	 */
	public void historyTaskList(Dto in,DtoImpl out)throws Exception{
		Map<Object,Object>params=in.getMap("params");
		Map<String, String> map = new HashMap<String, String>();
		map.put("processInstanceId", params.get("processInstanceId").toString());
		List<WorkFlowHistoricTask> historyTaskList = workFlowService.historyTaskList(map);
		
		/** 查询申请解锁数据，如果存在，追加到 historyTaskList 集合中 */
		applicationAuthorityService.queryUnlockDetails(in, out);
		// queryUnlockDetails wrote its result into the shared out, which is why it is read back
		// from there.
		List<Object>unlockDetails=out.getList("unlockDetails");
		WorkFlowHistoricTask workFlowHistoricTask=null;
		ApplicationAuthority authority=null;
		String date = "";
		if(unlockDetails!=null && unlockDetails.size()>0){
			for(Object object:unlockDetails){
				authority=(ApplicationAuthority)object;
				workFlowHistoricTask=new WorkFlowHistoricTask();
				workFlowHistoricTask.setName("申请解锁");
				// Reformatting drops the fractional seconds from the stored timestamp.
				date = DateUtils.formatDate(authority.getApplyForDate(),"yyyy-MM-dd HH:mm:ss.S","yyyy-MM-dd HH:mm:ss");
				workFlowHistoricTask.setStartTime(date);
				workFlowHistoricTask.setEndTime(date);
				workFlowHistoricTask.setAssignee(authority.getApplyForPerson());
				workFlowHistoricTask.setComments(authority.getApplyForReason());
				historyTaskList.add(workFlowHistoricTask);
				if(authority.getOperator()!=null && !authority.getOperator().isEmpty()){
					workFlowHistoricTask=new WorkFlowHistoricTask();
					workFlowHistoricTask.setName("解锁结果");
					// The start time must be set before date is overwritten with the operator's
					// time, so that the result entry spans from apply to handling.
					workFlowHistoricTask.setStartTime(date);
					date = DateUtils.formatDate(authority.getOperatorDate(),"yyyy-MM-dd HH:mm:ss.S","yyyy-MM-dd HH:mm:ss");
					workFlowHistoricTask.setEndTime(date);
					workFlowHistoricTask.setAssignee(authority.getOperator());
					workFlowHistoricTask.setComments(authority.getOperatorRemarks());
					historyTaskList.add(workFlowHistoricTask);
				}
			}
		}
		// Clearing out removes unlockDetails, so the response holds only the merged list.
		out.getMap().clear();
		out.put("dataSource", historyTaskList);
	}
	
	/**
	 * Runs in a transaction of osrt_transactionManager, joining one if it already exists; a
	 * runtime exception from either step marks the transaction for rollback.
	 */
	@Transactional(value = "osrt_transactionManager", propagation = Propagation.REQUIRED)
	public void submitReport(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object>params=in.getMap("params");
		// "str" holds a JSON array that is parsed into WorkFlowReport objects and handed to the
		// workflow.
		String reportsJson=params.get("str").toString();
		// Authority records are updated only when the request carries aaidList.
		if(params.get("aaidList") !=null){
			applicationAuthorityService.updateAuthority(in, out);
		}
		List<WorkFlowReport> wfrList=JSON.parseArray(reportsJson, WorkFlowReport.class);
		workFlowService.submitWorkFlow(wfrList);
	}
	
	/**
	 * Builds a business key for every report and organ pair on the given date, fetches the done
	 * tasks for the stage, and returns one row per task with its ids, codes and resolved names.
	 */
	public void queryDoneList(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object>params=in.getMap("params");
		@SuppressWarnings("unchecked")
		List<String>reportList=(List<String>)params.get("reportList");
		@SuppressWarnings("unchecked")
		List<String>organList=(List<String>)params.get("organList");
		String date=params.get("date").toString();
		String organTreeId=params.get("organTreeId").toString();
		List<String>businessList=splicingDate(reportList, organList, date);
		List<Map<String,Object>> dataSource=new ArrayList<Map<String,Object>>();
		Map<String,Object>map=null;
		List<WorkFlowTask> wftList=workFlowService.doneList(businessList,params.get("stage").toString());
		String organName=null;
		for (WorkFlowTask wft : wftList) {
			map=new HashMap<String, Object>();
			map.put("taskId", wft.getId());
			map.put("processInstanceId", wft.getProcessInstanceId());
			map.put("organCode", wft.getReportOrgan());
			map.put("reportDate", wft.getReportDate());
			map.put("reportCode", wft.getReportCode());
			// Each call overwrites organName, so the value passed in never affects the lookup.
			organName=queryReportNameAndOrganName(map,organName,organTreeId);
			dataSource.add(map);
		}
		out.getMap().clear();
		out.put("dataSource", dataSource);
	}
	
	/**
	 * Same rows as queryDoneList, plus dataNum, the reject-application count of each task's
	 * process instance in this stage.
	 */
	public void queryTodoList(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object>params=in.getMap("params");
		@SuppressWarnings("unchecked")
		List<String>reportList=(List<String>)params.get("reportList");
		@SuppressWarnings("unchecked")
		List<String>organList=(List<String>)params.get("organList");
		String date=params.get("date").toString();
		String organTreeId=params.get("organTreeId").toString();
		List<String>businessList=splicingDate(reportList, organList, date);
		List<Map<String,Object>> dataSource=new ArrayList<Map<String,Object>>();
		Map<String,Object>map=null;
		// stage is read before params is cleared below, because it is needed on every iteration.
		String stage = params.get("stage").toString();
		List<WorkFlowTask> wftList=workFlowService.todoList(businessList,stage);
		params.clear();
		Integer dataNum=null;
		String organName=null;
		for (WorkFlowTask wft : wftList) {
			map=new HashMap<String, Object>();
			map.put("taskId", wft.getId());
			map.put("processInstanceId", wft.getProcessInstanceId());
			map.put("organCode", wft.getReportOrgan());
			map.put("reportDate", wft.getReportDate());
			map.put("reportCode", wft.getReportCode());
			organName=queryReportNameAndOrganName(map, organName, organTreeId);
			// params are reused as the query input for the reject count of this task
			params.put("processInstanceId", wft.getProcessInstanceId());
			params.put("tache", stage);
			
			applyRejectService.queryApplyRejectNum(in, out);
			// queryApplyRejectNum wrote dataNum into out, and each iteration overwrites it, so the
			// value is copied into the row at once.
			dataNum=out.getInt("dataNum");
			
			
			map.put("dataNum", dataNum);
			dataSource.add(map);
		}
		out.getMap().clear();
		out.put("dataSource", dataSource);
		
	}
	
	/**
	 * Returns the tasks already in the workflow with a state label. A task that can be withdrawn
	 * is labelled as such; otherwise a task that allows a reject application says so; otherwise
	 * isLock decides between applying for unlock and no action.
	 */
	public void queryReadcommittedData(Dto in,DtoImpl out)throws Exception{
		Map<Object,Object>params=in.getMap("params");
		@SuppressWarnings("unchecked")
		List<String>reportList=(List<String>)params.get("reportList");
		@SuppressWarnings("unchecked")
		List<String>organList=(List<String>)params.get("organList");
		String date=params.get("date").toString();
		String organTreeId=params.get("organTreeId").toString();
		List<String>businessList=splicingDate(reportList, organList, date);
		List<WorkFlowHistoricTask> historicTaskList=workFlowService.getHistoryReportList(businessList,params);
		List<Map<String,Object>>list=new ArrayList<Map<String,Object>>();
		Map<String,Object>map=null;
		String stateLabel="";
		for (WorkFlowHistoricTask wfht : historicTaskList) {
			stateLabel=wfht.isState()? "可撤回":"不可撤回";
			map=new HashMap<String, Object>();
			map.put("state", stateLabel);//状态
			if(!wfht.isState()){
				stateLabel=wfht.isApply() ? "申请驳回":"不可申请";
				map.put("state", stateLabel);//状态
				if(!wfht.isApply()){
					map.put("state", isLock(wfht));//状态
					
				}
			}
			map.put("taskId",wfht.getId());
			map.put("businessKey",wfht.getBusinessKey());
			map.put("processInstanceId", wfht.getProcessInstanceId());
			map.put("tache", wfht.getName());//阶段
			list.add(map);
			
		}
		// Adds organ, report and date fields and the report and organ names, all taken from
		// businessKey.
		splitData(list,organTreeId);
		out.getMap().clear();
		out.put("dataSource", list);
		
	}
	
	/**
	 * Lists the keys still to be submitted. It starts from every report and organ pair, drops keys
	 * with a non-cancelled workflow task, and adds the keys of sent-back tasks, then rows for
	 * operable authority records that carry their state and aaid. Example: organs A and B, report
	 * R and date D give A-R-D and B-R-D; if A-R-D has an active task, only B-R-D remains before
	 * the additions.
	 */
	public void queryNotSubmittedData(Dto in,DtoImpl out)throws Exception{
		Map<Object,Object>params=in.getMap("params");
		@SuppressWarnings("unchecked")
		List<String>reportList=(List<String>)params.get("reportList");
		@SuppressWarnings("unchecked")
		List<String>organList=(List<String>)params.get("organList");
		String date=params.get("date").toString();
		String organTreeId=params.get("organTreeId").toString();
		List<String>businessList=splicingDate(reportList, organList, date);
		List<WorkFlowHistoricTask> historicTaskList=workFlowService.getHistoryReportList(businessList,params);
		List<WorkFlowHistoricTask> backTaskList=workFlowService.getHistoryReportBackList(businessList,params);
		if(historicTaskList !=null && historicTaskList.size()>0){
			businessList=remRepeat(businessList, historicTaskList);
		}
		for (WorkFlowHistoricTask task : backTaskList) {
			// Sent-back keys are appended without a check, so one key can appear more than once.
			businessList.add(task.getBusinessKey());
		}
		List<Map<String,Object>>list=new ArrayList<Map<String,Object>>();
		Map<String,Object>map=null;
		for (String businessKey : businessList) {
			map=new HashMap<String,Object>();
			map.put("businessKey", businessKey);
			list.add(map);
			
		}
		ApplicationAuthority authority=null;
		applicationAuthorityService.queryOperableList(in, out);
		List<Object>operableList=out.getList("operableList");
		if(operableList !=null && operableList.size()>0){
			String businessKey="";
			for (Object obj : operableList) {
				authority=(ApplicationAuthority)obj;
				// Rebuilt in the same organ-report-date order so that splitData can parse it like
				// the other rows.
				businessKey=authority.getOrganCode()+"-"+authority.getReportCode()+"-"+authority.getReportDate();
				map=new HashMap<String, Object>();
				map.put("businessKey", businessKey);
				map.put("state", authority.getState());
				map.put("aaid", authority.getAaid());
				list.add(map);
			}
			
		}
		
		splitData(list,organTreeId);
		out.getMap().clear();
		out.put("dataSource", list);
		
	}
	
	/**
	 * Keeps a key, in its original order, unless some task with that key is not cancelled. Keys
	 * with no task, or with only cancelled tasks, stay. The result is a new list.
	 */
	public List<String>remRepeat(List<String>businessList,List<WorkFlowHistoricTask>activitiData){
		List<String>keptKeys=new ArrayList<String>();
		Boolean keep=true;
		
		for (String businessKey : businessList) {
			for(WorkFlowHistoricTask wfht : activitiData){
				if(businessKey.equals(wfht.getBusinessKey())){
					if(!wfht.isCancel()){
						keep=false;
						break;
					}
				}
				
			}
			if(keep){
				keptKeys.add(businessKey);
			}
			
			// Reset for the next key; otherwise one dropped key would drop all the keys after it.
			keep=true;
		}
		
		
		return keptKeys;
	}
	
	/**
	 * Splits each businessKey on '-' into organ, report and date. A key with fewer than three
	 * parts throws ArrayIndexOutOfBoundsException, and a '-' inside a code shifts the parts.
	 */
	public void splitData(List<Map<String,Object>>dataList,String organTreeId){
		String[] keyParts=null;
		String organName=null;
		for (Map<String, Object> map : dataList) {
			keyParts=map.get("businessKey").toString().split("-");
			map.put("organCode", keyParts[0]);
			map.put("reportCode", keyParts[1]);
			map.put("reportDate", keyParts[2]);
			organName=queryReportNameAndOrganName(map, organName, organTreeId);
		}
		
	}
	
	/**
	 * Writes reportName and organName into the row and returns the organ name. The report code
	 * must exist, since getName is called on the lookup result. The organ name is read from the
	 * tree cache map by organ code and is null if that map lacks the code.
	 */
	public String queryReportNameAndOrganName(Map<String,Object>map,String organName,String organTreeId){
		Report report=reportService.selectByPrimaryKey(map.get("reportCode"));
		String reportName=report.getName();
		organName=treeCacheService.getChildrens(organTreeId,map.get("organCode").toString(),1).get(map.get("organCode"));
		map.put("reportName", reportName);
		map.put("organName", organName);
		return organName;
	}
	
	/**
	 * Builds organ-report-date keys with reports in the outer loop. Reports R1 and R2, organ O1
	 * and date D give O1-R1-D, then O1-R2-D. An empty list on either side gives no keys.
	 */
	public List<String>splicingDate(List<String>reportList,List<String>organList,String date){
		List<String>businessKeys=new ArrayList<String>();
		for (String report : reportList) {
			for (String organ : organList) {
				businessKeys.add(organ+"-"+report+"-"+date);
			}
		}
		return businessKeys;
	}
	
	/**
	 * Only a locked task is checked against the authority service. A positive num means the unlock
	 * application is refused, and zero allows applying for unlock. num must be set in out, because
	 * unboxing null throws.
	 */
	public String isLock(WorkFlowHistoricTask task)throws Exception{
		if(task.isLock()){
			DtoImpl in=new DtoImpl();
			DtoImpl out=new DtoImpl();
			Map<Object,Object>map=new HashMap<Object,Object>();
			map.put("processInstanceId", task.getProcessInstanceId());
			in.put("params",map);
			applicationAuthorityService.isLock(in, out);
			Integer num=out.getInt("num");
			if(num>0){
				return "不可申请";
			}else{
				return "申请解锁";
			}
		}else{
			return "不可申请";
		}
	}
}
