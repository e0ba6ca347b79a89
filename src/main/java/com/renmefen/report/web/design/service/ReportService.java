package com.renmefen.report.web.design.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.report.web.design.mapper.ReportMapper;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.report.model.RepDict;
import com.renmefen.report.web.report.service.RepDictService;

/**
 * Report definitions (rpt_report).
 */
@Service("report/reportService")
public class ReportService extends ServiceMybatis<Report> {

    /** Parent id of the top-level (report type) nodes of the report tree. */
    private static final String TREE_ROOT = "0";

    @Resource
    private ReportMapper reportMapper;
    @Resource
    private RepDictService repDictService;

    /**
     * Reports whose code is in "codes" (a List, a String[] or a comma list; none = no rows),
     * valid on "newDate" or "nowDate" (yyyyMMdd) when given, named like "reportName", of type
     * "reportType", with a frequency in "frequencyArr" (List, array or comma list; "0" = all).
     * One mapper query, so a PageHelper.startPage made just before pages it.
     */
    public List<Report> getReportsByCodes(Map<String, Object> params) {
        Map<String, Object> query = new HashMap<String, Object>();
        // Always set, even when empty; the mapper gives no rows for an empty list.
        query.put("codes", toList(params.get("codes")));
        // newDate wins when both are given.
        Object date = params.get("newDate") != null ? params.get("newDate") : params.get("nowDate");
        if (date != null) {
            // Dashes dropped: yyyy-MM-dd becomes yyyyMMdd.
            query.put("validDate", date.toString().replace("-", ""));
        }
        query.put("reportName", text(params.get("reportName")));
        query.put("reportType", text(params.get("reportType")));
        List<String> frequencies = toList(params.get("frequencyArr"));
        // A "0" anywhere means every frequency, so no filter is set even alongside other codes.
        if (!frequencies.contains(TREE_ROOT)) {
            List<Integer> codes = new ArrayList<Integer>();
            for (String f : frequencies) {
                // A non-numeric code throws NumberFormatException.
                codes.add(Integer.valueOf(f));
            }
            query.put("frequencyArr", codes);
        }
        return reportMapper.getReportsByCodes(query);
    }

    /** The non-blank, trimmed strings of a Collection, an array or a comma list. */
    private static List<String> toList(Object value) {
        Collection<?> items;
        if (value == null) {
            items = new ArrayList<Object>();
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            // Only object arrays; a primitive array falls through to toString below.
            items = Arrays.asList((Object[]) value);
        } else {
            // Split on commas, then trimmed with blanks dropped: " 1, 2,,3" gives [1, 2, 3].
            items = Arrays.asList(value.toString().split(","));
        }
        List<String> result = new ArrayList<String>();
        for (Object item : items) {
            if (item != null && StringUtils.isNotBlank(item.toString())) {
                result.add(item.toString().trim());
            }
        }
        return result;
    }

    private static String text(Object value) {
        // Blank counts as missing: both give null.
        return value == null || StringUtils.isBlank(value.toString()) ? null : value.toString().trim();
    }

    /**
     * The reports among the codes as a tree: one node per report type (dictionary "reportType"
     * order, parentid "0", nodeid "type_" + type code) with its reports under it (nodeid = report
     * code). frequency null, "" or "0" = every frequency, else one code or a comma list.
     */
    public List<CommonEntity> getReportTreeByCodes(List<String> reportCodes, String frequency) {
        List<CommonEntity> tree = new ArrayList<CommonEntity>();
        // No codes: an empty tree, with no query.
        if (reportCodes == null || reportCodes.isEmpty()) {
            return tree;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("codes", reportCodes);
        params.put("frequencyArr", frequency);
        List<Report> reports = getReportsByCodes(params);

        Map<String, String> typeNames = new LinkedHashMap<String, String>();
        Map<String, List<Report>> byType = new LinkedHashMap<String, List<Report>>();
        // Dictionary order seeds the groups, so types show in that order; groups left empty are
        // skipped below.
        for (RepDict dict : repDictService.getDictByType("reportType")) {
            typeNames.put(dict.getKey(), dict.getValue());
            byType.put(dict.getKey(), new ArrayList<Report>());
        }
        for (Report report : reports) {
            String type = report.getReportType() == null ? "" : report.getReportType();
            // A type not in the dictionary gets a group after the dictionary ones, in order of
            // first appearance.
            if (!byType.containsKey(type)) {
                byType.put(type, new ArrayList<Report>());
            }
            byType.get(type).add(report);
        }
        for (Map.Entry<String, List<Report>> group : byType.entrySet()) {
            if (group.getValue().isEmpty()) {
                continue;
            }
            String groupId = "type_" + group.getKey();
            String groupName = typeNames.get(group.getKey());
            if (groupName == null) {
                // No dictionary name: the type code is shown, and a null type shows 其他.
                groupName = group.getKey().isEmpty() ? "其他" : group.getKey();
            }
            tree.add(new CommonEntity().set("nodeid", groupId).set("parentid", TREE_ROOT)
                    .set("name", groupName).set("isParent", true).set("open", true));
            for (Report report : group.getValue()) {
                tree.add(new CommonEntity().set("nodeid", report.getCode()).set("parentid", groupId)
                        .set("name", report.getName()).set("isParent", false)
                        .set("frequency", report.getFrequency()).set("reportType", report.getReportType())
                        .set("beginDate", report.getBeginDate()).set("endDate", report.getEndDate()));
            }
        }
        return tree;
    }

    /** Adds a new report; a report with the same code must not exist yet. */
    public void saveReport(Report report) {
        if (StringUtils.isBlank(report.getCode())) {
            throw new IllegalArgumentException("报表编号不能为空");
        }
        // Checked first so a duplicate code fails with this message.
        if (selectByPrimaryKey(report.getCode()) != null) {
            throw new IllegalArgumentException("报表编号已存在: " + report.getCode());
        }
        insertSelective(report);
    }

    /**
     * The user's reports for the report list page. in "params": reportCodes (the user's report
     * codes), optional frequencyArr, name/reportName, reportType, pageNum and pageSize (paged
     * when both are given). out "dataSource": a PageInfo of Report.
     */
    public void queryReportList(Dto in, DtoImpl out) {
        Map<?, ?> params = in.getMap("params");
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("codes", params.get("reportCodes"));
        query.put("frequencyArr", params.get("frequencyArr"));
        // reportName wins over name when both are present.
        query.put("reportName", params.get("reportName") != null ? params.get("reportName") : params.get("name"));
        query.put("reportType", params.get("reportType"));
        // Paged only when both are non-blank; otherwise all matching reports are returned.
        if (text(params.get("pageNum")) != null && text(params.get("pageSize")) != null) {
            // startPage applies to the next query, which is the single mapper query of
            // getReportsByCodes.
            PageHelper.startPage(params);
        }
        out.put("dataSource", new PageInfo<Report>(getReportsByCodes(query)));
    }
}
