package com.renmefen.quartz.web.util;

import com.renmefen.quartz.web.model.TaskResult;

import java.util.Map;

/**
 * A task processor. The scheduler calls init, validateState, process (only when validateState
 * succeeds) and destroy (always), each with the task's parameters (inParams) and a map the steps
 * share for their own output (outParams).
 */
public interface ITaskService {

    /**
     * Runs first; what it puts in outParams is seen by validateState, process and destroy.
     */
    void init(Map<String, String> inParams, Map<String, String> outParams);

    TaskResult validateState(Map<String, String> inParams, Map<String, String> outParams);

    TaskResult process(Map<String, String> inParams, Map<String, String> outParams);

    /**
     * Runs even when validateState fails.
     */
    void destroy(Map<String, String> inParams, Map<String, String> outParams);
}
