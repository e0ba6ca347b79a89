/*
 * Looks up report config rows for a report code. It builds a probe entity with only reportId set
 * and passes it to the inherited select.
 */
package com.renmefen.osrt.web.customization.service;

import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.osrt.web.customization.mapper.ReportConfigMapper;
import com.renmefen.osrt.web.customization.model.ReportConfig;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 上报基础配置信息
 */
@Service("orst/reportConfigService")
public class ReportConfigService extends ServiceMybatis<ReportConfig> {
	
	@Resource
	private ReportConfigMapper reportConfigMapper;
	
	public List<ReportConfig> getReportConfigByReportCode(String code){
		
		ReportConfig reportConfig = new ReportConfig();
		reportConfig.setReportId(code);
		// The probe has only the report id set, so the result can be empty or hold several rows.
		return this.select(reportConfig);
	}

	

}
