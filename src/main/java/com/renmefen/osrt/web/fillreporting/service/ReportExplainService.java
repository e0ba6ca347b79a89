package com.renmefen.osrt.web.fillreporting.service;

import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.osrt.web.fillreporting.model.ReportExplain;

import org.springframework.stereotype.Service;

/**
 * 报表口径说明服务
 */
@Service("osrt/reportExplainService")
public class ReportExplainService extends ServiceMybatis<ReportExplain> {
}
