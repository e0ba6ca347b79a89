package com.renmefen.report.web.util;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

import com.renmefen.report.web.report.model.RepDict;
import com.renmefen.report.web.report.service.RepDictService;

/**
 * Dictionary lists for pages (types such as frequency, reportType, agencyType).
 */
@Component
public class DictionaryUtil {

    /**
     * Injected by Spring, so this only works on the managed bean, not on an instance made with
     * new.
     */
    @Resource
    private RepDictService repDictService;

    /**
     * The rpt_dict entries of that type in display order; each has key, value, dictType, sort.
     */
    public List<RepDict> getDictionaryListByType(String type) {
        // Same rows and order as RepDictService; an unknown type gives an empty list, not null.
        return repDictService.getDictByType(type);
    }
}
