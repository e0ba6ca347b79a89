/*
 * Entity for osrt_rep_config that stores one configuration string per report, keyed by report id.
 */
package com.renmefen.osrt.web.customization.model;

import com.renmefen.common.base.BaseEntity;

import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "osrt_rep_config")
public class ReportConfig extends BaseEntity<ReportConfig>{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * CbrcService looks configs up with a report's code, so this id holds report codes.
	 */
	@Id
	private String reportId;   //报表id
	/**
	 * CbrcService parses this text as JSON into a CbrcBuilder, so its keys must match that class's
	 * fields.
	 */
	private String configInfo;  //配置信息
		
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public String getConfigInfo() {
		return configInfo;
	}
	public void setConfigInfo(String configInfo) {
		this.configInfo = configInfo;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
