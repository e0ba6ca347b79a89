/*
 * Runs check formulas against reported index values for each requested organ and report, and
 * collects the formulas that fail beyond their threshold. doCheck evaluates them through
 * doCheckReturnError and then, for a real check type, hands the failure list to reportStatus.
 * reportStatus upserts a per-type status row and a leveling row for every organ and report pair in
 * one batch session. doTotalCheck separately compares an organ's value with its child nodes using
 * formulas stored per report. exportExcel writes a failure list as an xlsx download.
 */
package com.renmefen.osrt.web.fillreporting.service;

import com.alibaba.fastjson.JSONArray;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.ExcelBean;
import com.renmefen.common.utils.ExportExcelUtil;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.checkcycle.model.TotalCheck;
import com.renmefen.osrt.web.checkcycle.service.TotalCheckService;
import com.renmefen.osrt.web.fillreporting.builder.CheckFormulaBuilderInHook;
import com.renmefen.osrt.web.fillreporting.builder.OperatioStatus;
import com.renmefen.osrt.web.fillreporting.mapper.ReportStatusMapper;
import com.renmefen.osrt.web.fillreporting.model.ReportStatus;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.model.DataSetEntity;
import com.renmefen.report.web.dsmanager.model.FormulaEntity;
import com.renmefen.report.web.dsmanager.service.DataSetService;
import com.renmefen.report.web.dsmanager.service.FormulaService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service("osrt/dataCheckService")
public class DataCheckService {

    @Resource
    private FormulaService formulaService;
    @Resource
    private ReportDataService reportDataService;
    @Resource
    private TotalCheckService totalCheckService;
    @Resource
    private ReportService reportService;
    @Resource
    private DataSetService dataSetService;
    @Resource
    private ReportStatusMapper reportStatusMapper;// 报表状态
    @Resource
    private TreeCacheService treeCacheService;

    /**
     * Optional injection, so the field stays null when no bean of this name exists; only
     * reportStatus uses it, to open its batch session.
     */
    @Autowired(required = false)
    @Qualifier("osrtSqlSessionTemplate")
    private SqlSessionTemplate sqlSessionTemplate;

    /**
     * 校验
     *
     * @param in
     * @param out
     * @throws ParseException
     */
    public void doCheck(Dto in, DtoImpl out) throws ParseException {
        String[] reportCodes = in.get("reportCodes");
        String[] organCodes = in.get("organCodes");
        String date = in.getString("date");
        String checkType = in.getString("checkType");
        String topOrgan = in.getString("topOrganCode");//顶层机构
        String treeId = in.getString("treeId");

        // Filled by doCheckReturnError and then read by reportStatus, so the two calls must run in
        // this order.
        List<CheckFormulaBuilderInHook> errorCheck = new ArrayList<>();
        // 获取所有校验公式
        List<FormulaEntity> formulas = formulaService.getFormulaByReportsAndCheckType(reportCodes, organCodes, checkType, date, topOrgan);

        doCheckReturnError(treeId, formulas, reportCodes, organCodes, topOrgan, date, errorCheck);

        // checkType 为 空或null 表示仅仅是一个校验公式检测，不进入后续步骤
        if (checkType != null && !checkType.equals("")) {
            reportStatus(organCodes, reportCodes, date, checkType, errorCheck);
        }

        // 返回校验结果
        out.put("errorCheck", errorCheck);
    }

    /**
     * 总分校验
     *
     * @param in
     * @param out
     */
    public void doTotalCheck(Dto in, DtoImpl out) throws ParseException {
        String[] reportCodes = in.get("reportCodes");
        String[] organCodes = in.get("organCodes");
        String date = in.getString("date");
        String treeId = in.getString("treeId");


        List<CommonEntity> errorResult = new ArrayList<>();

        //Map<报表编号,List<索引集id.索引号>>
        Map<String, List<String>> totalCheckFormula = new HashMap<>();
        // Reports without a TotalCheck row are skipped; for the others the stored JSON array of
        // "dataSetId.index" strings becomes the formula list.
        for (String repCode : reportCodes) {
            TotalCheck totalCheck = totalCheckService.selectByPrimaryKey(repCode);
            if (totalCheck != null) {
                List<String> formulas = JSONArray.parseArray(totalCheck.getFormulas(), String.class);
                totalCheckFormula.put(repCode, formulas);
            }
        }
        for (String repCode : totalCheckFormula.keySet()) {
            List<String> reportFormulas = totalCheckFormula.get(repCode);
            Report report = reportService.selectByPrimaryKey(repCode);
            // The period string is derived once per report from its frequency and the requested
            // date, and is used for every organ of that report.
            String reportDate = ReportDateUtil.getFreqDateFormat(report.getFrequency(), date);

            if (reportFormulas.size() > 0) {
                for (String formula : reportFormulas) {
                    for (String organId : organCodes) {
                        // A fresh list for each organ; checkTotalFormula receives it and the
                        // result stores it under "childrens".
                        List<CommonEntity> childrenNodes = new ArrayList<>();

                        // Evaluates the formula against this organ's own values for the period;
                        // the double result is what checkTotalFormula compares with the child
                        // nodes.
                        Hook<ReportValue, String> nowNodeHk = reportDataService.getIndexValues(organId, reportDate);
                        Double nowNodeValue = nowNodeHk.process(formula).getDoubleValue();
                        Boolean passed = totalCheckService.checkTotalFormula(treeId, organId, formula, reportDate, nowNodeValue, childrenNodes);
                        if (!passed) {
                            CommonEntity checkResult = new CommonEntity();
                            checkResult.put("reportCode", repCode);
                            checkResult.put("reportName", reportService.selectByPrimaryKey(repCode).getName());
                            checkResult.put("organCode", organId);
                            // getChildrens returns a map keyed by organ code, from which the
                            // organ's own name is read.
                            checkResult.put("organName", treeCacheService.getChildrens(treeId, organId, 1).get(organId));
                            checkResult.put("formula", formula);
                            // The data-set id is the text before the first dot, e.g. "A1.B2"
                            // yields "A1", and it is looked up for the index-set name.
                            checkResult.put("indexSetName", dataSetService.selectByPrimaryKey(formula.split("\\.")[0]).getIndexsetName());
                            checkResult.put("formulaValue", nowNodeValue);
                            checkResult.put("checkType", CheckFormulaBuilderInHook.TOTAL_CHECK);
                            checkResult.put("childrens", childrenNodes);
                            checkResult.put("date", date);
                            checkResult.put("indexSetName", dataSetService.selectByPrimaryKey(formula.split("\\.")[0]).getIndexsetName());
                            checkResult.put("checkTypeName", "总分校验");
                            errorResult.add(checkResult);
                        }
                    }


                }
            }
        }
        // The list is empty when every formula passes or no report has stored total-check
        // formulas.
        out.put("errorResult", errorResult);
    }

    /**
     * 下载校验错误excel
     *
     * @param in
     * @param out
     */
    public void exportExcel(Dto in, DtoImpl out) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, IntrospectionException, IOException {
        HttpServletResponse response = in.get("response");
        List<CheckFormulaBuilderInHook> checkResults = in.get("checkResults");

        // Each ExcelBean pairs a column title with a property of CheckFormulaBuilderInHook whose
        // value fills that column.
        List<ExcelBean> header = new ArrayList<ExcelBean>();
        header.add(new ExcelBean("报表名称", "reportName", 0));
        header.add(new ExcelBean("机构名称", "organName", 0));
        header.add(new ExcelBean("指标名称", "leftFormulaExplain", 0));
        header.add(new ExcelBean("公式类型", "checkTypeExplain", 0));
        header.add(new ExcelBean("校验公式", "fullFormula", 0));
        header.add(new ExcelBean("解释", "allFormulaExplain", 0));
        header.add(new ExcelBean("左值", "formulaValue", 0));
        header.add(new ExcelBean("右值", "rightValue", 0));
        header.add(new ExcelBean("差值", "interval", 0));
        header.add(new ExcelBean("阈值", "thresholdValue", 0));
        Map<Integer, List<ExcelBean>> headerMap = new HashMap<Integer, List<ExcelBean>>();
        headerMap.put(0, header);


        //生成excel  文件
        XSSFWorkbook wb = ExportExcelUtil.createExcelFile(CheckFormulaBuilderInHook.class, checkResults, headerMap, "校验结果");


        // The title is URL-encoded so the non-ASCII name survives the header; the ".xlsx" suffix
        // is appended after encoding.
        response.setHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode("校验结果", "UTF-8") + ".xlsx");

        // The workbook goes straight to the response stream; no content type is set here.
        wb.write(response.getOutputStream());
    }

    public void doCheckReturnError(String treeId, List<FormulaEntity> formulas, String[] reportCodes,
                                   String[] organCodes, String topOrgan, String date, List<CheckFormulaBuilderInHook> errorCheck) throws ParseException {
        // Every requested report gets a key, even one with no formula, because the list is created
        // before the report code is compared; formulas of reports not requested are dropped.
        Map<String, List<FormulaEntity>> formulaMap = new HashMap<>();
        for (FormulaEntity formulaEntity : formulas) {
            for (String reportCode : reportCodes) {
                List<FormulaEntity> repFormulas = formulaMap.get(reportCode);
                if (repFormulas == null) {
                    repFormulas = new ArrayList<>();
                    formulaMap.put(reportCode, repFormulas);
                }
                if (formulaEntity.getReportCode().equals(reportCode)) {
                    repFormulas.add(formulaEntity);
                }
            }
        }
        // For each organ and report, the organ's own formulas come first, then the top organ's
        // formulas that the organ does not override.
        for (String organ : organCodes) {
            for (String report : formulaMap.keySet()) {
                List<FormulaEntity> checkFormulas = new ArrayList<>();
                List<FormulaEntity> organRepFormula = new ArrayList<>();
                for (FormulaEntity repFormula : formulaMap.get(report)) {
                    if (repFormula.getOrgan_code().equals(organ)) {
                        organRepFormula.add(repFormula);
                    }
                }
                checkFormulas.addAll(organRepFormula);
                // When the organ is the top organ itself, only its own formulas are used.
                if (!organ.equals(topOrgan)) {
                    List<FormulaEntity> topOrganRepFormula = new ArrayList<>();
                    for (FormulaEntity repFormula : formulaMap.get(report)) {
                        if (repFormula.getOrgan_code().equals(topOrgan)) {
                            topOrganRepFormula.add(repFormula);
                        }
                    }
                    // With no formulas of its own, the organ inherits every top-organ formula of
                    // this report.
                    if (organRepFormula.size() == 0) {
                        checkFormulas.addAll(topOrganRepFormula);
                    } else {
                        // 顶层机构的公式未被本机构同位置公式覆盖时才加入
                        for (FormulaEntity topFormulaEntity : topOrganRepFormula) {
                            Boolean overridden = false;
                            for (FormulaEntity organFormulaEntity : organRepFormula) {
                                // A top formula is overridden when the organ has one on the same
                                // report_id, item_id and field_name; e.g. the organ has (R,5,F)
                                // and the top organ has (R,5,F) and (R,6,F), so only (R,6,F) is
                                // added.
                                if (organFormulaEntity.getReport_id().equals(topFormulaEntity.getReport_id()) &&
                                        organFormulaEntity.getItem_id().equals(topFormulaEntity.getItem_id()) &&
                                        organFormulaEntity.getField_name().equals(topFormulaEntity.getField_name())) {
                                    overridden = true;
                                    break;
                                }
                            }
                            if (!overridden) {
                                checkFormulas.add(topFormulaEntity);
                            }
                        }
                    }
                }
                for (FormulaEntity check : checkFormulas) {
                    Integer frequency = reportService.selectByPrimaryKey(report).getFrequency();
                    String dateWithStage = ReportDateUtil.getFreqDateFormat(frequency, date);

                    // The organ is set to the organ being checked, not the formula's owner, so
                    // inherited top-organ formulas are evaluated against this organ's data.
                    CheckFormulaBuilderInHook checkFormulaBuilderInHook = new CheckFormulaBuilderInHook(check);
                    checkFormulaBuilderInHook.setOrganCode(organ);
                    checkFormulaBuilderInHook.setOrganName(treeCacheService.getChildrens(treeId, organ, 1).get(organ));
                    // The hook resolves index references against this organ's values for the
                    // period derived from the report frequency.
                    Hook<ReportValue, String> hook = reportDataService.getIndexValues(checkFormulaBuilderInHook.getOrganCode(), dateWithStage);
                    //1.先校验是否为真
                    ReportValue rv = hook.process(checkFormulaBuilderInHook.getFormulaInfo());
                    if (rv.getBooleanValue()) {
                        continue;
                    }


                    //2.为假则校验误差放大公式返回结果,
                    checkFormulaBuilderInHook.setInterval(Math.abs(hook.process(checkFormulaBuilderInHook.getIntervalFormula()).getDoubleValue()));
                    //3.获取阈值，和具体值
                    if (checkFormulaBuilderInHook.checkIntervalIsInThresholdValue()) {
                        // A false formula whose difference is within the threshold is tolerated:
                        // it is not added to errorCheck and so counts as adopted in reportStatus.
                        checkFormulaBuilderInHook.setCheckResult(true);
                    } else {
                        checkFormulaBuilderInHook.setCheckResult(false);
                        checkFormulaBuilderInHook.setFormulaValue(hook.process(checkFormulaBuilderInHook.getFormula()).getDoubleValue());
                        // The regex removes every "{word}" token together with the one character
                        // after it, e.g. "{a}.B2+{b}.C3" becomes "B2+C3", before the right side is
                        // evaluated.
                        checkFormulaBuilderInHook.setRightValue(hook.process(checkFormulaBuilderInHook.getRightFormula().replaceAll("\\{\\w+\\}.","")).getDoubleValue());
                        checkFormulaBuilderInHook.setLeftFormulaExplain(formulaService.formulaExplain(checkFormulaBuilderInHook.getFormula()));
                        checkFormulaBuilderInHook.setAllFormulaExplain(formulaService.formulaExplain(checkFormulaBuilderInHook.getFullFormula()));
                        // Only failures beyond the threshold reach the caller's list, with left
                        // and right values and explanations filled in for display and export.
                        errorCheck.add(checkFormulaBuilderInHook);
                    }


                }

            }
        }
    }

    public void reportStatus(String[] organs, String[] reports, String date, String checkType, List<CheckFormulaBuilderInHook> errorCheck) throws ParseException {
        String type = "";
        String adopt = "";
        String noAdopt = "";
        // Maps the check type to its operation type and its adopt and no-adopt codes; any other
        // value leaves type empty and is rejected below.
        switch (checkType) {
            case CheckFormulaBuilderInHook.INNER_CHECK:
                type = OperatioStatus.INNER_CHECK;
                adopt = OperatioStatus.INNERCHECK_ADOPT;
                noAdopt = OperatioStatus.INNERCHECK_NOADOPT;
                break;
            case CheckFormulaBuilderInHook.JOIN_CHECK:
                type = OperatioStatus.JOIN_CHECK;
                adopt = OperatioStatus.JOINCHECK_ADOPT;
                noAdopt = OperatioStatus.JOINCHECK_NOADOPT;
                break;
            case CheckFormulaBuilderInHook.SENSITIVE_CHECK:
                type = OperatioStatus.SENSITIVE_CHECK;
                adopt = OperatioStatus.SENSITIVE_ADOPT;
                noAdopt = OperatioStatus.SENSITIVE_NOADOPT;
                break;
        }
        if (type.equals("")) {
            throw new RuntimeException("错误的校验类型");
        }

        // 使用批量插入
        SqlSession session = sqlSessionTemplate.getSqlSessionFactory().openSession(ExecutorType.BATCH, false);
        try {
        ReportStatusMapper reportStatusMapperBatch = session.getMapper(ReportStatusMapper.class);


        for (String organ : organs) {
            for (String report : reports) {
                //更新该校验类型的状态表
                //1. 检查该报表是否有该机构的该错误校验公式
                Boolean adopted = isAdopt(report, organ, errorCheck);

                String statusCode = adopt;
                if (!adopted) {
                    statusCode = noAdopt;
                }

                Example example = new Example(ReportStatus.class);
                Example.Criteria criteria = example.createCriteria();
                criteria.andEqualTo("organCode", organ);
                criteria.andEqualTo("reportCode", report);

                Integer frequency = reportService.selectByPrimaryKey(report).getFrequency();
                String reportDate = ReportDateUtil.getFreqDateFormat(frequency, date);

                criteria.andEqualTo("reportDate", reportDate);
                criteria.andEqualTo("operatioType", type);
                // This existence check uses the injected mapper, not the batch session, and
                // decides between update and insert.
                List<ReportStatus> statusData = reportStatusMapper.selectByExample(example);
                if (statusData.size() > 0) {
                    // The selective update sets only the non-null fields of the new ReportStatus
                    // on every row matching the example.
                    reportStatusMapperBatch.updateByExampleSelective(new ReportStatus(organ, report, reportDate,type, statusCode), example);
                } else {
                    reportStatusMapperBatch.insertSelective(new ReportStatus(organ, report, reportDate, type,statusCode));
                }

                //获取自查和系统校验的情况
                String levelingStatus = "";
                if (adopted) {
                    // clear drops the previous criteria so the reused Example filters only by the
                    // criteria created next.
                    example.clear();
                    Example.Criteria criteriaByAdopt = example.createCriteria();
                    criteriaByAdopt.andEqualTo("organCode", organ);
                    criteriaByAdopt.andEqualTo("reportCode", report);
                    criteriaByAdopt.andEqualTo("reportDate", reportDate);
                    criteriaByAdopt.andIn("operatioType", Arrays.asList(OperatioStatus.INNER_CHECK, OperatioStatus.JOIN_CHECK, OperatioStatus.SENSITIVE_CHECK));
                    criteriaByAdopt.andIn("status", Arrays.asList(OperatioStatus.INNERCHECK_ADOPT, OperatioStatus.JOINCHECK_ADOPT, OperatioStatus.SENSITIVE_ADOPT));
                    // This select runs on the batch session, so the MyBatis batch executor flushes
                    // the queued writes first and the status just written for this check type is
                    // counted.
                    List<ReportStatus> passedChecks = reportStatusMapperBatch.selectByExample(example);
                    // Leveling is adopted only when three adopt rows exist for the pair and
                    // period; e.g. inner and join adopted but sensitive never run gives two rows
                    // and LEVELING_NOADOPT.
                    if (passedChecks.size() == 3) {
                        levelingStatus = OperatioStatus.LEVELING_ADOPT;
                    } else {
                        levelingStatus = OperatioStatus.LEVELING_NOADOPT;
                    }
                } else {
                    levelingStatus = OperatioStatus.LEVELING_NOADOPT;
                }

                //更新汇平状态
                example.clear();
                example.createCriteria()
                        .andEqualTo("organCode", organ)
                        .andEqualTo("reportCode", report)
                        .andEqualTo("reportDate", reportDate)
                        .andEqualTo("operatioType", OperatioStatus.LEVELING);
                List<ReportStatus> levelingRows = reportStatusMapperBatch.selectByExample(example);
                if (levelingRows.size() > 0) {
                    reportStatusMapperBatch.updateByExampleSelective(new ReportStatus(organ, report, reportDate,OperatioStatus.LEVELING, levelingStatus), example);
                } else {
                    reportStatusMapperBatch.insertSelective(new ReportStatus(organ, report, reportDate, OperatioStatus.LEVELING, levelingStatus));
                }

            }
        }
        // One commit covers every organ and report pair, so either all queued writes of this call
        // are committed or none are.
        session.commit();
        } finally {
            session.close();
        }

    }

    /**
     * Linear scan of the failure list: the first entry matching both report and organ returns
     * false, and an empty list returns true.
     */
    public Boolean isAdopt(String reportCode, String organCode, List<CheckFormulaBuilderInHook> errorCheck) {
        for (CheckFormulaBuilderInHook checkFormula : errorCheck) {
            if (checkFormula.getReportCode().equals(reportCode) && checkFormula.getOrganCode().equals(organCode)) {
                return false;
            }
        }
        return true;
    }
}
