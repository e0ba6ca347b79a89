/*
 * Drives report approvals through the engine and turns engine state into rows for the pages. Every
 * action follows one order: resolve the portal user, check his role codes against the stage's
 * candidate groups, set him as the engine's authenticated user, act, then clear that user in a
 * finally block. List methods take business keys, find the matching processes with a native query
 * in chunks of at most CHUNK keys, then read open tasks and task history chunk by chunk and map
 * them to WorkFlowTask or WorkFlowHistoricTask rows. Stage positions come from walking the latest
 * deployed model on each call: index 0 is the submit stage, and the withdraw rule and the state
 * and apply flags test indexes 1 and above.
 */
package com.renmefen.workflow.service;

import com.renmefen.common.service.PortalService;
import com.renmefen.workflow.model.WorkFlowHistoricTask;
import com.renmefen.workflow.model.WorkFlowReport;
import com.renmefen.workflow.model.WorkFlowTask;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.ActivitiIllegalArgumentException;
import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.NativeHistoricProcessInstanceQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The report approval workflow on the Activiti engine (process key "report", see
 * processes/report.bpmn20.xml): 提交 -> 科处审核 -> 主任签报. One process instance per report
 * submission; its business key is organ-report-date (date = period end, yyyyMMdd). The login user
 * comes from the portal, and a user may act on a stage only when one of his role codes is a
 * candidate group of that stage.
 */
@Service
public class WorkFlowService {

    /** process definition key */
    public static final String PROCESS_KEY = "report";
    /** process variable read by the gateways: true goes on, false goes back one stage */
    public static final String VAR_APPROVED = "approved";
    /**
     * Stored as process variables when a process starts; toWorkFlowTask reads them back as String
     * values to fill the organ, report and date of task rows.
     */
    public static final String VAR_ORGAN = "organCode";
    public static final String VAR_REPORT = "reportCode";
    public static final String VAR_DATE = "reportDate";

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** business keys or ids per IN list */
    private static final int CHUNK = 500;

    @Resource(name = "runtimeService")
    private RuntimeService runtimeService;

    @Resource(name = "activitiTaskService")
    private TaskService taskService;

    @Resource(name = "historyService")
    private HistoryService historyService;

    @Resource(name = "repositoryService")
    private RepositoryService repositoryService;

    @Resource(name = "identityService")
    private IdentityService identityService;

    @Resource(name = "managementService")
    private ManagementService managementService;

    /**
     * Source of the login user name and of his roles for every action and for every role-filtered
     * list.
     */
    @Resource(name = "portalServiceImpl")
    private PortalService portalService;

    // ------------------------------------------------------------------ actions

    /**
     * Submits each report: starts a new process for it and completes its 提交 step as the login
     * user, or, when the report was sent back to 提交, completes that waiting step. A report that
     * is still under review cannot be submitted again.
     */
    @Transactional(value = "osrt_transactionManager")
    public void submitWorkFlow(List<WorkFlowReport> reports) {
        // A null or empty list does nothing, and skips even the login and role checks.
        if (reports == null || reports.isEmpty()) {
            return;
        }
        // The role check is done once for the whole list, against the first stage, before any
        // process is touched, so a user without the submit role changes nothing.
        String user = currentUser();
        UserTask first = userTasksInOrder().get(0);
        requireRole(first, user);
        // The engine keeps the authenticated user per thread and takes it as the author of
        // comments added below; the finally block clears it so it does not carry over to later
        // work on the same thread.
        identityService.setAuthenticatedUserId(user);
        try {
            for (WorkFlowReport report : reports) {
                String[] parts = reportParts(report);
                // E.g. organ A01, report R1 and a period date written with dashes give A01-R1-
                // followed by the eight digits of the date, so the same report and period always
                // map to the same key.
                String businessKey = parts[0] + "-" + parts[1] + "-" + parts[2];
                Task submitTask = null;
                // Only running processes are found here, so ended or withdrawn processes of the
                // same key do not block a new submission.
                List<ProcessInstance> running = runtimeService.createProcessInstanceQuery()
                        .processDefinitionKey(PROCESS_KEY).processInstanceBusinessKey(businessKey).list();
                // No running process: start one and pick up its task at the first stage, which is
                // completed at once below.
                if (running.isEmpty()) {
                    Map<String, Object> variables = new HashMap<String, Object>();
                    variables.put(VAR_ORGAN, parts[0]);
                    variables.put(VAR_REPORT, parts[1]);
                    variables.put(VAR_DATE, parts[2]);
                    ProcessInstance instance = runtimeService.startProcessInstanceByKey(PROCESS_KEY, businessKey, variables);
                    submitTask = taskService.createTaskQuery().processInstanceId(instance.getId())
                            .taskDefinitionKey(first.getId()).singleResult();
                } else {
                    // A running process can only be submitted again while it waits at the first
                    // stage; the first running process found waiting there is used.
                    for (ProcessInstance instance : running) {
                        submitTask = taskService.createTaskQuery().processInstanceId(instance.getId())
                                .taskDefinitionKey(first.getId()).singleResult();
                        if (submitTask != null) {
                            break;
                        }
                    }
                }
                // Reached when every running process is past the first stage, and also when a
                // newly started process is not waiting at the first stage; the exception stops the
                // loop, so later reports in the list are not handled.
                if (submitTask == null) {
                    throw new ActivitiException("报表已提交，正在审批中：" + businessKey);
                }
                // Completing with approved = true moves the report on to the next stage.
                completeTask(submitTask, user, report.getComments(), true);
            }
        } finally {
            identityService.setAuthenticatedUserId(null);
        }
    }

    /** Approves the task: the report goes on to the next stage (or the process ends). */
    @Transactional(value = "osrt_transactionManager")
    public void approve(String taskId, String processInstanceId, String comments) {
        decide(taskId, processInstanceId, comments, true);
    }

    /** Rejects the task: the report goes back to the previous stage. */
    @Transactional(value = "osrt_transactionManager")
    public void reject(String taskId, String processInstanceId, String comments) {
        // decide refuses a reject at the first stage, which has no earlier stage to go back to.
        decide(taskId, processInstanceId, comments, false);
    }

    /**
     * Withdraws a submitted report: deletes its running process, which then counts as never
     * submitted. Only possible before 科处审核 has passed it; remarks are kept as the comment of
     * the open step.
     */
    @Transactional(value = "osrt_transactionManager")
    public void deleteProcessInstance(String processInstanceId, String remarks) {
        // Only running processes are found, so one that has ended or was already withdrawn throws
        // here.
        ProcessInstance instance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        if (instance == null) {
            throw new ActivitiObjectNotFoundException("流程不存在或已结束：" + processInstanceId, ProcessInstance.class);
        }
        List<String> stages = stageKeys();
        String user = currentUser();
        List<Task> open = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
        for (Task task : open) {
            // Positions come from stageKeys: 0 is the submit stage and 1 the first review, so an
            // open task at position 2 or later blocks the withdrawal; a key that is not a stage
            // gives -1 and does not block.
            if (stages.indexOf(task.getTaskDefinitionKey()) > 1) {
                throw new ActivitiException("报表已通过科处审核，不能撤回：" + instance.getBusinessKey());
            }
        }
        // The submit stage's role is required whichever stage is open, and only after the stage
        // check has passed.
        requireRole(userTasksInOrder().get(0), user);
        identityService.setAuthenticatedUserId(user);
        try {
            // The remark is added to every open task, so it shows among that step's comments in
            // the history lists.
            if (StringUtils.isNotBlank(remarks)) {
                for (Task task : open) {
                    taskService.addComment(task.getId(), processInstanceId, remarks);
                }
            }
            String reason = StringUtils.isNotBlank(remarks) ? "撤回：" + remarks : "撤回";
            // A non-null delete reason is what doneList, getHistoryReportList and describe test to
            // treat a process as withdrawn.
            runtimeService.deleteProcessInstance(processInstanceId, reason);
        } finally {
            identityService.setAuthenticatedUserId(null);
        }
    }

    // ------------------------------------------------------------------ task lists

    /** Open tasks of the stage for the given reports, newest first; empty when the login user lacks the stage's role. */
    public List<WorkFlowTask> todoList(List<String> businessKeys, String stage) {
        List<WorkFlowTask> result = new ArrayList<WorkFlowTask>();
        if (businessKeys == null || businessKeys.isEmpty()) {
            return result;
        }
        // stageOf throws for a key that is not a user task of the latest definition.
        UserTask userTask = stageOf(stage);
        // Without the stage's role the user gets an empty list, not an error.
        if (!holdsRole(userTask, currentUser())) {
            return result;
        }
        Map<String, HistoricProcessInstance> instances = new HashMap<String, HistoricProcessInstance>();
        for (HistoricProcessInstance instance : findProcessInstances(businessKeys)) {
            // Only processes that have not ended can hold open tasks, so ended and withdrawn ones
            // are dropped before the task query.
            if (instance.getEndTime() == null) {
                instances.put(instance.getId(), instance);
            }
        }
        List<String> ids = new ArrayList<String>(instances.keySet());
        for (List<String> chunk : chunks(ids)) {
            // Process variables are loaded with the tasks so toWorkFlowTask can fill organ, report
            // and date without a query per task.
            List<Task> tasks = taskService.createTaskQuery().processInstanceIdIn(chunk)
                    .taskDefinitionKey(userTask.getId()).includeProcessVariables().list();
            for (Task task : tasks) {
                WorkFlowTask wft = toWorkFlowTask(task);
                wft.setCreateTime(format(task.getCreateTime()));
                result.add(wft);
            }
        }
        // Comparing b to a gives newest first; a null create time sorts last.
        Collections.sort(result, new Comparator<WorkFlowTask>() {
            @Override
            public int compare(WorkFlowTask a, WorkFlowTask b) {
                return StringUtils.compare(b.getCreateTime(), a.getCreateTime());
            }
        });
        return result;
    }

    /**
     * Tasks of the stage completed for the given reports, the latest one per process, newest
     * first; withdrawn processes are left out. Empty when the login user lacks the stage's role.
     */
    public List<WorkFlowTask> doneList(List<String> businessKeys, String stage) {
        List<WorkFlowTask> result = new ArrayList<WorkFlowTask>();
        if (businessKeys == null || businessKeys.isEmpty()) {
            return result;
        }
        UserTask userTask = stageOf(stage);
        if (!holdsRole(userTask, currentUser())) {
            return result;
        }
        Map<String, HistoricProcessInstance> instances = new HashMap<String, HistoricProcessInstance>();
        for (HistoricProcessInstance instance : findProcessInstances(businessKeys)) {
            // Withdrawn processes are dropped; ended and still running ones stay, so a stage
            // already done on a report still under review is listed.
            if (instance.getDeleteReason() == null) {
                instances.put(instance.getId(), instance);
            }
        }
        // Keyed by process id, so a stage done more than once in one process, after a reject sent
        // the report back, keeps only its latest completion.
        Map<String, HistoricTaskInstance> latest = new HashMap<String, HistoricTaskInstance>();
        List<String> ids = new ArrayList<String>(instances.keySet());
        for (List<String> chunk : chunks(ids)) {
            List<HistoricTaskInstance> tasks = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceIdIn(chunk).taskDefinitionKey(userTask.getId()).finished()
                    .includeProcessVariables().list();
            for (HistoricTaskInstance task : tasks) {
                // a task that was deleted (withdrawn) was not done
                if (task.getDeleteReason() != null) {
                    continue;
                }
                HistoricTaskInstance known = latest.get(task.getProcessInstanceId());
                // compareTime orders by end time, then id: of two completions the later end wins,
                // and on equal times the longer, then larger, id wins.
                if (known == null || compareTime(task.getEndTime(), task.getId(), known.getEndTime(), known.getId()) > 0) {
                    latest.put(task.getProcessInstanceId(), task);
                }
            }
        }
        for (HistoricTaskInstance task : latest.values()) {
            WorkFlowTask wft = toWorkFlowTask(task);
            wft.setCreateTime(format(task.getCreateTime()));
            wft.setEndTime(format(task.getEndTime()));
            result.add(wft);
        }
        // Sorted by end time, newest first; every kept task is finished, so its end time is set.
        Collections.sort(result, new Comparator<WorkFlowTask>() {
            @Override
            public int compare(WorkFlowTask a, WorkFlowTask b) {
                return StringUtils.compare(b.getEndTime(), a.getEndTime());
            }
        });
        return result;
    }

    /**
     * The history of one process (params: processInstanceId), oldest step first, with each
     * step's comments. The list is a new mutable list.
     */
    public List<WorkFlowHistoricTask> historyTaskList(Map<String, String> params) {
        // Throws when params is null or holds no non-blank processInstanceId.
        String processInstanceId = requiredProcessInstanceId(params);
        // The instance only supplies the business key; when none is found the rows carry a null
        // key.
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        List<HistoricTaskInstance> tasks = historyService.createHistoricTaskInstanceQuery()
                .processInstanceId(processInstanceId).list();
        // The query result is copied, and only the copy is sorted.
        List<HistoricTaskInstance> sorted = new ArrayList<HistoricTaskInstance>(tasks);
        Collections.sort(sorted, new Comparator<HistoricTaskInstance>() {
            @Override
            public int compare(HistoricTaskInstance a, HistoricTaskInstance b) {
                // Oldest start first; steps started at the same moment fall back to id order,
                // shorter ids first.
                return compareTime(a.getStartTime(), a.getId(), b.getStartTime(), b.getId());
            }
        });
        List<WorkFlowHistoricTask> result = new ArrayList<WorkFlowHistoricTask>();
        for (HistoricTaskInstance task : sorted) {
            // Each step loads its own comments, so this makes one comment query per step.
            result.add(toHistoricTask(task, instance, true));
        }
        return result;
    }

    /**
     * The history of one process (params: processInstanceId), read with a native query, newest
     * step first (an open step counts by its start), with each step's comments.
     */
    public List<WorkFlowHistoricTask> historyTaskNativeList(Map<String, String> params) {
        String processInstanceId = requiredProcessInstanceId(params);
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        // The table name is taken from the engine, so the SQL follows the engine's own table
        // naming.
        String table = managementService.getTableName(HistoricTaskInstance.class);
        // ids are increasing numbers; compared by length first so that "10" comes after "9"
        List<HistoricTaskInstance> tasks = historyService.createNativeHistoricTaskInstanceQuery()
                .sql("SELECT RES.* FROM " + table + " RES WHERE RES.PROC_INST_ID_ = #{processInstanceId}"
                        + " ORDER BY RES.START_TIME_ DESC, LENGTH(RES.ID_) DESC, RES.ID_ DESC")
                .parameter("processInstanceId", processInstanceId)
                .list();
        List<WorkFlowHistoricTask> result = new ArrayList<WorkFlowHistoricTask>();
        for (HistoricTaskInstance task : tasks) {
            // Same mapping as historyTaskList; only the order differs, set by the SQL.
            result.add(toHistoricTask(task, instance, true));
        }
        return result;
    }

    /**
     * The processes of one business key, newest first. Withdrawn (deleted) processes are left
     * out: a withdrawn report has no workflow state.
     */
    public List<HistoricProcessInstance> getProcessInstanceList(String businessKey) {
        return historyService.createHistoricProcessInstanceQuery()
                .processDefinitionKey(PROCESS_KEY)
                .processInstanceBusinessKey(businessKey)
                .notDeleted()
                .orderByProcessInstanceStartTime().desc()
                .list();
    }

    /**
     * The submitted reports among the business keys: for each key its newest process, unless that
     * one was withdrawn, described by its current (or last) step. Flags: state = waiting for the
     * first review (can be withdrawn), apply = past the first review (a reject may be asked for),
     * lock = ended (approved). params are the page's request parameters; no key of them narrows
     * the list.
     */
    public List<WorkFlowHistoricTask> getHistoryReportList(List<String> businessKeys, Map<Object, Object> params) {
        if (businessKeys == null || businessKeys.isEmpty()) {
            return new ArrayList<WorkFlowHistoricTask>();
        }
        // findProcessInstances also returns withdrawn processes and sorts newest first, which
        // newestPerKey needs.
        Map<String, HistoricProcessInstance> newest = newestPerKey(findProcessInstances(businessKeys));
        List<HistoricProcessInstance> live = new ArrayList<HistoricProcessInstance>();
        // Duplicate keys give one row, in the order the keys first appear; keys without any
        // process give no row.
        for (String key : new LinkedHashSet<String>(businessKeys)) {
            HistoricProcessInstance instance = newest.get(key);
            // The newest process is chosen before the withdrawn test, so a key whose newest
            // process was withdrawn gives no row even when an older process ended normally.
            if (instance != null && instance.getDeleteReason() == null) {
                live.add(instance);
            }
        }
        return describe(live);
    }

    /**
     * The reports among the business keys that were sent back to 提交 by a reject and wait to be
     * submitted again (their newest process is open at the first stage). params as in
     * getHistoryReportList.
     */
    public List<WorkFlowHistoricTask> getHistoryReportBackList(List<String> businessKeys, Map<Object, Object> params) {
        List<WorkFlowHistoricTask> result = new ArrayList<WorkFlowHistoricTask>();
        if (businessKeys == null || businessKeys.isEmpty()) {
            return result;
        }
        Map<String, HistoricProcessInstance> newest = newestPerKey(findProcessInstances(businessKeys));
        List<HistoricProcessInstance> open = new ArrayList<HistoricProcessInstance>();
        for (String key : new LinkedHashSet<String>(businessKeys)) {
            HistoricProcessInstance instance = newest.get(key);
            // Only a newest process that is still running qualifies; a key whose newest process
            // ended or was withdrawn is dropped.
            if (instance != null && instance.getEndTime() == null) {
                open.add(instance);
            }
        }
        // describe takes the task definition key from the open task, so the filter below keeps
        // processes waiting at the submit stage; submitWorkFlow completes that stage at once, so a
        // process open there was sent back by a reject.
        String firstStage = stageKeys().get(0);
        for (WorkFlowHistoricTask task : describe(open)) {
            if (firstStage.equals(task.getTaskDefinitionKey())) {
                result.add(task);
            }
        }
        return result;
    }

    /** The stages in process order: task definition key -> role code (candidate group). */
    public Map<String, String> getElements() {
        // Keys keep the walk order of userTasksInOrder; a stage with several candidate groups
        // shows only its first, trimmed, and one with none maps to an empty string.
        Map<String, String> elements = new LinkedHashMap<String, String>();
        for (UserTask userTask : userTasksInOrder()) {
            List<String> groups = userTask.getCandidateGroups();
            elements.put(userTask.getId(), groups == null || groups.isEmpty() ? "" : groups.get(0).trim());
        }
        return elements;
    }

    // ------------------------------------------------------------------ helpers

    private void decide(String taskId, String processInstanceId, String comments, boolean approved) {
        // Only open tasks are found, so a task already completed or withdrawn throws.
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new ActivitiObjectNotFoundException("任务不存在或已处理：" + taskId, Task.class);
        }
        // The process id is optional: a blank one skips the check, any other must be the task's
        // own process.
        if (StringUtils.isNotEmpty(processInstanceId) && !processInstanceId.equals(task.getProcessInstanceId())) {
            throw new ActivitiIllegalArgumentException("任务 " + taskId + " 不属于流程 " + processInstanceId);
        }
        // indexOf gives 0 at the submit stage and -1 for a key that is not a stage, and both
        // refuse a reject.
        if (!approved && stageKeys().indexOf(task.getTaskDefinitionKey()) <= 0) {
            throw new ActivitiIllegalArgumentException("提交环节没有上一环节，不能驳回");
        }
        String user = currentUser();
        // The role is checked against the task's own stage, so a user can only decide tasks of
        // stages whose candidate groups include one of his role codes.
        requireRole(stageOf(task.getTaskDefinitionKey()), user);
        identityService.setAuthenticatedUserId(user);
        try {
            completeTask(task, user, comments, approved);
        } finally {
            identityService.setAuthenticatedUserId(null);
        }
    }

    /**
     * The comment is stored under the task id before completion so comments(taskId) shows it in
     * the history, and the assignee set here is who the history reports as having acted; approved
     * goes to the process as a variable.
     */
    private void completeTask(Task task, String user, String comments, boolean approved) {
        if (StringUtils.isNotBlank(comments)) {
            taskService.addComment(task.getId(), task.getProcessInstanceId(), comments);
        }
        taskService.setAssignee(task.getId(), user);
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put(VAR_APPROVED, approved);
        taskService.complete(task.getId(), variables);
    }

    /** organ, report, date of a submitted report, from its codes */
    private String[] reportParts(WorkFlowReport report) {
        // All three codes must be non-blank; all are trimmed, and dashes are removed from the date
        // only.
        if (StringUtils.isNoneBlank(report.getOrganCode(), report.getReportCode(), report.getReportDate())) {
            return new String[]{report.getOrganCode().trim(), report.getReportCode().trim(),
                    report.getReportDate().trim().replace("-", "")};
        }
        throw new ActivitiIllegalArgumentException("报表缺少机构、报表编号或日期");
    }

    private String requiredProcessInstanceId(Map<String, String> params) {
        String processInstanceId = params == null ? null : params.get("processInstanceId");
        if (StringUtils.isBlank(processInstanceId)) {
            throw new ActivitiIllegalArgumentException("processInstanceId is required");
        }
        return processInstanceId;
    }

    /** every process of the report process definition whose business key is in the list, newest first */
    private List<HistoricProcessInstance> findProcessInstances(List<String> businessKeys) {
        List<HistoricProcessInstance> result = new ArrayList<HistoricProcessInstance>();
        String table = managementService.getTableName(HistoricProcessInstance.class);
        // Keys are deduplicated first so none fills a second place in an IN list; e.g. 1200
        // distinct keys run as three queries of 500, 500 and 200.
        for (List<String> chunk : chunks(new ArrayList<String>(new LinkedHashSet<String>(businessKeys)))) {
            // Each key is bound as its own named parameter key0, key1 and so on, rather than
            // written into the SQL text.
            StringBuilder sql = new StringBuilder("SELECT RES.* FROM ").append(table)
                    .append(" RES WHERE RES.PROC_DEF_ID_ LIKE #{definitionPattern} AND RES.BUSINESS_KEY_ IN (");
            for (int i = 0; i < chunk.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append("#{key").append(i).append("}");
            }
            sql.append(") ORDER BY RES.START_TIME_ DESC");
            // Engine process definition ids begin with the definition key and a colon, so this
            // pattern keeps processes of every deployed version of the report definition and
            // excludes other keys that merely start with report.
            NativeHistoricProcessInstanceQuery query = historyService.createNativeHistoricProcessInstanceQuery()
                    .sql(sql.toString()).parameter("definitionPattern", PROCESS_KEY + ":%");
            for (int i = 0; i < chunk.size(); i++) {
                query.parameter("key" + i, chunk.get(i));
            }
            result.addAll(query.list());
        }
        // Each chunk is ordered only within itself, so the merged list is sorted again, newest
        // start first, with ids breaking ties.
        Collections.sort(result, new Comparator<HistoricProcessInstance>() {
            @Override
            public int compare(HistoricProcessInstance a, HistoricProcessInstance b) {
                return compareTime(b.getStartTime(), b.getId(), a.getStartTime(), a.getId());
            }
        });
        return result;
    }

    /** business key -> its newest process (the list must be newest first) */
    private Map<String, HistoricProcessInstance> newestPerKey(List<HistoricProcessInstance> instances) {
        // The first instance seen for a key wins, which is its newest only because the input is
        // sorted newest first.
        Map<String, HistoricProcessInstance> newest = new HashMap<String, HistoricProcessInstance>();
        for (HistoricProcessInstance instance : instances) {
            if (!newest.containsKey(instance.getBusinessKey())) {
                newest.put(instance.getBusinessKey(), instance);
            }
        }
        return newest;
    }

    /** each process described by its open step, or by its last step when it has ended */
    private List<WorkFlowHistoricTask> describe(List<HistoricProcessInstance> instances) {
        List<WorkFlowHistoricTask> result = new ArrayList<WorkFlowHistoricTask>();
        if (instances.isEmpty()) {
            return result;
        }
        List<String> ids = new ArrayList<String>();
        for (HistoricProcessInstance instance : instances) {
            ids.add(instance.getId());
        }
        Map<String, HistoricTaskInstance> lastStep = new HashMap<String, HistoricTaskInstance>();
        for (List<String> chunk : chunks(ids)) {
            // Per process the task with the latest start, then the longer or larger id, is kept as
            // its last step.
            for (HistoricTaskInstance task : historyService.createHistoricTaskInstanceQuery().processInstanceIdIn(chunk).list()) {
                HistoricTaskInstance known = lastStep.get(task.getProcessInstanceId());
                if (known == null || compareTime(task.getStartTime(), task.getId(), known.getStartTime(), known.getId()) > 0) {
                    lastStep.put(task.getProcessInstanceId(), task);
                }
            }
        }
        Map<String, Task> openStep = new HashMap<String, Task>();
        for (List<String> chunk : chunks(ids)) {
            // If a process has several open tasks, the one listed last wins.
            for (Task task : taskService.createTaskQuery().processInstanceIdIn(chunk).list()) {
                openStep.put(task.getProcessInstanceId(), task);
            }
        }
        List<String> stages = stageKeys();
        for (HistoricProcessInstance instance : instances) {
            HistoricTaskInstance step = lastStep.get(instance.getId());
            WorkFlowHistoricTask wfht;
            // A process with no task history gets a row built from the instance alone.
            if (step != null) {
                wfht = toHistoricTask(step, instance, false);
            } else {
                wfht = new WorkFlowHistoricTask();
                wfht.setProcessInstanceId(instance.getId());
                wfht.setBusinessKey(instance.getBusinessKey());
                wfht.setStartTime(format(instance.getStartTime()));
                wfht.setEndTime(format(instance.getEndTime()));
            }
            boolean active = instance.getEndTime() == null;
            Task open = openStep.get(instance.getId());
            // The open task replaces id, name and key, so the row's id is a task that approve or
            // reject can act on; the start and end times stay those of the last step.
            if (open != null) {
                wfht.setId(open.getId());
                wfht.setName(open.getName());
                wfht.setTaskDefinitionKey(open.getTaskDefinitionKey());
            }
            // -1 means no open task; an open task at position 1 sets state, one at position 2 or
            // later sets apply, and one at the submit stage, position 0, sets neither.
            int position = open == null ? -1 : stages.indexOf(open.getTaskDefinitionKey());
            wfht.setCancel(instance.getDeleteReason() != null);
            // lock needs a null delete reason and cancel a non-null one, so a row never carries
            // both.
            wfht.setLock(!active && instance.getDeleteReason() == null);
            wfht.setState(active && position == 1);
            wfht.setApply(active && position > 1);
            result.add(wfht);
        }
        return result;
    }

    /**
     * withComments false skips the per-task comment query, which describe relies on when it maps
     * many processes at once; a task with a delete reason is marked cancelled.
     */
    private WorkFlowHistoricTask toHistoricTask(HistoricTaskInstance task, HistoricProcessInstance instance, boolean withComments) {
        WorkFlowHistoricTask wfht = new WorkFlowHistoricTask();
        wfht.setId(task.getId());
        wfht.setName(task.getName());
        wfht.setTaskDefinitionKey(task.getTaskDefinitionKey());
        wfht.setProcessInstanceId(task.getProcessInstanceId());
        wfht.setBusinessKey(instance == null ? null : instance.getBusinessKey());
        wfht.setStartTime(format(task.getStartTime()));
        wfht.setEndTime(format(task.getEndTime()));
        wfht.setAssignee(task.getAssignee());
        wfht.setCancel(task.getDeleteReason() != null);
        if (withComments) {
            wfht.setComments(comments(task.getId()));
        }
        return wfht;
    }

    /**
     * Needs tasks fetched with includeProcessVariables; the casts rely on the String values stored
     * when the process started.
     */
    private WorkFlowTask toWorkFlowTask(TaskInfo task) {
        WorkFlowTask wft = new WorkFlowTask();
        wft.setId(task.getId());
        wft.setProcessInstanceId(task.getProcessInstanceId());
        Map<String, Object> variables = task.getProcessVariables();
        wft.setReportOrgan((String) variables.get(VAR_ORGAN));
        wft.setReportCode((String) variables.get(VAR_REPORT));
        wft.setReportDate((String) variables.get(VAR_DATE));
        return wft;
    }

    /** the comments of a task, oldest first, joined with "; " */
    private String comments(String taskId) {
        // Sorted in a copy by time, then id, oldest first; e.g. comments ok and then fix row 3
        // give ok; fix row 3, and with no non-empty message the result is null rather than an
        // empty string.
        List<Comment> comments = new ArrayList<Comment>(taskService.getTaskComments(taskId));
        Collections.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                return compareTime(a.getTime(), a.getId(), b.getTime(), b.getId());
            }
        });
        List<String> messages = new ArrayList<String>();
        for (Comment comment : comments) {
            String message = comment.getFullMessage();
            if (StringUtils.isNotEmpty(message)) {
                messages.add(message);
            }
        }
        return messages.isEmpty() ? null : StringUtils.join(messages, "; ");
    }

    /** user tasks of the latest report process definition, in the order the process runs them */
    private List<UserTask> userTasksInOrder() {
        // Looked up on every call, so the stage order always follows the latest deployed version,
        // also for processes started on an older one.
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(PROCESS_KEY).latestVersion().singleResult();
        if (definition == null) {
            throw new ActivitiObjectNotFoundException("流程未部署：" + PROCESS_KEY, ProcessDefinition.class);
        }
        BpmnModel model = repositoryService.getBpmnModel(definition.getId());
        Process process = model.getProcessById(PROCESS_KEY);
        List<UserTask> result = new ArrayList<UserTask>();
        Deque<FlowElement> queue = new ArrayDeque<FlowElement>();
        Set<String> seen = new HashSet<String>();
        // false limits this to top-level start events, leaving out those inside subprocesses.
        for (StartEvent start : process.findFlowElementsOfType(StartEvent.class, false)) {
            seen.add(start.getId());
            queue.add(start);
        }
        // breadth first from the start: flows back to an earlier stage (rejects) reach nodes already seen
        while (!queue.isEmpty()) {
            FlowElement element = queue.poll();
            if (element instanceof UserTask) {
                result.add((UserTask) element);
            }
            // Gateways and events are FlowNodes too, so the walk passes through them to the stages
            // behind them, while only user tasks are collected.
            if (element instanceof FlowNode) {
                for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                    FlowElement target = process.getFlowElement(flow.getTargetRef());
                    // seen.add returns false for a node already queued, so each node is visited
                    // once and a stage keeps the position of its shortest path from the start.
                    if (target != null && seen.add(target.getId())) {
                        queue.add(target);
                    }
                }
            }
        }
        // Callers take get(0) as the submit stage, so a model without user tasks is refused here.
        if (result.isEmpty()) {
            throw new ActivitiException("流程 " + PROCESS_KEY + " 没有用户任务");
        }
        return result;
    }

    /**
     * A key's index in this list is the stage position used by decide, deleteProcessInstance and
     * describe; each call walks the model again.
     */
    private List<String> stageKeys() {
        List<String> keys = new ArrayList<String>();
        for (UserTask userTask : userTasksInOrder()) {
            keys.add(userTask.getId());
        }
        return keys;
    }

    /**
     * Matches against the latest model only, so a key whose stage is not in the latest deployment
     * throws here.
     */
    private UserTask stageOf(String taskDefinitionKey) {
        for (UserTask userTask : userTasksInOrder()) {
            if (userTask.getId().equals(taskDefinitionKey)) {
                return userTask;
            }
        }
        throw new ActivitiIllegalArgumentException("未知的流程环节：" + taskDefinitionKey);
    }

    private String currentUser() {
        // A blank name throws, so no action and no role-filtered list runs without a login user.
        String user = portalService.getPortalInfo("userName");
        if (StringUtils.isBlank(user)) {
            throw new ActivitiException("没有登录用户");
        }
        return user;
    }

    /** the user's role codes (the portal gives roles as "id,code") */
    private Set<String> roleCodes(String user) {
        Set<String> codes = new HashSet<String>();
        String[] roles = portalService.getRoles(user);
        if (roles != null) {
            for (String role : roles) {
                if (role == null) {
                    continue;
                }
                // The code is the part after the last comma: e.g. 12,auditor gives auditor, and a
                // role without a comma is taken whole.
                String[] parts = role.split(",");
                codes.add(parts[parts.length - 1].trim());
            }
        }
        return codes;
    }

    private boolean holdsRole(UserTask userTask, String user) {
        List<String> groups = userTask.getCandidateGroups();
        // A stage without candidate groups is open to any logged-in user.
        if (groups == null || groups.isEmpty()) {
            return true;
        }
        Set<String> codes = roleCodes(user);
        for (String group : groups) {
            // Group names are trimmed before matching, as role codes were in roleCodes.
            if (codes.contains(group.trim())) {
                return true;
            }
        }
        return false;
    }

    private void requireRole(UserTask userTask, String user) {
        if (!holdsRole(userTask, user)) {
            throw new ActivitiException("用户 " + user + " 没有环节 " + userTask.getName() + " 的角色 " + userTask.getCandidateGroups());
        }
    }

    /**
     * Each chunk is a subList view of values, so values must not change while the chunks are in
     * use; an empty list gives no chunks and therefore no query.
     */
    private static List<List<String>> chunks(List<String> values) {
        List<List<String>> chunks = new ArrayList<List<String>>();
        for (int i = 0; i < values.size(); i += CHUNK) {
            chunks.add(values.subList(i, Math.min(values.size(), i + CHUNK)));
        }
        return chunks;
    }

    /** orders by time, then by id (numeric ids: shorter first); null times come last */
    private static int compareTime(Date timeA, String idA, Date timeB, String idB) {
        // Different non-null times decide alone; e.g. a task started a second later sorts after,
        // whatever its id.
        if (timeA != null && timeB != null && timeA.getTime() != timeB.getTime()) {
            return timeA.getTime() < timeB.getTime() ? -1 : 1;
        }
        if (timeA == null && timeB != null) {
            return 1;
        }
        if (timeA != null && timeB == null) {
            return -1;
        }
        // With equal or both null times the ids decide, a null id counting as empty; e.g. ids 9
        // and 10 compare by length, so 9 comes before 10, where plain string order would put 10
        // first.
        String a = idA == null ? "" : idA;
        String b = idB == null ? "" : idB;
        if (a.length() != b.length()) {
            return a.length() < b.length() ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static String format(Date date) {
        // SimpleDateFormat keeps mutable state while formatting, so a new one per call avoids
        // sharing it across the threads that use this one service instance; a null date stays
        // null.
        return date == null ? null : new SimpleDateFormat(TIME_FORMAT).format(date);
    }
}
