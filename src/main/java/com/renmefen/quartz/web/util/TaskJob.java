package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.service.TaskService;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 * The Quartz job of a stored task: hands the task id (job data "pkid") to the TaskService that
 * scheduled it (kept in the scheduler context), which runs the task's processor.
 */
public class TaskJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Merged map: a pkid in the trigger's data overrides one in the job's.
        String pkid = context.getMergedJobDataMap().getString(TaskService.JOB_TASK_ID);
        Object service;
        try {
            service = context.getScheduler().getContext().get(TaskService.CONTEXT_SERVICE);
        } catch (SchedulerException e) {
            throw new JobExecutionException(e);
        }
        // Also catches a missing entry, since null is not an instance of TaskService.
        if (!(service instanceof TaskService)) {
            throw new JobExecutionException("no task service in the scheduler context for task " + pkid);
        }
        ((TaskService) service).runTask(pkid);
    }
}
