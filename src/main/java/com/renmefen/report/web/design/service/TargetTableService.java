package com.renmefen.report.web.design.service;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import com.ec.report.core.engine.TargetSupport;

/**
 * Tells the report engine where figures are stored: the table rpt_index_data in the application's
 * own database (the storage rule seeded in rpt_storage points at the same table).
 */
@Service
public class TargetTableService {

    /** The figure table: organ_id, report_id, report_date, item_id, currency, field_name, field_value. */
    public static final String INDEX_DATA_TABLE = "rpt_index_data";

    @Resource
    private DataSource dataSource;

    /**
     * The target the engine generates figures into.
     */
    public TargetSupport getTargetable() {
        // A new target on each call, over the same data source and table.
        return new TargetSupport(dataSource, INDEX_DATA_TABLE);
    }

    /**
     * The target holding the figures of an index set for a report date (period end, yyyyMMdd).
     * Every index set and date is stored in the same table.
     */
    public TargetSupport getTargetSupport(String indexCode, String dateWithStage) {
        if (StringUtils.isBlank(indexCode)) {
            throw new IllegalArgumentException("No index set given");
        }
        if (StringUtils.isBlank(dateWithStage)) {
            throw new IllegalArgumentException("No report date given for index set " + indexCode);
        }
        // Both values are only checked for being given; every set and date gets the same target.
        return getTargetable();
    }
}
