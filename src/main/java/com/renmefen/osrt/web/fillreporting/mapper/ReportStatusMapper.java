/*
 * Generic CRUD mapper for ReportStatus rows, used by DataCheckService for status upserts.
 */
package com.renmefen.osrt.web.fillreporting.mapper;

import com.renmefen.osrt.web.fillreporting.model.ReportStatus;

import tk.mybatis.mapper.common.Mapper;

public interface ReportStatusMapper extends Mapper<ReportStatus>{
}
