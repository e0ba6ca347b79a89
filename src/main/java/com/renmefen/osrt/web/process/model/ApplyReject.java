/*
 * Holds one rejected authorization request: an int identifier, the process instance, the report,
 * organ and period keys, the original application details, and two string codes for the handling
 * state and the workflow step. It has only accessors and no logic.
 */
package com.renmefen.osrt.web.process.model;

/**
 * ApplyReject 被驳回的授权申请
 */
public class ApplyReject {
	
	/*被驳回的授权ID*/
	private int arid;
	/*流程ID*/
	private String processInstanceId;
	/*报表编号*/
	private String reportCode;
	/*机构号*/
	private String organCode;
	/*填报期*/
	private String reportDate;
	/*申请人*/
	private String ApplyForPerson;
	/*申请时间*/
	private String ApplyForDate;
	/*申请类型*/
	private String ApplyForReason;
	/*处理状态：1 驳回 2 重新申请*/
	private String state;
	/*环节名称:1、授权人重新申请；2、下一环节授权人审批*/
	private String tache;
	
	
	/**
	 * A primitive int, so it reads 0 when never set, whereas every String field here reads null.
	 */
	public int getArid() {
		return arid;
	}
	public void setArid(int arid) {
		this.arid = arid;
	}
	public String getProcessInstanceId() {
		return processInstanceId;
	}
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
	public String getReportCode() {
		return reportCode;
	}
	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}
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
	/**
	 * The three ApplyFor fields start with a capital letter, but the accessor names still give the
	 * bean property names applyForPerson, applyForDate and applyForReason.
	 */
	public String getApplyForPerson() {
		return ApplyForPerson;
	}
	/**
	 * No "this." is needed: the capitalised field name differs from the lowercase parameter, so
	 * the assignment targets the field.
	 */
	public void setApplyForPerson(String applyForPerson) {
		ApplyForPerson = applyForPerson;
	}
	public String getApplyForDate() {
		return ApplyForDate;
	}
	public void setApplyForDate(String applyForDate) {
		ApplyForDate = applyForDate;
	}
	public String getApplyForReason() {
		return ApplyForReason;
	}
	public void setApplyForReason(String applyForReason) {
		ApplyForReason = applyForReason;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * Step code: "1" means the applicant reapplies and "2" means the next approver reviews.
	 * ApplyRejectService.updateNewsState works by process ID together with this value.
	 */
	public String getTache() {
		return tache;
	}
	public void setTache(String tache) {
		this.tache = tache;
	}
	
}
