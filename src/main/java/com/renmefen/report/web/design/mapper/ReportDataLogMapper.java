package com.renmefen.report.web.design.mapper;

import com.renmefen.report.web.design.model.ReportDataLog;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis mapper for the data change log (rpt_data_log).
 */
public interface ReportDataLogMapper extends Mapper<ReportDataLog> {
}
