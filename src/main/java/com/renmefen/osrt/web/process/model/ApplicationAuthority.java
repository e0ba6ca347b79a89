/*
 * Holds one authorization request as string properties with plain getters and setters. Most fields
 * come from the mapper queries. ApplicationAuthorityService's paging query overwrites reportName
 * and organName on every row it returns.
 */
package com.renmefen.osrt.web.process.model;

/**
 * ApplicationAuthority  授权申请
 */
public class ApplicationAuthority {
	
	/*授权申请ID*/
	private String aaid;
	/*流程ID*/
	private String processInstanceId;
	/*报表编号*/
	private String reportCode;
	/*机构号*/
	private String organCode;
	/*填报期*/
	private String reportDate;
	/*申请人*/
	private String applyForPerson;
	/*申请时间*/
	private String applyForDate;
	/*申请类型*/
	private String applyForReason;
	/*处理人*/
	private String operator;
	/*处理时间*/
	private String operatorDate;
	/*处理意见*/
	private String operatorRemarks;
	/*状态:1 制单 2 发起申请 3 授权成功*/
	private String state;
	/*报表名称*/
	private String reportName;
	/*机构名称*/
	private String organName;
	
	
	/**
	 * Request identifier, kept as a string, unlike the int identifier on ApplyReject.
	 */
	public String getAaid() {
		return aaid;
	}
	public String getProcessInstanceId() {
		return processInstanceId;
	}
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public String getReportName() {
		return reportName;
	}
	/**
	 * Called once for each row on a page, replacing any earlier value with the looked-up report's
	 * name.
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public String getOrganName() {
		return organName;
	}
	/**
	 * Set from a Map.get on the tree cache result, so it becomes null when that map has no entry
	 * for this row's organ code.
	 */
	public void setOrganName(String organName) {
		this.organName = organName;
	}
	/**
	 * The paging service passes this code straight to ReportService.selectByPrimaryKey to resolve
	 * the report name.
	 */
	public String getReportCode() {
		return reportCode;
	}
	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}
	/**
	 * Used twice in the paging service: as the starting node for the tree cache lookup, and as the
	 * key read from the map that lookup returns.
	 */
	public String getOrganCode() {
		return organCode;
	}
	public void setOrganCode(String organCode) {
		this.organCode = organCode;
	}
	public String getReportDate() {
		return reportDate;
	}
	public void setReportDate(String reportDate) {
		this.reportDate = reportDate;
	}
	public String getApplyForPerson() {
		return applyForPerson;
	}
	public void setApplyForPerson(String applyForPerson) {
		this.applyForPerson = applyForPerson;
	}
	/**
	 * Dates are kept as strings, so their format and ordering are whatever the data source
	 * supplies.
	 */
	public String getApplyForDate() {
		return applyForDate;
	}
	public void setApplyForDate(String applyForDate) {
		this.applyForDate = applyForDate;
	}
	public String getApplyForReason() {
		return applyForReason;
	}
	public void setApplyForReason(String applyForReason) {
		this.applyForReason = applyForReason;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getOperatorDate() {
		return operatorDate;
	}
	public void setOperatorDate(String operatorDate) {
		this.operatorDate = operatorDate;
	}
	public String getOperatorRemarks() {
		return operatorRemarks;
	}
	public void setOperatorRemarks(String operatorRemarks) {
		this.operatorRemarks = operatorRemarks;
	}
	/**
	 * The state is a string code ("1", "2" or "3" per the field comment), so it must be compared
	 * as text, not as a number.
	 */
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	
}
