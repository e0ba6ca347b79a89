package com.renmefen.report.web.dsmanager.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.renmefen.report.web.dsmanager.mapper.MetricMapper;
import com.renmefen.report.web.dsmanager.model.MetricEntity;

/**
 * Targets (metrics) of the index sets (rpt_metric).
 */
@Service
public class MetricService {

    @Resource
    private MetricMapper metricMapper;

    /**
     * The target of an index set. Callers pass (index set code, target code); when that finds
     * nothing the swapped order is tried as well. Null when neither matches.
     */
    public MetricEntity getMetricByCodeAndIndexsetCode(String indexsetCode, String targetCode) {
        // The (index set, target) order is tried first, so a row matching that order wins over one
        // matching the swapped order.
        MetricEntity found = find(indexsetCode, targetCode);
        if (found == null) {
            found = find(targetCode, indexsetCode);
        }
        return found;
    }

    private MetricEntity find(String indexsetCode, String targetCode) {
        // A null code returns null here, and the swapped retry then returns null as well.
        if (indexsetCode == null || targetCode == null) {
            return null;
        }
        MetricEntity probe = new MetricEntity();
        probe.setIndexset_code(indexsetCode);
        probe.setTarget_code(targetCode);
        List<MetricEntity> list = metricMapper.select(probe);
        // Only the first row the mapper returns is used when several rows match.
        return list.isEmpty() ? null : list.get(0);
    }
}
