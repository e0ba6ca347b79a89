package com.renmefen.report.web.dsmanager.mapper;

import com.renmefen.report.web.dsmanager.model.DataSourceEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic CRUD mapper of DataSourceEntity.
 */
public interface DataSourceMapper extends Mapper<DataSourceEntity> {
}
