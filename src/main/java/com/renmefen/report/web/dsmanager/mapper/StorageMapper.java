package com.renmefen.report.web.dsmanager.mapper;

import com.renmefen.report.web.dsmanager.model.StorageEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic CRUD mapper of StorageEntity.
 */
public interface StorageMapper extends Mapper<StorageEntity> {
}
