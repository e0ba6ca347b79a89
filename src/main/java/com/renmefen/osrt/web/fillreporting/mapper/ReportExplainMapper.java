/*
 * Generic CRUD mapper for ReportExplain rows, inheriting all methods from tk.mybatis.
 */
package com.renmefen.osrt.web.fillreporting.mapper;

import com.renmefen.osrt.web.fillreporting.model.ReportExplain;

import tk.mybatis.mapper.common.Mapper;

public interface ReportExplainMapper extends Mapper<ReportExplain> {
}
