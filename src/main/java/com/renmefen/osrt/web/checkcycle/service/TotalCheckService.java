/*
 * Serves two report-checking needs. The first loads a report's stored format together with its
 * total-check formulas; the format is deserialized, given system parameters, and serialized back
 * before it is returned. The second checks that a tree node's value equals the sum of its
 * children's values for one formula on one date, reading the children from the tree cache and
 * their values through the report data hook.
 */
package com.renmefen.osrt.web.checkcycle.service;

import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.checkcycle.model.TotalCheck;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("osrt/totalCheckService")
public class TotalCheckService extends ServiceMybatis<TotalCheck> {

	@Resource
    private ReportFormatService reportFormatService;

	@Resource
	private TreeCacheService treeCacheService;
	@Resource
    private ReportDataService reportDataService;

	public void getReportFormatAndTotalCheck(Dto in, DtoImpl out){
		Map<String,Object> result = new HashMap<>();

		String reportCode = in.getString("reportCode");

		String beginDate = in.getString("beginDate");

		String endDate = in.getString("endDate");

		ReportFormat format = reportFormatService.selectReportFormat(reportCode, null, beginDate, endDate);

		ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());

		ReportEntrySystemParamsHelper.setSystemParams(reportEntry);
		// reportFormatId is reportCode, beginDate and endDate joined by slashes.
		ReportEntrySystemParamsHelper.setSystemParams(reportEntry,"reportFormatId",reportCode+"/"+beginDate+"/"+endDate);

		format.setReportFormat(ReportEntryBuilder.serialize(reportEntry));

		result.put("format",format);

		TotalCheck totalCheck = selectByPrimaryKey(reportCode);
		if(totalCheck != null){
			// The key is spelled totaLChecks and is only present when a TotalCheck row exists with
			// reportCode as its key.
			result.put("totaLChecks",totalCheck.getFormulas());
		}

		out.put("result",result);
	}

	public Boolean checkTotalFormula(String treeId, String organId, String formula, String date, Double nowNodeValue,
			List<CommonEntity> childNodes) {
		Map<String, String> children = treeCacheService.getChildrens(treeId, organId, 1);
		// 如果是子节点，则无需校验
		if (children.keySet().size() > 1) {
			BigDecimal childrenTotalValue = BigDecimal.ZERO;
			// 如果有子节点，自己不能与自己相加
			for (String childrenCode : children.keySet()) {
				if (childrenCode.equals(organId)) {
					continue;
				}
				// 遍历获取每个子节点，看是否符合
				Hook<ReportValue, String> hk = reportDataService.getIndexValues(childrenCode, date);
				Double childrenValue = hk.process(formula).getDoubleValue();
				childrenTotalValue = childrenTotalValue.add(BigDecimal.valueOf(childrenValue));
				CommonEntity childNode = new CommonEntity();
				childNode.put("code", childrenCode);
				childNode.put("name", children.get(childrenCode));
				childNode.put("value", childrenValue);
				// Each child is appended to the caller's childNodes list with its code, name and
				// value, even if the totals later fail to match.
				childNodes.add(childNode);
			}

			// The decimal values are summed and compared exactly.
			if (childrenTotalValue.compareTo(BigDecimal.valueOf(nowNodeValue)) != 0) {
				return false;
			}
		}
		return true;
	}
}
