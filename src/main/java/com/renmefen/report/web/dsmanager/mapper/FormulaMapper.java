package com.renmefen.report.web.dsmanager.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import com.renmefen.report.web.dsmanager.model.FormulaEntity;

import tk.mybatis.mapper.common.Mapper;

/**
 * Mapper of rpt_formula; the queries with display names are in mapper/dsmanager/FormulaMapper.xml.
 */
public interface FormulaMapper extends Mapper<FormulaEntity> {

    /**
     * Formulas with index set and report names, filtered by the optional keys of params:
     * formulaType, formulaTypes (list), useType, reportCode, reportCodes (list), organCodes (list),
     * reportId, itemId, currency (with matchCurrency), fieldName, keyword, date (report valid on it).
     */
    List<FormulaEntity> queryFormulas(Map<String, Object> params);

    /** Parent organs of an organ (in every organ tree holding it); roots have none. */
    List<String> getParentOrgans(@Param("organCode") String organCode);

    /** Name of a report, null when unknown. */
    String getReportName(@Param("code") String code);
}
