/*
 * Plain data holder for one check-cycle entry, carrying a report code, index set, row and column
 * codes, region and symbol strings, an id and a cycle value. CheckCycleController builds these
 * from request JSON through fastjson, and CheckCycleMapper returns them from getCheckCycleList. It
 * has no logic beyond accessors and a toString that prints every field.
 */
package com.renmefen.osrt.web.checkcycle.model;

public class CheckCycle {

	/**
	 * A primitive int, so a value missing from incoming JSON arrives as 0, not null; callers
	 * cannot tell an absent id from id 0.
	 */
	private int ccid;
	private String startRegion;
	private String startSymbol;
	private String logicalSymbol;
	private String endSymbol;
	private String endRegion;
	private String reportCode;
	private String indexSetCode;
	private String rowCode;
	private String colCode;
	/**
	 * Also a primitive int defaulting to 0; a body such as {"reportCode":"R1"} yields cycle=0.
	 */
	private int cycle;
	
	
	@Override
	public String toString() {
		return "CheckCycle [ccid=" + ccid + ", startRegion=" + startRegion + ", startSymbol=" + startSymbol
				+ ", logicalSymbol=" + logicalSymbol + ", endSymbol=" + endSymbol + ", endRegion=" + endRegion
				+ ", reportCode=" + reportCode + ", indexSetCode=" + indexSetCode + ", rowCode=" + rowCode + ", colCode="
				+ colCode + ", cycle=" + cycle + "]";
	}
	public int getCcid() {
		return ccid;
	}
	public void setCcid(int ccid) {
		this.ccid = ccid;
	}
	public String getStartRegion() {
		return startRegion;
	}
	public void setStartRegion(String startRegion) {
		this.startRegion = startRegion;
	}
	public String getStartSymbol() {
		return startSymbol;
	}
	public void setStartSymbol(String startSymbol) {
		this.startSymbol = startSymbol;
	}
	public String getLogicalSymbol() {
		return logicalSymbol;
	}
	public void setLogicalSymbol(String logicalSymbol) {
		this.logicalSymbol = logicalSymbol;
	}
	public String getEndSymbol() {
		return endSymbol;
	}
	public void setEndSymbol(String endSymbol) {
		this.endSymbol = endSymbol;
	}
	public String getEndRegion() {
		return endRegion;
	}
	public void setEndRegion(String endRegion) {
		this.endRegion = endRegion;
	}
	public String getReportCode() {
		return reportCode;
	}
	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}
	public String getIndexSetCode() {
		return indexSetCode;
	}
	public void setIndexSetCode(String indexSetCode) {
		this.indexSetCode = indexSetCode;
	}
	public String getRowCode() {
		return rowCode;
	}
	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}
	public String getColCode() {
		return colCode;
	}
	public void setColCode(String colCode) {
		this.colCode = colCode;
	}
	public int getCycle() {
		return cycle;
	}
	public void setCycle(int cycle) {
		this.cycle = cycle;
	}
	
	
	
}
