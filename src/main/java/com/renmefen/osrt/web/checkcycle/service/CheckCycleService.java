/*
 * Thin service over the check cycle mapper. Each method takes the "params" entry from the input
 * Dto, passes it unchanged to one mapper call, and stores whatever the mapper returns under
 * "result" in the output Dto. Nothing is validated or reshaped here, so "params" must already have
 * the shape the mapper query expects.
 */
package com.renmefen.osrt.web.checkcycle.service;

import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.checkcycle.mapper.CheckCycleMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 跨期校验动态操作
 */
@Service("osrt/checkCycleService")
public class CheckCycleService {

    @Autowired
    private CheckCycleMapper checkCycleMapper;
    
    /**
     * 获取校验公式
     * @param in 组织编码
     * @param out 返回校验公式集合
     */
    public void getCheckCycleCode(Dto in, DtoImpl out) {
        Map<Object, Object> params = in.getMap("params");
        out.put("result", checkCycleMapper.getCheckCycleCode(params));
    }

    /**
     * 删除校验公式
     * @param in 公式id
     * @param out 删除结果
     */
    public void delHistorical(Dto in, DtoImpl out) {
        Map<Object, Object> params = in.getMap("params");
        out.put("result", checkCycleMapper.delHistorical(params));
    }

    /**
     * 新增跨期校验
     * @throws Exception
     */
    public void addCheckCycle(Dto in, DtoImpl out) throws Exception {
        List<Object> params = in.getList("params");
        out.put("result", checkCycleMapper.addCheckCycle(params));
    }

    /**
     * 获取校验公式
     * @param in 组织编码
     * @param out 返回校验公式集合
     */
    public void queryHistorical(Dto in, DtoImpl out) {
        // getCheckResult in QueryCheckCycleService calls this method and reads "result" back as a
        // list of CheckCycle. By then params also holds reportList as a parsed list of maps.
        Map<Object, Object> params = in.getMap("params");
        out.put("result", checkCycleMapper.getCheckCycleList(params));
    }
}
