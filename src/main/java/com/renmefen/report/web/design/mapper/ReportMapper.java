package com.renmefen.report.web.design.mapper;

import java.util.List;
import java.util.Map;

import com.renmefen.report.web.design.model.Report;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD of rpt_report, plus the filtered code query below.
 */
public interface ReportMapper extends Mapper<Report> {

    /**
     * Reports whose code is in "codes" (a List; empty or missing gives no rows), valid on
     * "newDate"/"nowDate" (yyyyMMdd) when given, name like "reportName", type "reportType",
     * frequency in "frequencyArr" (a List of Integer).
     */
    List<Report> getReportsByCodes(Map<String, Object> params);
}
