package com.renmefen.report.web.dsmanager.mapper;

import com.renmefen.report.web.dsmanager.model.DataSetEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic CRUD mapper of DataSetEntity.
 */
public interface DataSetMapper extends Mapper<DataSetEntity> {
}
