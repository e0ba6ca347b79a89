/*
 * Declares data access for authorization requests. Each method takes a loosely typed parameter map
 * and returns ApplicationAuthority rows or an int.
 */
package com.renmefen.osrt.web.process.mapper;

import com.renmefen.osrt.web.process.model.ApplicationAuthority;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/*授权申请的数据访问*/
@Repository
public interface ApplicationAuthorityMapper {
	
	/**
	 * Unlike its siblings, this takes Map<String, Object>, because ApplicationAuthorityService
	 * passes the whole input Dto map here and not its nested "params" map.
	 */
	public ApplicationAuthority queryUnlockState(Map<String, Object> params);

	public List<ApplicationAuthority> queryUnlockDetails(Map<Object, Object> params);

	public int isLock(Map<Object, Object> map);

	public int updateAuthority(Map<Object, Object> params);

	public int applicationAuthority(Map<Object, Object> map);

	public List<ApplicationAuthority> getOperableList(Map<Object, Object> params);
	
}
