package com.renmefen.report.web.dsmanager.mapper;

import com.renmefen.report.web.dsmanager.model.DimensionEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic CRUD mapper of DimensionEntity.
 */
public interface DimensionMapper extends Mapper<DimensionEntity> {
}
