/*
 * Holds one validation formula and, once a check has run, its computed values and display data, so
 * it can be shown in a result table or exported. The FormulaEntity constructor copies the left
 * side, sign and right side. It strips label tokens from the right side and builds two derived
 * strings: an if(...) expression and a difference expression. Callers then set interval and the
 * other values, and may call checkIntervalIsInThresholdValue, which tests interval against the
 * bracket range in thresholdValue. DataCheckController parses JSON arrays into lists of this
 * class, so its setters also serve as the JSON field bindings.
 */
package com.renmefen.osrt.web.fillreporting.builder;

import com.renmefen.report.web.dsmanager.model.FormulaEntity;

public class CheckFormulaBuilderInHook {
	/**
	 * 校验类型常量
	 */
	public static final String INNER_CHECK = "inner";
	public static final String JOIN_CHECK = "join";
	public static final String SENSITIVE_CHECK = "sensitive";
	public static final String TOTAL_CHECK = "totalCheck";
	public static final String CHECK_CYCLE = "checkCycle";
	/**
	 * 跨期校验时取的前后指标值对应的时间
	 */
	private String oldDate;
	private String newDate;
	/**
	 * 指标第一次出现的周期
	 */
	private String cycleNum;
	/**
	 * 跨期校验中取的前后两个指标值
	 */
	private String oldVal;
	private String newVal;
	/**
	 * 跨期校验中计算结果两个指标值计算的结果
	 */
	private String resultVal;
	/**
	 * 校验结果处表格显示时，作为校验列位置
	 */
	private String indexItemTarget;
	/**
	 * 校验结果处表格显示时，作为指标名称列位置
	 */
	private String indexName;
	/**
	 * 作为大推小校验的时间列
	 */
	private String createTime;
	/**
	 * 表内校验
	 */
	private String indexValue;
	/**
	 *大推小校验 表间校验参数 <br>
	 * 上一周期同期指标值  跨期校验
	 */
	private String prevPeriodValue;
	/**
	 * 上一年同期指标值
	 */
	private String prevYearValue;
	/**
	 * 年初比较指标值
	 */
	private String yearAtFirstValue;
	/**
	 * 公式解析结果 <br>
	 * if(1+2=3,true,false)
	 */
	private String formulaInfo;
	/**
	 * 公式左边如 {a.1},{t89.2}
	 */
	private String formula;
	/**
	 * 右边如：2*a.1+1+t89.2+3
	 */
	private String rightFormula;
	/**
	 * 整条公式
	 */
	private String fullFormula;
	/**
	 * 差额公式
	 */
	private String intervalFormula;
	/**
	 * 判定结果  差额是否是在阈值范围 true:差额在阈值范围内  false:否
	 */
	private Boolean checkResult;
	/**
	 * 计算结果差额 <br>
	 * 如：0,100 -> formulaInfo:if（2>3，true，false）得到intervalFormula：2-3，计算后得interval：-1
	 * -1在【0，100）内？
	 */
	private Double interval;
	/**
	 * Range text such as "[0,100)": the first char "[" or "(" gives an inclusive or exclusive
	 * lower bound, the last char "]" or ")" gives the upper bound, and the two numbers are split
	 * at the first comma.
	 */
	private String thresholdValue;
	private String indexSetName;
	/**
	 * Copied from use_type; a null value makes the constructor's switch throw
	 * NullPointerException.
	 */
	private String checkType;
	private String leftFormulaExplain;
	private String allFormulaExplain;
	/**
	 * 表内 表间 总分校验中公式左边计算结果
	 */
	private Double formulaValue;
	/**
	 * 表内 表间 总分校验中公式右边计算结果
	 */
	private Double rightValue;
	/**
	 * 报表编号
	 */
	private String reportCode;
	/**
	 * 报表名称
	 */
	private String reportName;
	/**
	 * 机构编号
	 */
	private String organCode;

	private String organName;

	private String checkTypeExplain;

	/**
	 * Sets no fields, so every value starts null, including checkTypeExplain.
	 */
	public CheckFormulaBuilderInHook() {
	}

	/**
	 * Expects non-null left formula, formula and use_type on the entity. It rewrites the entity's
	 * formula in place, so afterwards the caller's object no longer holds the labelled right side.
	 */
	public CheckFormulaBuilderInHook(FormulaEntity formulaEntity) {
		this.formula = formulaEntity.getLeftFormula();
		this.rightFormula = formulaEntity.getFormula();
		// fullFormula keeps the labels because the right side is read here, before the strip
		// below.
		this.fullFormula = formulaEntity.getLeftFormula() + formulaEntity.getSign() + formulaEntity.getFormula();
		
		//去除标号的公式 用以计算
		formulaEntity.setFormula(formulaEntity.getFormula().replaceAll("\\{\\w+\\}.",""));
		
		//解析
		this.formulaInfo = "if(" + this.formula + formulaEntity.getSign() + "(" + formulaEntity.getFormula()
				+ "),true,false)";
		// Example: left "A", sign "=", right "{x}.1+{y}.2" is stripped to "1+2", because the regex
		// drops each "{word}" plus the one character after it. That makes formulaInfo
		// "if(A=(1+2),true,false)" and this value "A-(1+2)"; the left side is used unchanged.
		this.intervalFormula = formulaEntity.getLeftFormula() + "-(" + formulaEntity.getFormula() + ")";
		this.thresholdValue = formulaEntity.getThreshold_value();
		this.indexSetName = formulaEntity.getIndexset_name();
		this.checkType = formulaEntity.getUse_type();
		this.reportName = formulaEntity.getReport_name();
		this.reportCode = formulaEntity.getReportCode();
		// There is no default branch, so a checkType outside the five constants leaves
		// checkTypeExplain null.
		switch (this.checkType) {
		case CheckFormulaBuilderInHook.INNER_CHECK:
			this.checkTypeExplain = "表内校验";
			break;
		case CheckFormulaBuilderInHook.JOIN_CHECK:
			this.checkTypeExplain = "表间校验";
			break;
		case CheckFormulaBuilderInHook.SENSITIVE_CHECK:
			this.checkTypeExplain = "敏感校验";
			break;
		case CheckFormulaBuilderInHook.TOTAL_CHECK:
			this.checkTypeExplain = "总分校验";
			break;
		case CheckFormulaBuilderInHook.CHECK_CYCLE:
			this.checkTypeExplain = "跨期校验";
			break;
		}
		
	}

	/**
	 * 
	 * Description: 检查差额是否在阈值范围内
	 * 
	 * @return Boolean(ture:在范围内,false:不在范围内)
	 */
	public Boolean checkIntervalIsInThresholdValue() {
		// Returns false when thresholdValue is null or empty. Otherwise interval must be non-null,
		// since each bound comparison unboxes it, and the text must contain a comma, or the
		// substring calls throw.
		if (thresholdValue != null && !thresholdValue.equals("")) {
			// 获取阈值
			String start = thresholdValue.substring(1, thresholdValue.indexOf(","));
			// For "[0,100)" start is "0" and end is "100"; for "(,5]" start is "" and end is "5".
			String end = thresholdValue.substring(thresholdValue.indexOf(",") + 1, thresholdValue.length() - 1);
			// 检测(interval)是否在阈值(thresholdValue)中
			if (thresholdValue.substring(0, 1).equals("[")) {
				// An empty bound is read as 0, so "[,10]" means 0 <= interval <= 10. Example:
				// "[0,100)" with interval -1 fails -1 >= 0, so false is returned.
				if (!(this.interval >= Double.valueOf(start.equals("") ? "0" : start))) {
					return false;
				}
			}
			// Exclusive lower bound: an interval equal to start is rejected. If the first char is
			// neither "[" nor "(", no lower bound is checked at all.
			if (thresholdValue.substring(0, 1).equals("(")) {

				if (!(this.interval > Double.valueOf(start.equals("") ? "0" : start))) {
					return false;
				}
			}
			// Inclusive upper bound. If the last char is neither "]" nor ")", no upper check runs
			// and only the lower side limits the range.
			if (thresholdValue.substring(thresholdValue.length() - 1).equals("]")) {
				if (!(this.interval <= Double.valueOf(end.equals("") ? "0" : end)))
					return false;
			}
			if (thresholdValue.substring(thresholdValue.length() - 1).equals(")")) {
				if (!(this.interval < Double.valueOf(end.equals("") ? "0" : end))) {
					return false;
				}
			}
			// Reached only when every applicable bound passed; for example, "[0,100)" gives true
			// for 50 and false for 100.
			return true;
		} else {
			// A missing threshold counts as out of range, not as unlimited.
			return false;
		}
	}

	public String getOldDate() {
		return oldDate;
	}

	public void setOldDate(String oldDate) {
		this.oldDate = oldDate;
	}

	public String getNewDate() {
		return newDate;
	}

	public void setNewDate(String newDate) {
		this.newDate = newDate;
	}

	public String getCycleNum() {
		return cycleNum;
	}

	public void setCycleNum(String cycleNum) {
		this.cycleNum = cycleNum;
	}

	public String getOldVal() {
		return oldVal;
	}

	public void setOldVal(String oldVal) {
		this.oldVal = oldVal;
	}

	public String getNewVal() {
		return newVal;
	}

	public void setNewVal(String newVal) {
		this.newVal = newVal;
	}

	public String getResultVal() {
		return resultVal;
	}

	public void setResultVal(String resultVal) {
		this.resultVal = resultVal;
	}

	public String getIndexItemTarget() {
		return indexItemTarget;
	}

	public void setIndexItemTarget(String indexItemTarget) {
		this.indexItemTarget = indexItemTarget;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(String indexValue) {
		this.indexValue = indexValue;
	}

	public String getPrevPeriodValue() {
		return prevPeriodValue;
	}

	public void setPrevPeriodValue(String prevPeriodValue) {
		this.prevPeriodValue = prevPeriodValue;
	}

	public String getPrevYearValue() {
		return prevYearValue;
	}

	public void setPrevYearValue(String prevYearValue) {
		this.prevYearValue = prevYearValue;
	}

	public String getYearAtFirstValue() {
		return yearAtFirstValue;
	}

	public void setYearAtFirstValue(String yearAtFirstValue) {
		this.yearAtFirstValue = yearAtFirstValue;
	}

	public String getFormulaInfo() {
		return formulaInfo;
	}

	/**
	 * Overwrites the if(...) expression that the constructor built from the formula entity.
	 */
	public void setFormulaInfo(String formulaInfo) {
		this.formulaInfo = formulaInfo;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getRightFormula() {
		return rightFormula;
	}

	public void setRightFormula(String rightFormula) {
		this.rightFormula = rightFormula;
	}

	public String getFullFormula() {
		return fullFormula;
	}

	public void setFullFormula(String fullFormula) {
		this.fullFormula = fullFormula;
	}

	public String getIntervalFormula() {
		return intervalFormula;
	}

	public void setIntervalFormula(String intervalFormula) {
		this.intervalFormula = intervalFormula;
	}

	public Boolean getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(Boolean checkResult) {
		this.checkResult = checkResult;
	}

	public Double getInterval() {
		return interval;
	}

	/**
	 * Must be set before checkIntervalIsInThresholdValue is called with a non-empty threshold.
	 */
	public void setInterval(Double interval) {
		this.interval = interval;
	}

	public String getThresholdValue() {
		return thresholdValue;
	}

	public void setThresholdValue(String thresholdValue) {
		this.thresholdValue = thresholdValue;
	}

	public String getIndexSetName() {
		return indexSetName;
	}

	public void setIndexSetName(String indexSetName) {
		this.indexSetName = indexSetName;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getLeftFormulaExplain() {
		return leftFormulaExplain;
	}

	public void setLeftFormulaExplain(String leftFormulaExplain) {
		this.leftFormulaExplain = leftFormulaExplain;
	}

	public String getAllFormulaExplain() {
		return allFormulaExplain;
	}

	public void setAllFormulaExplain(String allFormulaExplain) {
		this.allFormulaExplain = allFormulaExplain;
	}

	/**
	 * 总分校验公式左边结果
	 */
	public Double getFormulaValue() {
		return formulaValue;
	}

	/**
	 * 总分校验公式左边结果
	 * 
	 * @param formulaValue
	 */
	public void setFormulaValue(Double formulaValue) {
		this.formulaValue = formulaValue;
	}

	/**
	 * 总分校验公式右边结果
	 */
	public Double getRightValue() {
		return rightValue;
	}

	/**
	 * 总分校验公式右边结果
	 * 
	 * @param rightValue
	 */
	public void setRightValue(Double rightValue) {
		this.rightValue = rightValue;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getOrganCode() {
		return organCode;
	}

	public void setOrganCode(String organCode) {
		this.organCode = organCode;
	}

	public String getOrganName() {
		return organName;
	}

	public void setOrganName(String organName) {
		this.organName = organName;
	}

	public String getReportCode() {
		return reportCode;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	/**
	 * @param checkTypeExplain the checkTypeExplain to set
	 */
	public void setCheckTypeExplain(String checkTypeExplain) {
		// Replaces the label the constructor derived from checkType. It is the only way to give a
		// label to an instance made with the no-argument constructor.
		this.checkTypeExplain = checkTypeExplain;
	}

	/**
	 * @return the checkTypeExplain
	 */
	public String getCheckTypeExplain() {
		return checkTypeExplain;
	}

}
