package com.renmefen.quartz.web.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.renmefen.common.model.Dto;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.quartz.web.mapper.TaskMapper;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.model.TaskFlow;
import com.renmefen.quartz.web.model.TaskGroup;
import com.renmefen.quartz.web.model.TaskResult;
import com.renmefen.quartz.web.util.ITaskService;
import com.renmefen.quartz.web.util.TaskJob;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Stores tasks in qrtz_task and runs each once, at once, on its own in-memory Quartz scheduler
 * (started with the bean, shut down with it). A task's processor is the Spring bean name of an
 * ITaskService; it gets init, validateState, process (only when valid) and destroy with
 * the task's parameters, and the row records state, result message and run times.
 */
@Service("qrtztaskservice")
public class TaskService {

    /** scheduler context key of this service */
    public static final String CONTEXT_SERVICE = "qrtztaskservice";
    /** job data key of the task id */
    public static final String JOB_TASK_ID = "pkid";

    public static final String STATE_WAITING = "WAITING";
    public static final String STATE_RUNNING = "RUNNING";
    public static final String STATE_SUCCESS = "SUCCESS";
    public static final String STATE_INVALID = "INVALID";
    public static final String STATE_FAILURE = "FAILURE";

    private static final String DEFAULT_GROUP = "osrt";
    private static final int RESULT_LENGTH = 2000;

    private static final Logger logger = LoggerFactory.getLogger(TaskService.class);

    @Autowired
    private TaskMapper taskMapper;

    private Scheduler scheduler;

    @PostConstruct
    public void startScheduler() throws SchedulerException {
        Properties properties = new Properties();
        // a unique name: Quartz shares schedulers of the same name within one JVM
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "osrt-task-" + UUID.randomUUID());
        properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
        properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", "4");
        properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        properties.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
        scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.getContext().put(CONTEXT_SERVICE, this);
        scheduler.start();
    }

    @PreDestroy
    public void stopScheduler() throws SchedulerException {
        if (scheduler != null && !scheduler.isShutdown()) {
            // waits for a running task to finish
            scheduler.shutdown(true);
        }
    }

    /**
     * Stores a task and runs it once at once (after the surrounding transaction commits, if
     * any). Keys: pkid (a new UUID when absent), taskName, groupId, flowId, taskParam (JSON object
     * of strings), taskType, taskProcessor (required), taskDesc.
     */
    public void saveTask(Dto in) {
        String processor = in.getString("taskProcessor");
        if (StringUtils.isBlank(processor)) {
            throw new IllegalArgumentException("taskProcessor is required");
        }
        Task task = new Task();
        task.setPkid(StringUtils.defaultIfBlank(in.getString("pkid"), UUID.randomUUID().toString()));
        task.setTaskName(in.getString("taskName"));
        task.setGroupId(in.getString("groupId"));
        task.setFlowId(in.getString("flowId"));
        task.setTaskGroup(new TaskGroup(task.getGroupId()));
        task.setTaskFlow(new TaskFlow(task.getFlowId()));
        task.setTaskParam(in.getString("taskParam"));
        Object taskType = in.get("taskType");
        task.setTaskType(taskType == null || taskType.toString().trim().isEmpty() ? null : Integer.valueOf(taskType.toString().trim()));
        task.setTaskProcessor(processor.trim());
        task.setTaskDesc(in.getString("taskDesc"));
        task.setTaskState(STATE_WAITING);
        task.setCreateTime(new Date());
        // the parameters must be readable before the task is stored
        parameters(task);
        taskMapper.insertSelective(task);
        scheduleAfterCommit(task);
    }

    /** Runs a stored task through its processor and records the outcome on its row. */
    public void runTask(String pkid) {
        Task task = taskMapper.selectByPrimaryKey(pkid);
        if (task == null) {
            logger.warn("task {} is not stored, nothing to run", pkid);
            return;
        }
        Task running = new Task();
        running.setPkid(pkid);
        running.setTaskState(STATE_RUNNING);
        running.setStartTime(new Date());
        taskMapper.updateByPrimaryKeySelective(running);

        String state;
        String message;
        Map<String, String> inParams = null;
        Map<String, String> outParams = new HashMap<String, String>();
        ITaskService processor = null;
        try {
            inParams = parameters(task);
            processor = processor(task.getTaskProcessor());
            processor.init(inParams, outParams);
            TaskResult valid = processor.validateState(inParams, outParams);
            if (valid == null || !Boolean.TRUE.equals(valid.getSuccess())) {
                state = STATE_INVALID;
                message = valid == null ? "validateState gave no result" : valid.getMessage();
            } else {
                TaskResult result = processor.process(inParams, outParams);
                state = result != null && Boolean.TRUE.equals(result.getSuccess()) ? STATE_SUCCESS : STATE_FAILURE;
                message = result == null ? "process gave no result" : result.getMessage();
            }
        } catch (Exception e) {
            logger.error("task " + pkid + " failed", e);
            state = STATE_FAILURE;
            message = e.toString();
        } finally {
            if (processor != null) {
                try {
                    processor.destroy(inParams, outParams);
                } catch (Exception e) {
                    logger.error("task " + pkid + ": destroy failed", e);
                }
            }
        }
        Task done = new Task();
        done.setPkid(pkid);
        done.setTaskState(state);
        done.setTaskResult(StringUtils.abbreviate(StringUtils.defaultString(message), RESULT_LENGTH));
        done.setEndTime(new Date());
        taskMapper.updateByPrimaryKeySelective(done);
    }

    /** the task's parameters: its taskParam JSON object, values as strings */
    private Map<String, String> parameters(Task task) {
        if (StringUtils.isBlank(task.getTaskParam())) {
            return new LinkedHashMap<String, String>();
        }
        Map<String, String> parameters = JSON.parseObject(task.getTaskParam(),
                new TypeReference<LinkedHashMap<String, String>>() {
                });
        return parameters == null ? new LinkedHashMap<String, String>() : parameters;
    }

    /** the Spring bean of that name */
    private ITaskService processor(String name) {
        Object bean = SpringContextHolder.getBean(name);
        if (!(bean instanceof ITaskService)) {
            throw new IllegalStateException("bean " + name + " is not an ITaskService");
        }
        return (ITaskService) bean;
    }

    private void scheduleAfterCommit(final Task task) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    schedule(task);
                }
            });
        } else {
            schedule(task);
        }
    }

    private void schedule(Task task) {
        String group = StringUtils.defaultIfBlank(task.getGroupId(), DEFAULT_GROUP);
        JobDetail job = JobBuilder.newJob(TaskJob.class)
                .withIdentity(task.getPkid(), group)
                .usingJobData(JOB_TASK_ID, task.getPkid())
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(task.getPkid(), group)
                .startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow())
                .build();
        try {
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            Task failed = new Task();
            failed.setPkid(task.getPkid());
            failed.setTaskState(STATE_FAILURE);
            failed.setTaskResult(StringUtils.abbreviate("not scheduled: " + e, RESULT_LENGTH));
            taskMapper.updateByPrimaryKeySelective(failed);
            throw new IllegalStateException("task " + task.getPkid() + " could not be scheduled", e);
        }
    }
}
