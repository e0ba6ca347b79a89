package com.renmefen.report.web.design.service;

import org.springframework.stereotype.Service;

import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.report.web.design.model.ReportDataLog;

/**
 * The data change log (rpt_data_log); the CRUD methods come from ServiceMybatis.
 */
@Service
public class ReportDataLogService extends ServiceMybatis<ReportDataLog> {
}
