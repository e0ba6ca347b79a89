package com.renmefen.report.web.report.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.renmefen.report.web.report.mapper.RepDictMapper;
import com.renmefen.report.web.report.model.RepDict;

import tk.mybatis.mapper.entity.Example;

/**
 * Reads the report platform's dictionary (rpt_dict).
 */
@Service
public class RepDictService {

    @Resource
    private RepDictMapper repDictMapper;

    /**
     * Entries of one dictionary type, ordered by sort then id (empty list when there are none).
     */
    public List<RepDict> getDictByType(String type) {
        Example example = new Example(RepDict.class);
        example.createCriteria().andEqualTo("dictType", type);
        // id as the second key keeps the order fixed when entries share a sort value.
        example.orderBy("sort").asc().orderBy("id").asc();
        return repDictMapper.selectByExample(example);
    }
}
