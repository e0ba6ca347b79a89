/*
 * MyBatis mapper for ReportConfigDetail that adds two custom selects to the generic CRUD methods.
 */
package com.renmefen.osrt.web.customization.mapper;

import com.renmefen.osrt.web.customization.model.ReportConfigDetail;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ReportConfigDetailMapper extends Mapper<ReportConfigDetail>{
	public List<ReportConfigDetail> selectConfigDetail(@Param("systemCode")String systemCode,@Param("reportCodes")List<String> reportCodes);
	
	public List<ReportConfigDetail> selectConfigDetailByParams(Map<String,Object> params);
}
