/*
 * Maps one row of table osrt_total_check, where reportCode is the @Id primary key used by
 * selectByPrimaryKey and formulas holds the unescaped formula text saved by keepTotalCheck.
 */
package com.renmefen.osrt.web.checkcycle.model;

import com.renmefen.common.base.BaseEntity;

import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "osrt_total_check")
public class TotalCheck extends BaseEntity<TotalCheck>{
	@Id
	private String reportCode;
	private String formulas;
	
	public String getReportCode() {
		return reportCode;
	}
	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}
	public String getFormulas() {
		return formulas;
	}
	public void setFormulas(String formulas) {
		this.formulas = formulas;
	}
	
}
