package com.renmefen.report.web.dsmanager.service;

import org.springframework.stereotype.Service;

import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.report.web.dsmanager.model.StorageEntity;

/**
 * Storage rules of the data models (rpt_storage); CRUD from ServiceMybatis.
 */
@Service
public class StorageService extends ServiceMybatis<StorageEntity> {
}
