/*
 * Unpacks the request parameters, calls ApplicationAuthorityMapper and puts the result under a
 * fixed key in the output DtoImpl. Most methods read the nested map under "params", but
 * queryUnlockState uses the Dto's top-level map. The paging query also paginates through
 * PageHelper and fills each row's report name from ReportService and organ name from
 * TreeCacheService.
 */
package com.renmefen.osrt.web.process.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.process.mapper.ApplicationAuthorityMapper;
import com.renmefen.osrt.web.process.model.ApplicationAuthority;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*授权申请的服务逻辑*/
@Service("osrt/applicationAuthorityService")
public class ApplicationAuthorityService {
	
	@Autowired
	private ApplicationAuthorityMapper applicationAuthorityMapper;
	
	@Autowired
	private  ReportService reportService;

	@Resource 
	private TreeCacheService treeCacheService;
	
	//普通用户根据报表编号、机构号获取解锁状态
	public void queryUnlockState(DtoImpl in, DtoImpl out) {
		// Reads the top-level map, so callers must put the report and organ keys directly in the
		// Dto, not under "params".
		Map<String, Object> params = in.getMap();
		out.put("unlockState", applicationAuthorityMapper.queryUnlockState(params));
	}
	
	//填报期变更日志记录
	public void queryUnlockDetails(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object> params = in.getMap("params");
		out.put("unlockDetails", applicationAuthorityMapper.queryUnlockDetails(params));
	}
	
	//检测已锁定，未审批的填报期数目
	public void isLock(Dto in, DtoImpl out) throws Exception {
		Map<Object, Object> params = in.getMap("params");
		out.put("num", applicationAuthorityMapper.isLock(params));
	}
	
	//分页查询授权申请列表
	public void queryPagingOperableList(Dto in, DtoImpl out) throws Exception {
		Map<Object, Object> params = in.getMap("params");
		// Must come immediately before the mapper call, because PageHelper applies the paging
		// settings, read from this same map, to the next query only.
		PageHelper.startPage(params);
		List<ApplicationAuthority> list = applicationAuthorityMapper.getOperableList(params);
		// PageInfo wraps the page with its totals. Its list holds the same row objects, so the
		// setters below change what is returned.
		PageInfo<ApplicationAuthority> pageInfo = new PageInfo<ApplicationAuthority>(list);
		List<ApplicationAuthority> authorityList = pageInfo.getList();
		String reportName = "";
		String organName = "";
		for(ApplicationAuthority authority : authorityList){
			// One report lookup is made for each row on the page, and the name is read straight
			// from the returned report.
			Report report = reportService.selectByPrimaryKey(authority.getReportCode());
			reportName = report.getName();
			
			// The params map must contain "organTreeId", since toString is called on it directly.
			// The organ's name is then read from the returned map using the row's organ code.
			Map<String, String> organMap = treeCacheService.getChildrens(params.get("organTreeId").toString(), authority.getOrganCode(), 1);  
			organName = organMap.get(authority.getOrganCode());
			
			authority.setReportName(reportName);
			authority.setOrganName(organName);
		}
		// The whole PageInfo, not just the list, is returned, so callers also get the paging
		// metadata.
		out.put("dataSource", pageInfo);
	}
	
	//授权后更新点击时间和状态
	public void updateAuthority(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object> params = in.getMap("params");
		// "rows" holds the int returned by the mapper's update.
		out.put("rows", applicationAuthorityMapper.updateAuthority(params));
	}
	
	//插入一条新的授权申请
	public void applicationAuthority(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object> params = in.getMap("params");
		out.put("rows", applicationAuthorityMapper.applicationAuthority(params));
	}
	
	//查询填报期变更审批列表
	public void queryOperableList(Dto in,DtoImpl out)throws Exception{
		Map<Object, Object> params = in.getMap("params");
		// Uses the same query as the paging method but without startPage, so it returns the full
		// list and leaves report and organ names unset.
		out.put("operableList", applicationAuthorityMapper.getOperableList(params));
	}
	
}
