/*
 * Spring MVC controller under "osrt/cbrc" that manages per-report settings for the "cbrc" system.
 * The reports it shows are limited to codes that are both registered for "cbrc" and granted to the
 * current portal user. Settings are kept as CbrcBuilder JSON in a ReportConfig row keyed by report
 * code. Each save also writes one history row per changed scalar property through
 * ReportConfigDetailService. Config checks and reporting-file generation are not done here: they
 * are sent by service and method name to KrmProcessService as a DtoImpl in/out pair.
 */
package com.renmefen.osrt.web.customization.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.DateUtils;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.customization.builder.CbrcBuilder;
import com.renmefen.osrt.web.customization.model.OsrtReport;
import com.renmefen.osrt.web.customization.model.ReportConfig;
import com.renmefen.osrt.web.customization.model.ReportConfigDetail;
import com.renmefen.osrt.web.customization.service.OsrtReportService;
import com.renmefen.osrt.web.customization.service.ReportConfigDetailService;
import com.renmefen.osrt.web.customization.service.ReportConfigService;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.service.ReportService;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("osrt/cbrc")
public class CbrcController extends BaseController {
    @Resource
    private ReportConfigService reportConfigService;
    @Resource
    private ReportConfigDetailService reportConfigDetailService;
    @Resource
    private OsrtReportService osrtReportService;
    @Resource
    private GroupInfoService groupInfoService;
    @Resource
    private ReportService reportService;
    /**
     * Runs a named service method, chosen by the "__csname" and "__mdname" entries of the input
     * DTO.
     */
    @Resource
    private KrmProcessService krmProcessService;
    @Override
    protected String getBaseUrl() {
        return "osrt/customization";
    }

    @Override
    protected String getBasePath() {
        // Prefix for every view name this controller returns; for example, customization renders
        // "osrt/customization/cbrc".
        return "osrt/customization/";
    }
    @RequestMapping
    public String customization(Model model) throws Exception {
        Map<String, List> reportConfigCount = new HashMap<>();
        List<String> reportCodes = getSystemReportByUser();
        Map<String, Object> params = new HashMap<>();
        params.put("codes", reportCodes);
        params.put("newDate", DateUtils.getDate());
        // With no codes, the report service is not called and an empty list is used.
        List<Report> reports = reportCodes.size() == 0 ? new ArrayList<>() : reportService.getReportsByCodes(params);
        reportConfigCount.put("total", reports);
        reportConfigCount.put("configured", new ArrayList<>());
        reportConfigCount.put("nocomplete", new ArrayList<>());
        reportConfigCount.put("noconfig", new ArrayList<>());

        for(Report report : reports){
            ReportConfig config = reportConfigService.selectByPrimaryKey(report.getCode());
            if(config != null){
                reportConfigCount.get("configured").add(report.getCode());
                // Stored JSON is parsed back into a builder so that its properties can be
                // inspected one by one.
                CbrcBuilder cbrcBuilder = JSONObject.parseObject(config.getConfigInfo(), CbrcBuilder.class);
                Class clazz = cbrcBuilder.getClass();
                Field fields[] = clazz.getDeclaredFields();
                for(Field field : fields){
                    // The two list properties are ignored; if any other property is null, the
                    // report counts as incomplete. For example, unit "1" with accuracy null puts
                    // the code in "nocomplete", and the break keeps it from being added twice.
                    if(!field.getName().equals("submitCell") && !field.getName().equals("reportRanges")){
                        // PropertyDescriptor needs a matching getter and setter for each declared
                        // field name; if a pair is missing it throws, and the exception leaves
                        // this method.
                        PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
                        Method getMethod = pd.getReadMethod();
                        Object fieldValue = getMethod.invoke(cbrcBuilder);
                        if(fieldValue == null){
                            reportConfigCount.get("nocomplete").add(report.getCode());
                            break;
                        }
                    }
                }
            }else{
                reportConfigCount.get("noconfig").add(report.getCode());
            }
        }
        model.addAttribute("reportConfigCount", reportConfigCount);
        if(reports != null && reports.size() != 0){
            // Reduces the reports to their codes for the history query; with no reports, an empty
            // list is sent to the view instead.
            List<String> codes = (List<String>)CollectionUtils.collect(reports, new Transformer() {
                @Override
                public Object transform(Object item) {
                    Report report = (Report)item;
                    return report.getCode();
                }
            });
            model.addAttribute("configDetail", reportConfigDetailService.selectConfigDetail("cbrc", codes));
        }else {
            model.addAttribute("configDetail", new ArrayList<>());
        }
        return getBasePath()+ "cbrc";
    }

    @RequestMapping("{mode}/showlayer")
    public String reportConfig(@PathVariable String mode, Model model){
        // Only "moreConfigDetail" renders a view, and it passes "cbrc" as the system code; any
        // other mode returns null.
        if(mode.equals("moreConfigDetail")){
            model.addAttribute("systemCode", "cbrc");
            return getBasePath() + "report-config";
        }else {
            return null;
        }
    }
    @RequestMapping("configDatail")
    @ResponseBody
    public Object getConfigDatail(@RequestParam  Map<String, Object> params){
        OsrtReport example = new OsrtReport();
        example.setSystemCode("cbrc");

        List<String> sysReportCodes = (List<String>)CollectionUtils.collect(osrtReportService.select(example), new Transformer() {
            @Override
            public Object transform(Object item) {
                OsrtReport report = (OsrtReport)item;
                return report.getReportCode();
            }
        });
        String userName = ((PortalService)SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
        List<String> reportCodes = groupInfoService.getReportByUser(userName);
        // retainAll changes the list returned by groupInfoService in place, keeping the user's
        // order. For example, user codes [A, B, C] and cbrc codes [B, C, D] give [B, C].
        reportCodes.retainAll(sysReportCodes);
        params.put("codes", reportCodes);
        params.put("nowDate", DateUtils.getDate());
        List<Report> reports = reportCodes.size() == 0 ? new ArrayList<>() : reportService.getReportsByCodes(params);
        if(reports != null && reports.size() != 0){
            params.put("reports", reports);
            return JSONArray.toJSONString(reportConfigDetailService.selectConfigDetailByParams(params));
        }else {
            // When the user has no matching reports, an empty PageInfo is serialized.
            return JSONArray.toJSONString(new PageInfo(new ArrayList<>()));
        }
    }
    @RequestMapping("getReportConfig")
    @ResponseBody
    public Object getReportConfig(String code) {
        // Returns the stored JSON text unchanged, or null when the code has no config row.
        if(reportConfigService.selectByPrimaryKey(code) != null){
            return reportConfigService.selectByPrimaryKey(code).getConfigInfo();
        }else{
            return null;
        }
    }

    @RequestMapping("keepReportConfig")
    @ResponseBody
    public Object keepReportConfig(CbrcBuilder cbrcBuilder, String code, String name) {
        try {
            ReportConfig reportConfig = reportConfigService.selectByPrimaryKey(code);
            CbrcBuilder oldBuilder = reportConfig == null ? null :
                    JSONObject.parseObject(reportConfig.getConfigInfo(), CbrcBuilder.class);
            if(oldBuilder != null ){
                cbrcBuilder.setSubmitCell(oldBuilder.getSubmitCell());
                // Goes through the lazy getter, so an old config with no ranges gets the single
                // default range written back.
                cbrcBuilder.setReportRanges(oldBuilder.getReportRanges());
                reportConfig.setConfigInfo(JSONObject.toJSONString(cbrcBuilder));
                reportConfigService.updateByPrimaryKey(reportConfig);
            }else {
                reportConfig = new ReportConfig();
                reportConfig.setReportId(code);
                reportConfig.setConfigInfo(JSONObject.toJSONString(cbrcBuilder));
                reportConfigService.insertSelective(reportConfig);
            }
            // Runs after the config row has been written, so an exception here returns an error
            // result even though the config is already saved.
            addOrUpdateConfig(code, name, cbrcBuilder, oldBuilder);
        }catch (Exception e){
            System.out.println(e.getMessage());
            return Result.errorResult();
        }
        return Result.successResult();
    }

    /**
     * One ReportConfigDetail object is reused for every history row, and only createTime,
     * attribute and the values are reset before each insert.
     */
    public void addOrUpdateConfig(String code, String name, CbrcBuilder cbrcBuilder, CbrcBuilder oldBuilder) throws Exception{
        ReportConfigDetail configDetail = new ReportConfigDetail();
        configDetail.setUserName(((PortalService)SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName"));
        configDetail.setReportCode(code);
        configDetail.setReportName(name);
        // A new config records every non-empty scalar property as a row with an after value only.
        // For example, unit "1" with currency null gives a single row for unit.
        if(oldBuilder == null){
            Class clazz = cbrcBuilder.getClass();
            Field fields[] = clazz.getDeclaredFields();
            for(Field field : fields){
                if(!field.getName().equals("submitCell") && !field.getName().equals("reportRanges")){
                    PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
                    Method getMethod = pd.getReadMethod();
                    Object fieldValue = getMethod.invoke(cbrcBuilder);
                    String valueText = fieldValue == null ? "" : fieldValue.toString();
                    if(!valueText.equals("")){
                        configDetail.setCreateTime(DateUtils.getDateTime());
                        configDetail.setAttribute(field.getName());
                        configDetail.setAfterValue(valueText);
                        reportConfigDetailService.insertSelective(configDetail);
                    }
                }
            }
        }else {
            contrastObj(cbrcBuilder, oldBuilder, configDetail);
        }
    }

    @RequestMapping("reportingFile")
    public String reportingFile(Model model){
        // Unlike customization, this calls the report service even when the code list is empty,
        // and it sends no date parameter.
        List<String> reportCodes = getSystemReportByUser();
        Map<String, Object> params = new HashMap<>();
        params.put("codes", reportCodes);

        model.addAttribute("reports", reportService.getReportsByCodes(params));
        return getBasePath() + "makeCbrcFile";
    }

    @RequestMapping("checkReportConfig")
    @ResponseBody
    public Object checkReportConfig(String reportCodes) throws Exception{
        // Valitation returns an empty string when the check passes; any other text is the error
        // message returned to the caller.
        String valitResult = Valitation.valit(new Object[][]{{"null", reportCodes, "", "报表编号不能为null"}});
        if(!valitResult.equals("")){
            return Result.errorResult(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);
        in.put("__csname", "osrt/cbrcService");
        in.put("__mdname", "checkReportConfig");
        // A comma-separated string such as "A,B" is sent as the array ["A", "B"].
        in.put("reportCodes", reportCodes.split(","));
        krmProcessService.doProcess(in, out);
        return Result.dtoResult(out);
    }
    @RequestMapping("prevCheckResut")
    public String prevCheckResut(String data, Model model){
        // HTML entities in the submitted data are decoded before it reaches the view; for example,
        // "&lt;" becomes "<".
        data = StringEscapeUtils.unescapeHtml4(data);
        model.addAttribute("data", data);
        return getBasePath() + "filePrevCheckResult";
    }

    @RequestMapping("makeCbrcReportingFile")
    public void makeCbrcReportingFile(String treeId, String date, String organCode, String reportCodes, HttpServletResponse response) throws Exception{
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);
        in.put("__csname", "osrt/cbrcService");
        in.put("__mdname", "makeCbrcReportingFile");
        in.put("organCode", organCode);
        in.put("reportCodes", reportCodes.split(","));
        in.put("response", response);
        // Strips the dashes from the date, so a "yyyy-MM-dd" value is passed as "yyyyMMdd".
        in.put("date", date.replace("-", ""));
        in.put("treeId", treeId);
        krmProcessService.doProcess(in, out);
    }

    /**
     * Compares the string forms of each scalar property, with null and "" treated as equal, and
     * inserts a history row for each property that differs.
     */
    public void contrastObj(CbrcBuilder newConfig, CbrcBuilder oldConfig, ReportConfigDetail configDetail) throws Exception{
        Class clazz = newConfig.getClass();
        Field fields[] = clazz.getDeclaredFields();
        for(Field field : fields){
            if(!field.getName().equals("submitCell") && !field.getName().equals("reportRanges")){
                PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
                Method getMethod = pd.getReadMethod();

                Object newValue = getMethod.invoke(newConfig);
                Object oldValue = getMethod.invoke(oldConfig);
                String newText = newValue == null ? "" : newValue.toString();
                String oldText = oldValue == null ? "" : oldValue.toString();
                if(!newText.equals(oldText)){
                    configDetail.setCreateTime(DateUtils.getDateTime());
                    configDetail.setAttribute(field.getName());
                    // beforeValue is set explicitly in both branches because configDetail is
                    // reused, so a value left over from an earlier row would otherwise carry into
                    // this one. For example, old null and new "2" give before null and after "2",
                    // while old "2" and new null give before "2" and after "".
                    if(oldText.equals("")){
                        configDetail.setBeforeValue(null);
                        configDetail.setAfterValue(newText);
                    }else {
                        configDetail.setBeforeValue(oldText);
                        configDetail.setAfterValue(newText);
                    }
                    reportConfigDetailService.insertSelective(configDetail);
                }
            }
        }
    }

    /**
     * Intersects the codes registered for "cbrc" with those granted to the current portal user;
     * customization and reportingFile both use it.
     */
    public List<String> getSystemReportByUser(){
        OsrtReport example = new OsrtReport();
        example.setSystemCode("cbrc");
        List<String> sysReportCodes = (List<String>)CollectionUtils.collect(osrtReportService.select(example), new Transformer() {
            @Override
            public Object transform(Object item) {
                OsrtReport report = (OsrtReport)item;
                return report.getReportCode();
            }
        });
        // The portal service bean is looked up by name on each call to read the current user name.
        String userName = ((PortalService)SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
        List<String> reportCodes = groupInfoService.getReportByUser(userName);
        reportCodes.retainAll(sysReportCodes);
        return reportCodes;
    }
}
