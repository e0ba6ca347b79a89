/*
 * Generic tk.mybatis CRUD mapper for ReportConfig, looked up by report id, with no custom queries.
 */
package com.renmefen.osrt.web.customization.mapper;

import com.renmefen.osrt.web.customization.model.ReportConfig;

import tk.mybatis.mapper.common.Mapper;

public interface ReportConfigMapper extends Mapper<ReportConfig>{
}
