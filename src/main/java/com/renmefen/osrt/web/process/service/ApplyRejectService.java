/*
 * Relays rejection operations. Each method takes the map under "params" from the input Dto, calls
 * the matching ApplyRejectMapper method, and stores the result in the output DtoImpl under a fixed
 * key.
 */
package com.renmefen.osrt.web.process.service;

import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.process.mapper.ApplyRejectMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*授权申请被驳回的服务逻辑*/
@Service("osrt/applyRejectService")
public class ApplyRejectService {
	
	@Autowired
	private ApplyRejectMapper applyRejectMapper;
	
	//根据流程ID和tache标示流程被驳回
	public void updateNewsState(Dto in, DtoImpl out) throws Exception {
		Map<Object, Object> params = in.getMap("params");
		out.put("rows", applyRejectMapper.updateNewsState(params));
	}
	
	/**
	 * Stores the int returned by the mapper's insert under "rows", the same key updateNewsState
	 * uses.
	 */
	public void addApplyReject(Dto in, DtoImpl out) throws Exception {
		Map<Object, Object> params = in.getMap("params");
		out.put("rows", applyRejectMapper.addApplyReject(params));
	}
	
	/**
	 * Returns the mapper's list unchanged under "applyRejectList", with no paging or extra
	 * enrichment.
	 */
	public void queryApplyRejectList(Dto in, DtoImpl out) throws Exception {
		Map<Object, Object> params = in.getMap("params");
		out.put("applyRejectList", applyRejectMapper.getApplyRejectList(params));
	}
	
	//消息条数
	public void queryApplyRejectNum(Dto in, DtoImpl out) throws Exception {
		// Publishes the mapper's count under "dataNum".
		Map<Object, Object> param = in.getMap("params");
		out.put("dataNum", applyRejectMapper.getApplyRejectNum(param));
	}
}
