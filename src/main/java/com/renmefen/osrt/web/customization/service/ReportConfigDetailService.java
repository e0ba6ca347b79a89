/*
 * Thin service for report-upload configuration detail rows. It passes a system code and report
 * codes to the mapper as they are, or runs a parameter-driven query with pagination applied.
 */
package com.renmefen.osrt.web.customization.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.osrt.web.customization.mapper.ReportConfigDetailMapper;
import com.renmefen.osrt.web.customization.model.ReportConfigDetail;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 上报基础配置信息
 */
@Service("osrt/reportConfigDetail")
public class ReportConfigDetailService extends ServiceMybatis<ReportConfigDetail> {
	
	@Resource
	private ReportConfigDetailMapper reportConfigDetailMapper;
	
	
	public List<ReportConfigDetail> selectConfigDetail(String systemCode,List<String> reportCodes){
		return reportConfigDetailMapper.selectConfigDetail(systemCode,reportCodes);
	}
	
	public PageInfo<ReportConfigDetail> selectConfigDetailByParams(Map<String,Object> params){
		// PageHelper reads the paging values from the map and applies them to the next query on
		// this thread. The mapper call must therefore follow directly, and the PageInfo wraps the
		// paged result.
		PageHelper.startPage(params);
		return new PageInfo<ReportConfigDetail>(reportConfigDetailMapper.selectConfigDetailByParams(params));
	}
	
	
	

}
