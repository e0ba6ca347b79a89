/*
 * Runs data generation as a scheduled task: process packs the comma-separated report and organ
 * codes, the date and the top organ into a Dto and passes it to KrmProcessService, naming
 * osrt/dataMakeService and doMake as the target. validateState always passes, and init and destroy
 * do nothing. An exception from doProcess is logged and turned into a failed TaskResult carrying
 * its message.
 */
package com.renmefen.osrt.web.fillreporting.service;

import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.quartz.web.model.TaskResult;
import com.renmefen.quartz.web.util.ITaskService;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("osrt/dataMakeTask")
public class dataMakeTask implements ITaskService {

    private static final Logger logger = LoggerFactory.getLogger(dataMakeTask.class);

    @Resource
    private KrmProcessService krmProcessService;

    @Override
    public void init(Map<String, String> inParams, Map<String, String> outParams) {

    }

    @Override
    public TaskResult validateState(Map<String, String> inParams, Map<String, String> outParams) {
        return new TaskResult(true, "指标生成校验通过");
    }

    @Override
    public TaskResult process(Map<String, String> inParams, Map<String, String> outParams) {
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);
        in.put("__csname", "osrt/dataMakeService");
        in.put("__mdname", "doMake");
        // reportCodes and organCodes must be present in inParams; they are split before the try
        // block, so a missing key surfaces as an exception instead of a failed TaskResult.
        in.put("reportCodes", inParams.get("reportCodes").split(","));
        in.put("organCodes", inParams.get("organCodes").split(","));
        in.put("date", inParams.get("date"));
        in.put("topOrganCode", inParams.get("topOrganCode"));
        try {
            this.krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return new TaskResult(false, "数据生成成功失败:" + e.getMessage());
        }
        return new TaskResult(true, "数据生成成功");
    }

    @Override
    public void destroy(Map<String, String> inParams, Map<String, String> outParams) {

    }
}
