package com.renmefen.report.web.dsmanager.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.renmefen.report.web.dsmanager.mapper.StorageMappingMapper;
import com.renmefen.report.web.dsmanager.model.StorageMappingEntity;

/**
 * Column mappings of the storage rules (rpt_storage_mapping).
 */
@Service
public class StorageMappingService {

    @Resource
    private StorageMappingMapper storageMappingMapper;

    /**
     * The mapping rows of one logical column (ORGAN_ID, REPORT_ID, REPORT_DATE ...) of a rule;
     * getSrcCol() of a row is the physical column.
     */
    public List<StorageMappingEntity> getByMappingCol(String modelCode, String ruleId, String mappingCol) {
        // Only the fields set on the probe filter the select; fields left null add no condition.
        StorageMappingEntity probe = new StorageMappingEntity();
        probe.setModelCode(modelCode);
        probe.setRuleId(ruleId);
        probe.setMappingCol(mappingCol);
        // One logical column can have several mapping rows, so all of them are returned.
        return storageMappingMapper.select(probe);
    }
}
