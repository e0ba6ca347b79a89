/*
 * Declares data access for rejected authorization requests: updating state, inserting a rejection,
 * listing rejections and counting them, each driven by a parameter map.
 */
package com.renmefen.osrt.web.process.mapper;

import com.renmefen.osrt.web.process.model.ApplyReject;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/*授权申请被驳回的数据访问*/
@Repository
public interface ApplyRejectMapper {

	public int updateNewsState(Map<Object, Object> params);

	public int addApplyReject(Map<Object, Object> params);

	public List<ApplyReject> getApplyRejectList(Map<Object, Object> params) ;

	/**
	 * The int is published by ApplyRejectService as a message count under "dataNum".
	 */
	public int getApplyRejectNum(Map<Object, Object> params);
	
}
