/*
 * Status constants for data handling: stage names and two-digit status codes, all stored as
 * strings.
 */
package com.renmefen.osrt.web.fillreporting.builder;

/**
 * 
 * Description: 用于记录当前数据操作状态
 */
public class OperatioStatus {
	/**
	 * 数据处置现状
	 */
	public static final String MAKE = "MAKE";
	/**
	 * 校验处置状态
	 */
	public static final String INNER_CHECK = "INNERCHECK";
	/**
	 * Stage names are the check names in upper case with no separator, for example "INNERCHECK".
	 */
	public static final String JOIN_CHECK = "JOINCHECK";
	public static final String SENSITIVE_CHECK = "SENSITIVECHECK";
	public static final String POOL = "POOL";
	public static final String LEVELING = "LEVELING";
	/**
	 * 状态码区间为21-49 <br>
	 */
	public static final String MAKE_ADOPT = "21";
	//大推小入池待处理状态
	public static final String POOL_ADOPT = "31";
	//表内校验采用
	public static final String INNERCHECK_ADOPT = "41";
	//表内校验未采用
	public static final String INNERCHECK_NOADOPT = "42";
	//表间校验采用
	public static final String JOINCHECK_ADOPT = "43";
	//表间校验未采用
	public static final String JOINCHECK_NOADOPT = "44";
	//大推小差额采用
	public static final String LEVELING_ADOPT = "45";
	//大推小差额未采用
	public static final String LEVELING_NOADOPT = "46";
	/**
	 * From 41 to 48, each check kind has an adopted code followed by a not-adopted code one
	 * higher, for example 47 and 48 for the sensitive check.
	 */
	public static final String SENSITIVE_ADOPT = "47";
	public static final String SENSITIVE_NOADOPT = "48";
}
