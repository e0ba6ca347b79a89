package com.renmefen.report.web.dsmanager.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.renmefen.report.web.dsmanager.mapper.DimensionMapper;
import com.renmefen.report.web.dsmanager.model.DimensionEntity;

/**
 * Items (dimension members) of the index sets (rpt_dimension).
 */
@Service
public class DimensionService {

    @Resource
    private DimensionMapper dimensionMapper;

    /**
     * The item of an index set. Callers pass (index set code, item code); when that finds nothing
     * the swapped order is tried as well. Null when neither matches.
     */
    public DimensionEntity getDimensionByCodeAndIndexsetCode(String indexsetCode, String itemCode) {
        // Callers pass the two codes in either order. The swapped lookup runs a second query only
        // when the first one misses.
        DimensionEntity found = find(indexsetCode, itemCode);
        if (found == null) {
            found = find(itemCode, indexsetCode);
        }
        return found;
    }

    private DimensionEntity find(String indexsetCode, String itemCode) {
        // Mapper.select matches only on non-null probe fields, so a null code would match on the
        // other code alone.
        if (indexsetCode == null || itemCode == null) {
            return null;
        }
        DimensionEntity probe = new DimensionEntity();
        probe.setIndexset_code(indexsetCode);
        probe.setItem_code(itemCode);
        List<DimensionEntity> list = dimensionMapper.select(probe);
        // Both key parts are set, so at most one row is expected. The first row is taken.
        return list.isEmpty() ? null : list.get(0);
    }
}
