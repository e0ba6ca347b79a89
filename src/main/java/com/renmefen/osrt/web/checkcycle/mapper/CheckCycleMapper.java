/*
 * Declares the data-access operations for check-cycle records: code lookup, history deletion,
 * batch insert of a list, and listing CheckCycle rows from parameter maps.
 */
package com.renmefen.osrt.web.checkcycle.mapper;

import com.renmefen.osrt.web.checkcycle.model.CheckCycle;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface CheckCycleMapper {
	
	List<Integer> getCheckCycleCode(Map<Object, Object> params);

	int delHistorical(Map<Object, Object> params);
	
	int addCheckCycle(List<Object> list);
	
	List<CheckCycle> getCheckCycleList(Map<Object,Object> params);
}
