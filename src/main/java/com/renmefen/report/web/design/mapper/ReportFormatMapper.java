/*
 * Generic tk.mybatis mapper for ReportFormat rows, queried through Example criteria.
 */
package com.renmefen.report.web.design.mapper;

import com.renmefen.report.web.design.model.ReportFormat;

import tk.mybatis.mapper.common.Mapper;

public interface ReportFormatMapper extends Mapper<ReportFormat> {
}
