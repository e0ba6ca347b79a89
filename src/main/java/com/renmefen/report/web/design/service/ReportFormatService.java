package com.renmefen.report.web.design.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.renmefen.report.web.design.mapper.ReportFormatMapper;
import com.renmefen.report.web.design.model.ReportFormat;

import tk.mybatis.mapper.entity.Example;

/**
 * Report layouts (rpt_report_format), one per report code, organ and begin/end date.
 */
@Service
public class ReportFormatService {

    @Resource
    private ReportFormatMapper reportFormatMapper;

    /** The layout of the report version code/beginDate/endDate (any organ), or null. */
    public ReportFormat findReportFormat(String code, String beginDate, String endDate) {
        // Organ not filtered: a layout of any organ, null included, can match.
        return first(code, null, false, beginDate, endDate);
    }

    /**
     * The layout of the report version for that organ; organ null, or no layout of that organ,
     * gives the version's layout of any organ. Null when the version has none.
     */
    public ReportFormat selectReportFormat(String code, String organCode, String beginDate, String endDate) {
        // Null organ goes straight to the any-organ lookup.
        ReportFormat format = organCode == null ? null : first(code, organCode, true, beginDate, endDate);
        return format != null ? format : findReportFormat(code, beginDate, endDate);
    }

    /** Stores the layout of the report version for that organ (replacing an existing one). */
    public void saveReportFormat(String code, String organCode, String beginDate, String endDate, String formatJson) {
        // Exact organ match (null as IS NULL), so saving never replaces another organ's layout.
        ReportFormat format = first(code, organCode, true, beginDate, endDate);
        if (format == null) {
            format = new ReportFormat();
            format.setReportCode(code);
            format.setOrganCode(organCode);
            format.setBeginDate(beginDate);
            format.setEndDate(endDate);
            format.setReportFormat(formatJson);
            reportFormatMapper.insertSelective(format);
        } else {
            format.setReportFormat(formatJson);
            // Writes every column of the found row; only the format differs.
            reportFormatMapper.updateByPrimaryKey(format);
        }
    }

    private ReportFormat first(String code, String organCode, boolean byOrgan, String beginDate, String endDate) {
        Example example = new Example(ReportFormat.class);
        Example.Criteria criteria = example.createCriteria();
        equal(criteria, "reportCode", code);
        equal(criteria, "beginDate", beginDate);
        equal(criteria, "endDate", endDate);
        if (byOrgan) {
            equal(criteria, "organCode", organCode);
        }
        // Ordered by id so several layouts of one version always yield the same one: the lowest
        // id.
        example.orderBy("id").asc();
        List<ReportFormat> formats = reportFormatMapper.selectByExample(example);
        return formats.isEmpty() ? null : formats.get(0);
    }

    /** property = value, or property IS NULL for a null value. */
    private static void equal(Example.Criteria criteria, String property, String value) {
        // A null date matches only rows whose column is null, not every value.
        if (value == null) {
            criteria.andIsNull(property);
        } else {
            criteria.andEqualTo(property, value);
        }
    }
}
