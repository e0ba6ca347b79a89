package com.renmefen.report.web.dsmanager.mapper;

import com.renmefen.report.web.dsmanager.model.StorageMappingEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic CRUD mapper of StorageMappingEntity.
 */
public interface StorageMappingMapper extends Mapper<StorageMappingEntity> {
}
