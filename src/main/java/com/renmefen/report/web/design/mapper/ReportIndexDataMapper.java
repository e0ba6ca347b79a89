package com.renmefen.report.web.design.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import com.renmefen.report.web.design.model.ReportIndexData;

/**
 * Reads figures from rpt_index_data (the engine writes them).
 */
public interface ReportIndexDataMapper {

    /**
     * All figures of an organ for a report date.
     */
    List<ReportIndexData> selectByOrganAndDate(@Param("organId") String organId, @Param("reportDate") String reportDate);
}
