/*
 * Serves the fill-reporting pages and their AJAX calls: it renders the report-filling, explanation
 * and formula-detail views, returns report layouts and filled report data, and stores per-report
 * fill explanations. Most data endpoints check their required arguments with Valitation.valit,
 * where any non-empty return string is treated as the error message, and then hand the work to
 * krmProcessService. For that hand-off they fill an input DtoImpl with the target service and
 * method names plus the request values, and the result is read back from the output DtoImpl. The
 * export endpoints also pass the servlet response along, so the dispatched service writes the file
 * itself. View names are always built from getBasePath() plus a page name.
 */
package com.renmefen.osrt.web.fillreporting.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.json.ReportQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.ImportExeclUtil;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.fillreporting.builder.CheckFormulaBuilderInHook;
import com.renmefen.osrt.web.fillreporting.model.ReportExplain;
import com.renmefen.osrt.web.fillreporting.service.FillreportingService;
import com.renmefen.osrt.web.fillreporting.service.ReportExplainService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.model.FormulaEntity;
import com.renmefen.report.web.dsmanager.service.FormulaService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every view name returned here is resolved under the "osrt/fillreporting/" prefix from
 * getBasePath, and every request path sits under the class-level mapping.
 */
@Controller
@RequestMapping("osrt/fillreporting")
public class FillreportingController extends BaseController {
    @Resource
    private ReportFormatService reportFormatService;

    /**
     * Used by getReportData to build a filled report body, and by goDetail and goOrganDetail to
     * get a Hook that evaluates formulas for one organ and date.
     */
    @Resource
    private ReportDataService reportDataService;

    @Resource
    private FormulaService formulaService;

    @Resource
    private ReportExplainService reportExplainService;

    /**
     * Generic dispatcher used by most JSON and export endpoints; each call passes an input DtoImpl
     * naming the target and an output DtoImpl that receives the result.
     */
    @Resource
    private KrmProcessService krmProcessService;

    @Resource
    private ReportService reportService;

    /**
     * Only goOrganDetail uses this, to look up an organ's display name in a tree.
     */
    @Resource
    private TreeCacheService treeCacheService;

    /**
     * Renders the main filling page with an empty report layout that carries the system
     * parameters. The organ, report and date values are bound as model attributes, so they reach
     * the view unchanged. The report's validity range is added only when a non-blank reportCode is
     * given.
     */
    @RequestMapping
    public String fillReporting(Model model,
                                @ModelAttribute("organName") String organName,
                                @ModelAttribute("reportName") String reportName,
                                @ModelAttribute("organCode") String organCode,
                                @ModelAttribute("reportCode") String reportCode,
                                @ModelAttribute("date") String date) {
        // The empty layout is deserialized, given system params, and serialized again, so the page
        // starts with a layout in the same JSON form that later data calls return.
        String formatJson = ReportEntryBuilder.getEmptyFormatJson();
        ReportEntry entity = ReportEntryBuilder.deserializer(formatJson);
        ReportEntrySystemParamsHelper.setSystemParams(entity);
        model.addAttribute("formatJson", ReportEntryBuilder.serialize(entity));
        if (reportCode!=null&&!reportCode.equals("")){
            Report report = reportService.selectByPrimaryKey(reportCode);
            model.addAttribute("reportBegin",report.getBeginDate());
            model.addAttribute("reportEnd",report.getEndDate());
        }
        return this.getBasePath() + "fillreporting";
    }

    /**
     * Renders the same filling view as fillReporting, but with isOnlyReport set. The page can echo
     * that flag back to getReportData, which then locks every cell.
     */
    @RequestMapping("onlyReport")
    public String onlyReport(Model model) {
        String formatJson = ReportEntryBuilder.getEmptyFormatJson();
        ReportEntry entity = ReportEntryBuilder.deserializer(formatJson);
        ReportEntrySystemParamsHelper.setSystemParams(entity);
        model.addAttribute("formatJson", ReportEntryBuilder.serialize(entity));
        model.addAttribute("isOnlyReport", true);
        return this.getBasePath() + "fillreporting";
    }

    /**
     * 查询报表数据
     *
     * @param params
     * @param reportCode
     * @return
     */
    @RequestMapping("getReportData/{reportCode}/{beginDate}/{endDate}")
    @ResponseBody
    public Object getReportData(@RequestParam Map<String, Object> params, @PathVariable String reportCode,
                                @PathVariable String beginDate, @PathVariable String endDate) {
        // Both values are read as strings from the raw request map; a missing key and an empty
        // string are both rejected before any lookup.
        String organId = params.get("organId") == null ? null : params.get("organId").toString();
        String date = params.get("reportDate") == null ? null : params.get("reportDate").toString();
        if (organId == null || organId.equals("") || date == null || date.equals("")) {
            return Result.errorResult("请选择机构和日期");
        }
        try {
            Gson gson = new GsonBuilder().create();
            // The template is chosen by the three path values, so one report code can have several
            // layouts for different date ranges.
            ReportFormat format = this.reportFormatService.findReportFormat(reportCode, beginDate, endDate);
            if (null == format) {
                // This message only reaches the log through printStackTrace; the catch block below
                // replaces it with a generic error for the caller.
                throw new RuntimeException("该维度[repCode:" + reportCode + ",beginDate:" + beginDate + ",endDate" + endDate + "]的指标集对应的模板不存在!");
            }
            ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());
            List<ReportQuery> querys = new ArrayList<>();
            // The deserialized entry goes through organAndDateArea before it is serialized again
            // for the data query.
            FillreportingService.organAndDateArea(querys, reportEntry);
            // The reportDate parameter is overwritten with the frequency-formatted date before
            // getReportBody reads params. The query therefore sees the normalized date, not the
            // raw request value.
            Integer frequency = reportService.selectByPrimaryKey(reportCode).getFrequency();
            params.put("reportDate", ReportDateUtil.getFreqDateFormat(frequency, date));
            Map<String, Object> resultMap = this.reportDataService.getReportBody(ReportEntryBuilder.serialize(reportEntry), params);
            // getReportBody returns the filled entry under "_report_body" and the generated SQL
            // under "_query_sql"; both keys are read here.
            ReportEntry entity = (ReportEntry) resultMap.get("_report_body");
            ReportEntrySystemParamsHelper.setSystemParams(entity);
            // The format id joins the three dimension values with slashes. For example, code R01
            // with dates 20200101 and 20201231 gives "R01/20200101/20201231", the same id that
            // getReportFormat sets.
            ReportEntrySystemParamsHelper.setSystemParams(entity,"reportFormatId",reportCode+"/"+beginDate+"/"+endDate);
            // Boolean.valueOf is true only for the text "true", ignoring case. Any other value, or
            // no value, leaves the report editable.
            if(params.get("isOnlyReport")!=null&&Boolean.valueOf(params.get("isOnlyReport").toString())){
                entity.getParams().put("lockAll", "true");
            }
            // The response JSON is built as text and then parsed by fastjson. reportBody is the
            // serialized entry, and reportSql is the Gson JSON of the query SQL object.
            return Result.successResult(JSONObject.parseObject("{reportBody:"+ReportEntryBuilder.serialize(entity)+",reportSql:"+gson.toJson(resultMap.get("_query_sql"))+"}"));
        } catch (Exception e) {
            // Any failure, including the missing-template case above, ends in the same generic
            // configuration error.
            e.printStackTrace();
            return Result.errorResult("报表缺少配置信息！");
        }
    }

    /**
     * Returns the layout for one report and date range, with system params and the reportFormatId
     * already set in the stored JSON. The report's fill explanation is added when one exists. The
     * organCode path value is not used in the lookup.
     */
    @RequestMapping("getReportFormatAndExplain/{organCode}/{repCode}/{beginDate}/{endDate}")
    @ResponseBody
    public Object getReportFormat(Model model,
                              @PathVariable String organCode,
                              @PathVariable String repCode,
                              @PathVariable String beginDate,
                              @PathVariable String endDate) {
        Map<String,Object> result = new HashMap<>();
        // The second argument is passed as null, so this call is keyed only by the report code and
        // the date range.
        ReportFormat format = this.reportFormatService.selectReportFormat(repCode, null, beginDate, endDate);
        if (null == format) {
            return Result.errorResult("报表缺少配置信息！");
        }
        ReportEntry entity = ReportEntryBuilder.deserializer(format.getReportFormat());
        ReportEntrySystemParamsHelper.setSystemParams(entity);
        ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", repCode + "/" + beginDate + "/" + endDate);
        // The modified entity is serialized back into the format object, so the client gets the
        // layout with system params rather than the raw stored JSON.
        format.setReportFormat(ReportEntryBuilder.serialize(entity));
        result.put("format",format);
        //返回填报说明
        ReportExplain reportExplain = reportExplainService.selectByPrimaryKey(repCode);
        // The explain key is added only when the stored text is non-empty, so the client has to
        // handle its absence.
        if (reportExplain != null && reportExplain.getFillExplain() != null && !reportExplain.getFillExplain().equals("")) {
            result.put("explain",reportExplain.getFillExplain());
        }
        return Result.successResult(result);
    }

    /**
     * 校验公式
     *
     * @param reportCode
     * @param organId
     * @param reportDate
     * @return
     */
    @RequestMapping("checkReportFormula")
    @ResponseBody
    public Object checkReportFormula(String reportCode, String organId, String reportDate, String treeId) throws Exception {
        // Each row gives a check type, the value, a third argument, and the message to return when
        // the check fails. treeId is not checked and is forwarded even when null.
        String valitResult = Valitation.valit(new Object[][]{
                {"null", reportCode, "", "报表编号不能为null"},
                {"null", organId, "", "机构编号不能为null"},
                {"null", reportDate, "", "日期不能为null"}
        });
        if (!valitResult.equals("")) {
            return Result.errorResult(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "osrt/fillreportingService");//指定 具体的class
        in.put("__mdname", "checkReportFormula");//指定class中对应的方法
        in.put("reportCode", reportCode);
        in.put("organId", organId);
        in.put("reportDate", reportDate);
        in.put("treeId", treeId);
        // The check results come back in out, and Result.dtoResult turns that DTO into the
        // response.
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }

    /**
     * 获取校验公式详情
     * */
    @RequestMapping("getFormulaInfo")
    @ResponseBody
    public Object getFormulaInfo(String formula, String reportCode, String organ) {
        // Finds the join-check formulas whose left side equals the given formula, and gives each
        // one its readable explanation. It also returns the fill explanation stored for that same
        // formula key.
        Map<String,Object> result = new HashMap<>();
        Map<String,Object> params = new HashMap<>();
        params.put("reportCode",reportCode);
        // The organ is wrapped in a one-element array, so the formula query is filtered to exactly
        // this organ.
        params.put("organs",new String[]{organ});
        params.put("formula_type",FormulaService.CHECK_FORMULA);
        List<FormulaEntity> formulas = this.formulaService.getReportFormula(params);
        List<Map<String,Object>> checkFormulas = new ArrayList<>();
        for(FormulaEntity formulaEntity : formulas){
            // Only formulas of the JOIN_CHECK use type are considered; all other check formulas
            // are skipped.
            if(!formulaEntity.getUse_type().equals(CheckFormulaBuilderInHook.JOIN_CHECK)){
                continue;
            }
            // The left-side key is report.item.[currency.]field. For example, report A1, item B2,
            // currency USD and field C3 give "A1.B2.USD.C3", while a null currency gives
            // "A1.B2.C3".
            String nowFormula = formulaEntity.getReport_id()+"."+formulaEntity.getItem_id()+"."+(formulaEntity.getCurrency()==null?"":formulaEntity.getCurrency()+".")+formulaEntity.getField_name();
            if(nowFormula.equals(formula)){
                Map<String,Object> checkFormula = new HashMap<>();
                // The full formula is the left key, then the sign, then the right side, joined
                // with no spaces. The explanation is built the same way from the readable form of
                // each side.
                checkFormula.put("formula",nowFormula+formulaEntity.getSign()+formulaEntity.getFormula());
                checkFormula.put("explain",this.formulaService.formulaExplain(nowFormula)+formulaEntity.getSign()+this.formulaService.formulaExplain(formulaEntity.getFormula()));
                checkFormulas.add(checkFormula);
            }
        }
        result.put("checkFormulas", JSONArray.toJSONString(checkFormulas));

        //返回填报说明
        ReportExplain reportExplain = reportExplainService.selectByPrimaryKey(reportCode);
        if (reportExplain != null && reportExplain.getFillExplain() != null && !reportExplain.getFillExplain().equals("")) {
            // The stored explanation is expected to be a JSON array of objects keyed by formula.
            // The first object with a non-null entry for this formula wins, and the method returns
            // at once.
            JSONArray jsonArray = JSONArray.parseArray(reportExplain.getFillExplain());
            for (Object object : jsonArray) {
                JSONObject json = (JSONObject) object;
                if (json.get(formula) != null) {
                    result.put("explain",json.get(formula).toString());
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * 跳转到关联信息界面
     * */
    @RequestMapping("getJoinInfo")
    public ModelAndView getJoinInfo(String joinInfo){
        // HTML entities in joinInfo are turned back into characters before it reaches the joinInfo
        // view.
        ModelAndView model = new ModelAndView();
        model.addObject("joinInfo",StringEscapeUtils.unescapeHtml4(joinInfo));
        model.setViewName(this.getBasePath()+"joinInfo");
        return model;
    }

    /**
     * 返回填报说明界面
     * @param model
     * @return
     */
    @RequestMapping("explain")
    public String goReportingExplain(Model model) {
        // Uses the same empty-layout setup as fillReporting, and adds the current user's organ
        // from the portal service bean looked up by name.
        String formatJson = ReportEntryBuilder.getEmptyFormatJson();
        ReportEntry entity = ReportEntryBuilder.deserializer(formatJson);
        ReportEntrySystemParamsHelper.setSystemParams(entity);
        model.addAttribute("formatJson", ReportEntryBuilder.serialize(entity));
        model.addAttribute("organCode", ((PortalService) SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userOrgan"));
        return getBasePath() + "fillreportingExplain";
    }

    /**
     * 保存填报说明
     *
     * @param reportCode
     * @param fillExplain
     * @return
     */
    @RequestMapping("keepFillExplain")
    @ResponseBody
    public Object keepFillExplain(String reportCode, String fillExplain) {
        // Creates the explanation row for a report if none exists, and otherwise overwrites its
        // fillExplain text.
        try {
            if (reportCode == null || reportCode.equals("")) {
                return Result.errorResult("请选择报表！");
            }
            // The text is stored unescaped, which is the form that getFormulaInfo later parses
            // with JSONArray.parseArray.
            fillExplain = StringEscapeUtils.unescapeHtml4(fillExplain);
            ReportExplain reportExplain = reportExplainService.selectByPrimaryKey(reportCode);
            if (reportExplain == null) {
                reportExplain = new ReportExplain();
                reportExplain.setReportCode(reportCode);
                reportExplain.setFillExplain(fillExplain);
                reportExplainService.insertSelective(reportExplain);
            } else {
                reportExplain.setFillExplain(fillExplain);
                reportExplainService.updateByPrimaryKeySelective(reportExplain);
            }
            return Result.successResult();
        } catch (Exception e) {
            logger.error("保存填报说明失败", e);
            return Result.errorResult();
        }
    }

    /**
     * 根据右侧公式跳转到公式明细界面
     *
     * @param formula
     * @param organCode
     * @param date
     * @param model
     * @return
     */
    @RequestMapping("goDetail")
    public String goDetail(String formula, @ModelAttribute("organCode") String organCode, @ModelAttribute("date") String date, Model model) {
        // The formula must have at least two dot-separated parts. "R1.I2.CNY.F" gives currency CNY
        // and field F. "R1.I2.F" has three parts, so currency is null and the field is F. With
        // exactly two parts, the item and the field are both the second part.
        String[] formulaArray = formula.split("\\.");
        FormulaEntity formulaEntity = new FormulaEntity();
        formulaEntity.setReport_id(formulaArray[0]);
        formulaEntity.setItem_id(formulaArray[1]);
        formulaEntity.setCurrency(formulaArray.length > 3 ? formulaArray[2] : null);
        formulaEntity.setField_name(formulaArray[formulaArray.length - 1]);
        // The lookup is made for the MAKE_FORMULA type for this organ and date.
        formulaEntity.setFormula_type(FormulaService.MAKE_FORMULA);
        formulaEntity = formulaService.getCellPoolOrMakeFormulaByOrganAndCode(formulaEntity, date, organCode);
        // When no formula is found, the detail view is still returned, just without the formula
        // attribute.
        if (formulaEntity != null) {
            formulaEntity.setFormula_explain(formulaService.formulaExplain(formulaEntity.getFormula()));
            Hook<ReportValue, String> hk = reportDataService.getIndexValues(organCode, date);
            // The left side of the formula is evaluated for the same organ and date, and its
            // numeric value is stored on the entity for display.
            formulaEntity.setLeftFormulaValue(hk.process(formulaEntity.getLeftFormula()).getDoubleValue());
            model.addAttribute("formula", formulaEntity);
        }
        return getBasePath() + "formulaDetail";
    }

    /**
     * 根据右侧公式获取关联公式
     *
     * @param rightFormula
     * @return
     */
    @RequestMapping("getFormulDetail")
    @ResponseBody
    public Object getFormulDetail(String rightFormula, String organCode, String date) throws Exception {
        // Asks the formula service, through the dispatcher, for formulas related to the given
        // right-hand formula at one organ and date. All three values are required.
        String valitResult = Valitation.valit(new Object[][]{
                {"null", rightFormula, "", "公式内容不能为null"},
                {"null", organCode, "", "机构不能为null"},
                {"null", date, "", "日期不能为null"}
        });
        if (!valitResult.equals("")) {
            return Result.errorResult(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "report/formulaService");//指定 具体的class
        in.put("__mdname", "getRelatedFormula");//指定class中对应的方法
        in.put("rightFormula", rightFormula);
        in.put("organ", organCode);
        in.put("date", date);
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }

    /**
     * 前往机构列表界面
     *
     * @param formula
     * @param organCode
     * @param date
     * @param treeId
     * @param model
     * @return
     */
    @RequestMapping("goOrganDetail")
    public String goOrganDetail(@ModelAttribute("formula") String formula, String organCode, @ModelAttribute("date") String date, @ModelAttribute("treeId") String treeId, Model model) {
        // Evaluates the formula for one organ and date, and renders it with that organ's display
        // name.
        Hook<ReportValue, String> hk = reportDataService.getIndexValues(organCode, date);
        CommonEntity organAndFormulaValue = new CommonEntity();
        // The organ name is read from the child map for this tree and organ, keyed by the organ
        // code itself. The 1 is passed to getChildrens as is.
        String organName = treeCacheService.getChildrens(treeId, organCode, 1).get(organCode);
        organAndFormulaValue.put("organName", organName);
        // The key "fomrulaValue" is spelled this way on purpose here, and the view must read the
        // same key.
        organAndFormulaValue.put("fomrulaValue", hk.process(formula));
        organAndFormulaValue.put("organCode", organCode);
        model.addAttribute("organAndFormulaValue", organAndFormulaValue);
        return getBasePath() + "formulaOrganDetail";
    }

    /**
     * 获取指定机构指定公式值
     *
     * @param organCode
     * @param date
     * @param formula
     * @return
     */
    @RequestMapping("getFormulDetailByOrgan")
    @ResponseBody
    public Object getFormulDetailByOrgan(String organCode, String date, String formula, String treeId) throws Exception {
        // Unlike checkReportFormula, this endpoint requires treeId as well as the formula, organ
        // and date.
        String valitResult = Valitation.valit(new Object[][]{
                {"null", formula, "", "公式不能为null"},
                {"null", organCode, "", "机构不能为null"},
                {"null", date, "", "日期不能为null"},
                {"null", treeId, "", "机构树不能为null"}
        });
        if (!valitResult.equals("")) {
            return Result.errorResult(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "report/formulaService");//指定 具体的class
        in.put("__mdname", "getFormulaValueByOrgan");//指定class中对应的方法
        in.put("formula", formula);
        in.put("organ", organCode);
        in.put("date", date);
        in.put("treeId", treeId);
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }

    /**
     * Writes its output through the response, so a failed check throws instead of returning an
     * error Result. Nothing is returned after the dispatch.
     */
    @RequestMapping("exportExcel")
    public void exportExcel(@RequestParam Map<String, Object> params, HttpServletResponse response) throws Exception {
        String valitResult = Valitation.valit(new Object[][]{
                {"null", params.get("reportCode"), "", "报表编号不能为null"},
                {"null", params.get("organId"), "", "机构不能为null"},
                {"null", params.get("reportDate"), "", "日期不能为null"}
        });
        if (!valitResult.equals("")) {
            throw new RuntimeException(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "osrt/fillreportingService");//指定 具体的class
        in.put("__mdname", "fillReportingExport");//指定class中对应的方法
        in.put("reportCode", params.get("reportCode"));
        in.put("organId", params.get("organId"));
        in.put("reportDate", params.get("reportDate"));
        // The servlet response itself is passed in the DTO, so the dispatched export writes the
        // file directly to the client.
        in.put("response", response);
        krmProcessService.doProcess(in, out);
    }

    @RequestMapping("importExcel/{repCode}/{organCode}/{date}")
    @ResponseBody
    public Object importExcel(MultipartFile file, @PathVariable String repCode, @PathVariable String organCode, @PathVariable String date) throws Exception {
        // The arguments are checked before the upload is read, so a bad path never opens the file
        // stream.
        String valitResult = Valitation.valit(new Object[][]{
                {"null", repCode, "", "报表编号不能为null"},
                {"null", organCode, "", "机构不能为null"},
                {"null", date, "", "日期不能为null"}
        });
        if (!valitResult.equals("")) {
            throw new RuntimeException(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "osrt/fillreportingService");//指定 具体的class
        in.put("__mdname", "importExcel");//指定class中对应的方法
        ImportExeclUtil importExeclUtil = new ImportExeclUtil();
        // The upload is read into rows of cell strings with the true flag passed to read. The
        // dispatched import gets these rows, not the file.
        List<List<String>> fileData = importExeclUtil.read(file.getInputStream(), true);
        in.put("fileData", fileData);
        in.put("repCode", repCode);
        in.put("organCode", organCode);
        in.put("date", date);
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }

    @RequestMapping("getFormulaRelatedValues")
    @ResponseBody
    public Object getFormulaRelatedValues(String formula, String reportCode, String organ, String date) throws Exception {
        // Returns values related to a storage formula for one report, organ and date. All four
        // arguments are required, and a missing one throws rather than returning an error Result.
        String valitResult = Valitation.valit(new Object[][]{
                {"null", formula, "", "存数公式不能为null"},
                {"null", reportCode, "", "报表编号不能为null"},
                {"null", organ, "", "机构编号不能为null"},
                {"null", date, "", "日期不能为null"}
        });
        if (!valitResult.equals("")) {
            throw new RuntimeException(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "osrt/fillreportingService");//指定 具体的class
        in.put("__mdname", "getFormulaRelatedValues");//指定class中对应的方法
        in.put("formula", formula);
        in.put("reportCode", reportCode);
        in.put("organ", organ);
        in.put("date", date);
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }

    /**
     * Exports check results supplied by the client as an HTML-escaped JSON array string, for one
     * report, organ, date and tree.
     */
    @RequestMapping("exportCheckResult")
    public void exportCheckResult(String treeId,String reportCode,String organId,String reportDate,String checkResults, HttpServletResponse response) throws Exception{
        String valitResult = Valitation.valit(new Object[][]{
                {"null", reportCode, "", "报表编号不能为null"},
                {"null", organId, "", "机构编号不能为null"},
                {"null", reportDate, "", "日期不能为null"},
                {"null", treeId, "", "机构树不能为null"}
        });
        if (!valitResult.equals("")) {
            throw new RuntimeException(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "osrt/fillreportingService");//指定 具体的class
        in.put("__mdname", "exportCheckResult");//指定class中对应的方法
        // The DTO keys differ from the request names: organId is sent as "organ" and reportDate as
        // "date".
        in.put("reportCode", reportCode);
        in.put("organ", organId);
        in.put("date", reportDate);
        in.put("response", response);
        // The results are unescaped and then parsed into a fastjson array before dispatch. Text
        // that is not a valid array makes the parse throw before any export starts.
        in.put("checkResults", JSONArray.parseArray(StringEscapeUtils.unescapeHtml4(checkResults)));
        in.put("treeId", treeId);
        krmProcessService.doProcess(in, out);
    }

    @RequestMapping("getReportStatus")
    @ResponseBody
    public Object getReportStatus(String organ, String repCode, String date) throws Exception{
        String valitResult = Valitation.valit(new Object[][]{
                {"null", repCode, "", "报表编号不能为null"},
                {"null", organ, "", "机构编号不能为null"},
                {"null", date, "", "日期不能为null"}
        });
        if (!valitResult.equals("")) {
            throw new RuntimeException(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);//指定方法的处理方式
        in.put("__csname", "osrt/fillreportingService");//指定 具体的class
        in.put("__mdname", "getReportStatus");//指定class中对应的方法
        in.put("reportCode", repCode);
        in.put("organCode", organ);
        // Dashes are stripped from the date, so "2020-12-31" is sent as "20201231".
        in.put("reportDate", date.replace("-",""));
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }

    /**
     * Base request URL for this controller, matching the class-level mapping without a trailing
     * slash.
     */
    protected String getBaseUrl() {
        return "osrt/fillreporting";
    }

    /**
     * View-name prefix with a trailing slash; the view methods append a page name to it, for
     * example "osrt/fillreporting/fillreporting".
     */
    protected String getBasePath() {
        return "osrt/fillreporting/";
    }

}
