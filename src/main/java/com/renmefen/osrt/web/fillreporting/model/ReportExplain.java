/*
 * Entity for the osrt_rep_explain table, holding one fill explanation text per report code, with
 * plain getters and setters.
 */
package com.renmefen.osrt.web.fillreporting.model;

import com.renmefen.common.base.BaseEntity;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 报表填报解释表
 */
@Table(name = "osrt_rep_explain")
public class ReportExplain extends BaseEntity<ReportExplain> {
	private static final long serialVersionUID = 1L;

	/**
	 * reportCode is the primary key, so there is at most one explanation row per report.
	 */
	@Id
	private String reportCode;
	private String fillExplain;


    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getFillExplain() {
        return fillExplain;
    }

    public void setFillExplain(String fillExplain) {
        this.fillExplain = fillExplain;
    }
}
