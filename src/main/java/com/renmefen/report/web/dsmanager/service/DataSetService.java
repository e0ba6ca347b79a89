package com.renmefen.report.web.dsmanager.service;

import org.springframework.stereotype.Service;

import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.report.web.dsmanager.model.DataSetEntity;

/**
 * Index sets (rpt_dataset, key = index set code); CRUD from ServiceMybatis.
 */
@Service
public class DataSetService extends ServiceMybatis<DataSetEntity> {
}
