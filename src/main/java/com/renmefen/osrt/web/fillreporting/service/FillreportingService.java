/*
 * Serves the fill-reporting screens: exporting a report to a spreadsheet, loading uploaded cell
 * values into a report, running formula, total and cycle checks, evaluating a formula at earlier
 * dates, exporting check results, and building status lamps. Export and import share one pipeline:
 * load the Report, find the ReportFormat for its begin and end dates, add organ and date query
 * parameters through organAndDateArea, then fetch the populated body from ReportDataService with
 * the frequency-formatted date. ReportStatus rows are written by the leveling step of
 * checkReportFormula and read by getReportStatus.
 */
package com.renmefen.osrt.web.fillreporting.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.json.ReportQuery;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.DateUtils;
import com.renmefen.common.utils.ExcelBean;
import com.renmefen.common.utils.ExportExcelUtil;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.checkcycle.service.QueryCheckCycleService;
import com.renmefen.osrt.web.checkcycle.service.TotalCheckService;
import com.renmefen.osrt.web.fillreporting.builder.CheckFormulaBuilderInHook;
import com.renmefen.osrt.web.fillreporting.builder.OperatioStatus;
import com.renmefen.osrt.web.fillreporting.mapper.ReportStatusMapper;
import com.renmefen.osrt.web.fillreporting.model.ReportStatus;
import com.renmefen.osrt.web.process.model.ApplicationAuthority;
import com.renmefen.osrt.web.process.service.ApplicationAuthorityService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportDataLog;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataLogService;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.service.DataSetService;
import com.renmefen.report.web.dsmanager.service.FormulaService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.report.model.poi.ExcelBuilderPoi;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;
import com.renmefen.workflow.model.WorkFlowHistoricTask;
import com.renmefen.workflow.service.WorkFlowService;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.history.HistoricProcessInstance;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 * 报表填报服务
 * 包括报表导出、导入、公式校验、公式相关取值、导出校验结果、报表状态查询
 *
 */
@Service("osrt/fillreportingService")
public class FillreportingService {

    @Resource
    private ReportService reportService;
    @Resource
    private ReportFormatService reportFormatService;
    @Resource
    private ReportDataService reportDataService;
    @Resource
    private FormulaService formulaService;
    @Resource
    private TotalCheckService totalCheckService;
    @Resource
    private DataSetService dataSetService;
    @Resource
    private DataCheckService dataCheckService;
    @Autowired
    private QueryCheckCycleService queryCheckCycleService;
    @Resource
    private TreeCacheService treeCacheService;
    /**
     * Holds status rows keyed by organ code, report code, formatted report date and operation
     * type; checkReportFormula writes the leveling row and getReportStatus reads all of them.
     */
    @Resource
    private ReportStatusMapper reportStatusMapper;
    @Resource
    private ReportDataLogService reportDataLogService;
    @Resource
    private ApplicationAuthorityService applicationAuthorityService;
    @Resource
    private WorkFlowService workFlowService;

    /**
     * Streams the report for one organ and date to the HTTP response as a spreadsheet built by
     * ExcelBuilderPoi.
     */
    public void fillReportingExport(Dto in, DtoImpl out) throws IOException, ParseException {
        String reportCode = in.getString("reportCode");
        String organId = in.getString("organId");
        String reportDate = in.getString("reportDate");
        HttpServletResponse response = in.get("response");

        Report report = reportService.selectByPrimaryKey(reportCode);
        // The template is chosen by the report's own begin and end dates, and the same triple
        // identifies it again in reportFormatId below.
        ReportFormat format = reportFormatService.findReportFormat(reportCode, report.getBeginDate(), report.getEndDate());
        ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());

        List<ReportQuery> querys = new ArrayList<>();
        organAndDateArea(querys, reportEntry);

        Map<String, Object> params = new HashMap<>();
        params.put("organId", organId);
        // The raw request date goes through getFreqDateFormat with the report's frequency, and
        // only the formatted value reaches the data query.
        params.put("reportDate", ReportDateUtil.getFreqDateFormat(report.getFrequency(), reportDate));

        // The entry is serialized again after organAndDateArea has added its parameters named
        // organId and reportDate, matching the keys in params; the populated entry comes back
        // under the _report_body key.
        Map<String, Object> resultMap = reportDataService.getReportBody(ReportEntryBuilder.serialize(reportEntry), params);
        ReportEntry entity = (ReportEntry) resultMap.get("_report_body");

        ReportEntrySystemParamsHelper.setSystemParams(entity);
        // reportFormatId is the slash-joined triple, so report R with begin date B and end date E
        // gives "R/B/E".
        ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", reportCode + "/" + report.getBeginDate() + "/" + report.getEndDate());
        ExcelBuilderPoi excelBuilder = new ExcelBuilderPoi();
        excelBuilder.build(entity);
        // The header is set before anything is written to the output stream, because a servlet
        // response cannot change headers once it is committed; the name is URL-encoded as UTF-8 so
        // non-ASCII report names survive in the header.
        response.setHeader("Content-disposition",
                "attachment; filename=" + URLEncoder.encode(report.getName(), "UTF-8") + ".xls");
        excelBuilder.write(response.getOutputStream());
    }

    /**
     * Overlays an uploaded grid of strings onto the computed report body and puts the result, with
     * the query SQL, into out under entry.
     */
    public void importExcel(Dto in, DtoImpl out) throws ParseException {
        String repCode = in.getString("repCode");
        String organCode = in.getString("organCode");
        String date = in.getString("date");
        List<List<String>> fileData = in.get("fileData");
        Report report = reportService.selectByPrimaryKey(repCode);
        Gson gson = new GsonBuilder().create();

        ReportFormat format = reportFormatService.findReportFormat(repCode, report.getBeginDate(), report.getEndDate());
        // A report with no template for its date range stops the import with a RuntimeException
        // naming the code and both dates.
        if (null == format) {
            throw new RuntimeException("该维度[repCode:" + repCode + ",beginDate:" + report.getBeginDate() + ",endDate" + report.getEndDate() + "]的指标集对应的模板不存在!");
        }

        ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());
        List<ReportQuery> querys = new ArrayList<>();
        organAndDateArea(querys, reportEntry);

        Integer frequency = report.getFrequency();
        Map<String, Object> params = new HashMap<>();
        params.put("organId", organCode);
        params.put("reportDate", ReportDateUtil.getFreqDateFormat(frequency, date));

        Map<String, Object> resultMap = reportDataService.getReportBody(ReportEntryBuilder.serialize(reportEntry), params);
        ReportEntry entity = (ReportEntry) resultMap.get("_report_body");

        ReportEntrySystemParamsHelper.setSystemParams(entity);
        ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", repCode + "/" + report.getBeginDate() + "/" + report.getEndDate());

        // fileData is read by the same row and column positions as this cell grid, so it needs a
        // value at every position where a persisted cell sits.
        List<List<CellDataMetaable>> dataRow = entity.getDataMeta().getCellDataMetas();

        for (int i = 0; i < dataRow.size(); i++) {
            List<CellDataMetaable> cells = dataRow.get(i);
            for (int j = 0; j < cells.size(); j++) {
                // Only cells with a non-empty persistFormat take the uploaded value, and the
                // others keep what getReportBody computed; if row 2, column 3 has a persistFormat
                // it receives fileData[2][3], while a neighbouring cell without one is left alone.
                if (cells.get(j).getPersistFormat() != null && !cells.get(j).getPersistFormat().equals("")) {
                    cells.get(j).setData(fileData.get(i).get(j));
                }
            }
        }

        // The JSON text is assembled as a string: the serialized entity becomes reportBody, the
        // _query_sql value rendered by Gson becomes reportSql, and fastjson then parses the
        // combined text.
        out.put("entry", JSONObject.parseObject("{reportBody:" + ReportEntryBuilder.serialize(entity) + "," +
                "reportSql:" + gson.toJson(resultMap.get("_query_sql")) + "}"));

    }

    /**
     * Runs data checks, total checks and cycle checks for one or more reports and organs, records
     * leveling as passed when the data checks find no failures, and returns per-type counts plus
     * the merged failure list under result.
     */
    public void checkReportFormula(Dto in, DtoImpl out) throws Exception {
        String reportCode = in.getString("reportCode");
        String organId = in.getString("organId");
        String reportDate = in.getString("reportDate");
        String treeId = in.getString("treeId");

        Map<String, Object> result = new HashMap<>(); //准备返回给前台的数据
        List<Object> checkResultList = new ArrayList<>();
        result.put("inner", 0); //不平试算平衡公式个数
        result.put("join", 0); //不平钩稽关系公式个数
        //校验结果集是一个[]的数组,中间都是{}
        result.put("sensitive", 0); //不平敏感性校验公式个数
        result.put("totalCheck", 0); //不平汇总公式个数

        result.put("checkResultList", checkResultList);
        //数据校验
        DtoImpl dataCheckIn = new DtoImpl();
        // reportCode and organId may be comma-separated lists; the status update below levels each
        // organ and report of them.
        dataCheckIn.put("reportCodes", reportCode.split(","));
        dataCheckIn.put("organCodes", organId.split(","));
        dataCheckIn.put("date", reportDate);
        // The root of the organ tree named by treeId goes to the check services as topOrganCode.
        dataCheckIn.put("topOrganCode", treeCacheService.getRootId(treeId));
        DtoImpl dataCheckOut = new DtoImpl();
        dataCheckService.doCheck(dataCheckIn, dataCheckOut);
        // errorCheck holds the formula checks that failed; only an empty list triggers the
        // leveling update below.
        List<CheckFormulaBuilderInHook> errorCheck = (List<CheckFormulaBuilderInHook>) dataCheckOut.get("errorCheck");


        // 如果校验没有错误，则更新平的状态
        if (errorCheck.size() == 0) {
            // Every organ is paired with every report, so organId "O1,O2" with reportCode "R1"
            // gives two pairs, each with its date formatted by that report's own frequency.
            for (String organ : organId.split(",")) {
                for (String report : reportCode.split(",")) {
                    Integer frequency = reportService.selectByPrimaryKey(report).getFrequency();
                    String date = ReportDateUtil.getFreqDateFormat(frequency, reportDate);
                    Example example = new Example(ReportStatus.class);
                    example.createCriteria().andEqualTo("organCode", organ)
                            .andEqualTo("reportCode", report)
                            .andEqualTo("reportDate", date)
                            .andEqualTo("operatioType", OperatioStatus.LEVELING);

                    // A matching LEVELING row is updated to LEVELING_ADOPT, otherwise a new one is
                    // inserted, so running the check again updates the existing row instead of
                    // adding another.
                    List<ReportStatus> leveling = reportStatusMapper.selectByExample(example);
                    if (leveling.size() > 0) {
                        reportStatusMapper.updateByExampleSelective(new ReportStatus(organ, report, date,
                                OperatioStatus.LEVELING, OperatioStatus.LEVELING_ADOPT), example);
                    } else {
                        reportStatusMapper.insertSelective(new ReportStatus(organ, report, date,
                                OperatioStatus.LEVELING, OperatioStatus.LEVELING_ADOPT));
                    }
                }
            }
        }

        for (CheckFormulaBuilderInHook checkFormulaBuilderInHook : errorCheck) {
            String checkType = checkFormulaBuilderInHook.getCheckType();
            // Each checkType must be one of the keys seeded above, because the current count is
            // read back through toString before adding one; a failure of type sensitive moves that
            // count from 0 to 1.
            result.put(checkType, Integer.valueOf(result.get(checkType).toString()) + 1);
        }
        checkResultList.addAll(errorCheck);

        //汇总校验
        DtoImpl totalDataCheckOut = new DtoImpl();
        // The total check reuses dataCheckIn, so it sees the same split codes, date and top organ;
        // its failure count replaces the seeded totalCheck value.
        dataCheckService.doTotalCheck(dataCheckIn, totalDataCheckOut);
        List<CommonEntity> totalCheckError = (List<CommonEntity>) totalDataCheckOut.get("errorResult");
        result.put("totalCheck", totalCheckError.size());
        checkResultList.addAll(totalCheckError);

        //周期校验
        DtoImpl checkCycleIn = new DtoImpl();
        DtoImpl checkCycleOut = new DtoImpl();
        checkCycleIn.put("reportCode", reportCode);
        checkCycleIn.put("organId", organId);
        checkCycleIn.put("reportDate", reportDate);
        // The cycle check receives the original comma-joined strings rather than split arrays, and
        // its result is kept apart under checkCycleResult instead of joining checkResultList.
        queryCheckCycleService.getOneCheckResult(checkCycleIn, checkCycleOut);
        result.put("checkCycleResult", checkCycleOut.get("checkResult"));

        System.err.println(JSON.toJSONString(result));
        out.put("result", result);
    }

    /**
     * Evaluates one formula for an organ at three dates derived from the request date and the
     * report's frequency, returning the three doubles in a map under result.
     */
    public void getFormulaRelatedValues(Dto in, DtoImpl out) throws ParseException {
        String formula = in.getString("formula");
        String reportCode = in.getString("reportCode");
        String organ = in.getString("organ");
        String date = in.getString("date");
        Report report = reportService.selectByPrimaryKey(reportCode);

        //求上期的值
        String prevDate = ReportDateUtil.addReportDate(-1, date, report.getFrequency());
        // Each date loads its own Hook over the organ's index values, and process(formula)
        // evaluates the formula against them; the next two dates repeat this pattern.
        Hook<ReportValue, String> prevHk = reportDataService.getIndexValues(organ, prevDate);
        Double prevValue = prevHk.process(formula).getDoubleValue();

        // The remaining two dates also come from ReportDateUtil with the same frequency, and each
        // result key is named after the date its value was computed for.
        String yearFirstDate = ReportDateUtil.getYearFirstFreqDate(report.getFrequency(), date);
        Hook<ReportValue, String> yearFirstHk = reportDataService.getIndexValues(organ, yearFirstDate);
        Double yearFirstValue = yearFirstHk.process(formula).getDoubleValue();

        String prevYearWithStageDate = ReportDateUtil.getPrevYearDateWithStage(report.getFrequency(), date);
        Hook<ReportValue, String> yearWithStageHk = reportDataService.getIndexValues(organ, prevYearWithStageDate);
        Double prevYearWithStageValue = yearWithStageHk.process(formula).getDoubleValue();

        Map<String, Double> result = new HashMap<>();
        result.put("prevValue", prevValue);
        result.put("yearFirstValue", yearFirstValue);
        result.put("prevYearWithStageValue", prevYearWithStageValue);

        out.put("result", result);
    }

    // 导出校验公式结果
    public void exportCheckResult(Dto in, DtoImpl out) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, ClassNotFoundException,
            IntrospectionException, IOException {
        // Takes check results as a JSONArray, drops the total-check entries, and writes the rest
        // to an .xlsx attachment with one row per check.
        String reportCode = in.getString("reportCode");
        String organId = in.getString("organ");
        String date = in.getString("date");
        HttpServletResponse response = in.get("response");
        JSONArray checkResults = in.get("checkResults");
        String treeId = in.getString("treeId");


        // Entries are removed through the iterator, since removing from the array inside a
        // for-each loop would throw ConcurrentModificationException; afterwards only
        // non-total-check entries remain to be re-read as CheckFormulaBuilderInHook objects.
        Iterator<Object> iterator = checkResults.iterator();
        while (iterator.hasNext()) {
            JSONObject checkResult = (JSONObject) iterator.next();
            // Every entry must carry a checkType string, because equals is called on it directly.
            if (checkResult.getString("checkType").equals(CheckFormulaBuilderInHook.TOTAL_CHECK)) {
                iterator.remove();
            }
        }
        List<CheckFormulaBuilderInHook> innerOrJoinOrSensitiveCheck = JSONArray.parseArray(checkResults.toJSONString(), CheckFormulaBuilderInHook.class);
        String reportName = reportService.selectByPrimaryKey(reportCode).getName();
        // getChildrens returns a map keyed by organ id, and the display name of organId itself is
        // taken from it.
        String organName = treeCacheService.getChildrens(treeId, organId, 1).get(organId);
        // One string names both the sheet and the file, in the form reportName(organName)-date.
        String sheetAndExcelName = reportName + "(" + organName + ")-" + date;
        List<ExcelBean> header = new ArrayList<>();
        // Each ExcelBean pairs a column title with a property name of CheckFormulaBuilderInHook,
        // and the columns follow the order of this list.
        header.add(new ExcelBean("指标名称", "leftFormulaExplain", 0));
        header.add(new ExcelBean("公式类型", "checkTypeExplain", 0));
        header.add(new ExcelBean("校验公式", "fullFormula", 0));
        header.add(new ExcelBean("解释", "allFormulaExplain", 0));
        header.add(new ExcelBean("左值", "formulaValue", 0));
        header.add(new ExcelBean("右值", "rightValue", 0));
        header.add(new ExcelBean("差值", "interval", 0));
        header.add(new ExcelBean("阈值", "thresholdValue", 0));

        Map<Integer, List<ExcelBean>> headerMap = new HashMap<>();
        headerMap.put(0, header);

        XSSFWorkbook wb = ExportExcelUtil.createExcelFile(CheckFormulaBuilderInHook.class, innerOrJoinOrSensitiveCheck, headerMap, sheetAndExcelName);
        response.setHeader("Content-disposition", "attachment; filename=" + URLEncoder.encode(sheetAndExcelName, "UTF-8") + ".xlsx");
        wb.write(response.getOutputStream());
    }

    //查询机构，报表。日期的状态
    public void getReportStatus(DtoImpl in, DtoImpl out) throws ParseException {
        // Builds seven lamps, each a name and a color, in the order 生, 汇, 补, 平, 提, 科, 主; red marks
        // a reached state and gray the rest.
        String repCode = in.getString("reportCode");
        String organ = in.getString("organCode");
        String date = in.getString("reportDate");
        Report report = reportService.selectByPrimaryKey(repCode);
        // Every lookup below, including the workflow business key, uses this formatted date rather
        // than the raw one.
        String reportDate = ReportDateUtil.getFreqDateFormat(report.getFrequency(), date);
        List<CommonEntity> reportStatus = new ArrayList<>(); //用来放 生汇平补 及工作流 的状态

        Example statusExample = new Example(ReportStatus.class);
        Example.Criteria criteria = statusExample.createCriteria();
        criteria.andEqualTo("organCode", organ);
        criteria.andEqualTo("reportCode", repCode);
        criteria.andEqualTo("reportDate", reportDate);
        // All status rows for this organ, report and date are loaded once and then scanned for
        // each lamp type.
        List<ReportStatus> allStatus = reportStatusMapper.selectByExample(statusExample);

        //生、汇、平按状态表判断，补按数据修改日志判断
        String[] types = new String[]{OperatioStatus.MAKE, OperatioStatus.POOL, "fill", OperatioStatus.LEVELING};
        // For 生, 汇 and 平 the lamp turns red only when some row has that operation type and its
        // matching adopt status; a row of the right type with any other status leaves it gray.
        for (String type : types) {
            boolean flag = false;
            String name = "";
            String value = "";
            String color = "gray";
            switch (type) {
                case OperatioStatus.MAKE:
                    name = "生";
                    value = OperatioStatus.MAKE_ADOPT;
                    break;
                case OperatioStatus.POOL:
                    name = "汇";
                    value = OperatioStatus.POOL_ADOPT;
                    break;
                // This case builds and adds its own lamp, red when the data log holds any row for
                // the organ, report and date, and its continue moves the enclosing for loop to the
                // next type, so the status scan below is skipped.
                case "fill":
                    name = "补";
                    Example datalogExample = new Example(ReportDataLog.class);
                    Example.Criteria datalogCriteria = datalogExample.createCriteria();
                    datalogCriteria.andEqualTo("organId", organ);
                    datalogCriteria.andEqualTo("reportCode", repCode);
                    datalogCriteria.andEqualTo("dataDate", reportDate);
                    List<ReportDataLog> datalog = reportDataLogService.selectByExample(datalogExample);
                    CommonEntity fillStatus = new CommonEntity();
                    if (datalog != null && datalog.size() != 0) {
                        color = "red";
                    }
                    fillStatus.put("name", name);
                    fillStatus.put("color", color);
                    reportStatus.add(fillStatus);
                    continue;
                case OperatioStatus.LEVELING:
                    name = "平";
                    value = OperatioStatus.LEVELING_ADOPT;
                    break;
            }
            for (ReportStatus status : allStatus) {
                if (type.equals(status.getOperatioType())) {
                    if (value.equals(status.getStatus())) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                color = "red";
            }
            CommonEntity lamp = new CommonEntity();
            lamp.put("name", name);
            lamp.put("color", color);
            reportStatus.add(lamp);
        }

        //工作流状态：提、科、主。先查解锁状态，解锁晚于流程开始则不按工作流显示，否则按流程最新历史任务名称确定颜色
        String[] flowStatus = new String[]{"提", "科", "主"};
        String[] flowStatusColor = new String[]{"gray", "gray", "gray"};

        DtoImpl unLockOut = new DtoImpl();
        // Replaces the caller's reportDate in in with the formatted date before in is passed to
        // queryUnlockState.
        in.put("reportDate", reportDate);
        applicationAuthorityService.queryUnlockState(in, unLockOut);
        ApplicationAuthority applicationAuthority = (ApplicationAuthority) unLockOut.get("unlockState");
        String unLockDate = null;
        // With no record, or a state other than "1", unLockDate stays null and the workflow lamps
        // follow the process alone.
        if (applicationAuthority != null && applicationAuthority.getState().equals("1")) {
            //已解锁则记录解锁时间
            unLockDate = applicationAuthority.getOperatorDate();
        }

        // The workflow business key is organ-reportCode-date, using the frequency-formatted date.
        String reportOrganDate = organ + "-" + repCode + "-" + reportDate;
        // Only the first process instance in the returned list is considered.
        List<HistoricProcessInstance> historyReportList = workFlowService.getProcessInstanceList(reportOrganDate);
        //取第一个流程实例
        if (historyReportList != null && historyReportList.size() > 0) {
            HistoricProcessInstance processInstance = historyReportList.get(0);
            //默认按工作流显示
            Boolean flag = true;
            if (unLockDate != null) {
                // operatorDate must match the pattern yyyy/MM/dd HH:mm:ss for this parse; an
                // unlock later than the process start leaves all three workflow lamps gray.
                Date unLockTime = DateUtils.parseDate(unLockDate, "yyyy/MM/dd HH:mm:ss");
                if (unLockTime.getTime() > processInstance.getStartTime().getTime()) {
                    //解锁时间晚于流程开始时间，不按工作流显示
                    flag = false;
                }
            }
            if (flag) {
                //查该流程实例的历史任务
                Map<String, String> map = new HashMap<>();
                map.put("processInstanceId", processInstance.getId());
                List<WorkFlowHistoricTask> historyTaskList = workFlowService.historyTaskNativeList(map);
                if (historyTaskList != null && historyTaskList.size() > 0) {
                    // Only the first historic task is read, and its name lights lamps
                    // cumulatively: 提交 lights 提, 科处审核 adds 科, 主任签报 lights all three, and any other
                    // name leaves all gray.
                    String taskName = historyTaskList.get(0).getName();//直接获取任务名称
                    switch (taskName) {
                        case "提交":
                            flowStatusColor = new String[]{"red", "gray", "gray"};
                            break;
                        case "科处审核":
                            flowStatusColor = new String[]{"red", "red", "gray"};
                            break;
                        case "主任签报":
                            flowStatusColor = new String[]{"red", "red", "red"};
                            break;
                    }
                }
            }
        }


        // The three workflow lamps come after the four status lamps, in the order of flowStatus.
        for (int i = 0; i < flowStatus.length; i++) {
            CommonEntity lamp = new CommonEntity();
            lamp.put("name", flowStatus[i]);
            lamp.put("color", flowStatusColor[i]);
            reportStatus.add(lamp);
        }

        out.put("reportStatus", reportStatus);
    }

    /**
     * 机构和日期区域
     */
    public static void organAndDateArea(List<ReportQuery> querys, ReportEntry reportEntry) {
        // Builds two required single-value query parameters, a tree organ picker named organId and
        // an input named reportDate, and installs them as the entry's query list; export and
        // import call this before serializing the entry.
        ReportQuery organ = new ReportQuery();
        organ.setLable("机构");
        organ.setType("tree");
        organ.setName("organId");
        organ.setRequired(true);
        organ.setLogicaloperation("1");
        organ.setLogicopervisible(false);
        organ.setMultiple(false);
        organ.setOrder(1);
        organ.setParamset(new ArrayList<String>());
        organ.setParamset1(new ArrayList<String>());
        List<String> indexSetAndOrgan = new ArrayList<>();
        // Each index set adds one binding, so index sets A and B give A.{ORGAN_ID} and
        // B.{ORGAN_ID}; the date loop below does the same with REPORT_DATE.
        for (String indexCode : reportEntry.getIndexSets()) {
            indexSetAndOrgan.add(indexCode + "." + "{" + "ORGAN_ID" + "}");// 机构
        }
        organ.setIndexset(indexSetAndOrgan);
        organ.setField("ORGAN_ID");

        ReportQuery date = new ReportQuery();
        date.setLable("日期");
        date.setType("input");
        date.setName("reportDate");
        date.setRequired(true);
        date.setLogicaloperation("1");
        date.setLogicopervisible(false);
        date.setMultiple(false);
        date.setOrder(1);
        date.setParamset(new ArrayList<String>());
        date.setParamset1(new ArrayList<String>());
        List<String> indexSetAndDate = new ArrayList<>();
        for (String indexCode : reportEntry.getIndexSets()) {
            indexSetAndDate.add(indexCode + "." + "{" + "REPORT_DATE" + "}");// 日期
        }
        date.setIndexset(indexSetAndDate);
        date.setField("REPORT_DATE");

        // The organ parameter goes in before the date one, both with order 1, and querys itself,
        // with anything the caller put in it already, becomes the entry's query list.
        querys.add(organ);
        querys.add(date);
        reportEntry.setQuery(querys);
    }
}
