/*
 * Generic tk.mybatis CRUD mapper over RepDict rows of the rpt_dict table.
 */
package com.renmefen.report.web.report.mapper;

import com.renmefen.report.web.report.model.RepDict;

import tk.mybatis.mapper.common.Mapper;

public interface RepDictMapper extends Mapper<RepDict> {
}
