package com.renmefen.report.web.dsmanager.mapper;

import java.util.List;
import java.util.Map;

import com.renmefen.report.web.dsmanager.model.MetricEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Mapper of the targets (metrics) of index sets; getMetricList is in mapper/dsmanager/MetricMapper.xml.
 */
public interface MetricMapper extends Mapper<MetricEntity> {

    /**
     * Targets of one index set (key indexset_code), ordered by code; all targets when the key is empty.
     */
    List<MetricEntity> getMetricList(Map<String, Object> params);
}
