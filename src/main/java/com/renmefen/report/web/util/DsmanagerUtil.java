package com.renmefen.report.web.util;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

import com.renmefen.report.web.dsmanager.mapper.DataSetMapper;
import com.renmefen.report.web.dsmanager.model.DataSetEntity;

import tk.mybatis.mapper.entity.Example;

/**
 * Lists of the data-source manager for the pages.
 */
@Component
public class DsmanagerUtil {

    /**
     * Injected by Spring; a DsmanagerUtil made with new has no mapper.
     */
    @Resource
    private DataSetMapper dataSetMapper;

    /** all index sets, ordered by code */
    public List<DataSetEntity> getDataSetList() {
        // No criteria, so every index set is returned, ascending by indexsetCode.
        Example example = new Example(DataSetEntity.class);
        example.orderBy("indexsetCode").asc();
        return dataSetMapper.selectByExample(example);
    }
}
