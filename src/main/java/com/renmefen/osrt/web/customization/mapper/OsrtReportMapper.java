/*
 * MyBatis mapper for OsrtReport that adds two custom queries to the generic CRUD methods: a
 * filtered report list and a list of systems.
 */
package com.renmefen.osrt.web.customization.mapper;

import com.renmefen.common.base.CommonEntity;
import com.renmefen.osrt.web.customization.model.OsrtReport;

import java.util.List;
import java.util.Map;

import tk.mybatis.mapper.common.Mapper;

/**
 * 报表
 */
public interface OsrtReportMapper extends Mapper<OsrtReport>{
	/**
	 * The params map is the same one OsrtReportService may hand to PageHelper, so paging keys can
	 * sit alongside the filters.
	 */
	public List<OsrtReport> selectOsrtReportByParams(Map<String, Object> params);
	
	/**
	 * 获取所有的系统
	 * @return
	 */
	public List<CommonEntity> getAllSystem();
}
