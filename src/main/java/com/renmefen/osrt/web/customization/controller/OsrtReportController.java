/*
 * Spring MVC controller that lists, creates and configures reports and exports them to Excel for
 * the current portal user. Several endpoints get the user name from the "portalServiceImpl" bean
 * and limit results to the report codes that groupInfoService returns for that user. Listing and
 * export are handed to krmProcessService through DtoImpl maps whose __csname and __mdname entries
 * name the target service and method. Submit-cell settings are stored as JSON in ReportConfig,
 * keyed by report code and shaped by systemCode "pboc" or "cbrc"; keepSubmitDetail writes that
 * JSON and submitDatail reads it back.
 */
package com.renmefen.osrt.web.customization.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.PageHelper;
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
import com.renmefen.osrt.web.customization.builder.PbocBuilder;
import com.renmefen.osrt.web.customization.model.OsrtReport;
import com.renmefen.osrt.web.customization.model.ReportConfig;
import com.renmefen.osrt.web.customization.service.OsrtReportService;
import com.renmefen.osrt.web.customization.service.ReportConfigService;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.DictionaryUtil;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 报表控制层
 */
@Controller
@RequestMapping("osrt/osrtreport")
public class OsrtReportController extends BaseController {

    /**
     * Injected collaborators; the portal service is fetched from SpringContextHolder inside each
     * method rather than injected here.
     */
    @Resource
    private OsrtReportService osrtReportService;
    @Autowired
    private DictionaryUtil dictionary;
    @Resource
    private ReportService reportService;
    @Resource
    private ReportFormatService reportFormatService;
    @Resource
    private ReportConfigService reportConfigService;
    @Resource
    private GroupInfoService groupInfoService;
    @Autowired
    private KrmProcessService krmProcessService;

    @RequestMapping("/queryReportList")
    @ResponseBody
    public Object queryReportList(@RequestParam Map<String, Object> params) {
        // Valitation.checkMap returns null when the map passes; any other value is an error
        // message sent straight back to the caller.
        String resultMsg = Valitation.checkMap(params);
        if (resultMsg != null) {
            return Result.errorResult(resultMsg);
        }
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        String userName = ps.getPortalInfo("userName");
        List<String> reportCodes = groupInfoService.getReportByUser(userName);
        // A user with no assigned reports gets an empty success result, and the process service is
        // never called.
        if (reportCodes == null || reportCodes.size() == 0) {
            return Result.successResult();
        }
        params.put("reportCodes", reportCodes);
        if (params.get("frequencyArr") != null) {
            // A comma list such as "1,3" becomes the array ["1","3"] before the map is handed on.
            String[] frequencyArr = params.get("frequencyArr").toString().split(",");
            params.put("frequencyArr", frequencyArr);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("params", params);
        // __processType, __csname and __mdname tell krmProcessService which service method to run;
        // that method fills "out", which Result.dtoResult wraps, and any exception becomes a
        // generic error.
        in.put("__processType", 0);
        in.put("__csname", "report/reportService");
        in.put("__mdname", "queryReportList");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

    @RequestMapping("list")
    @ResponseBody
    public Object getOsrtReport(@RequestParam Map<String, Object> params) {
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        String userName = ps.getPortalInfo("userName");
        // reportCodes is narrowed in place by the retainAll calls below, so the final list is the
        // user's codes intersected with every filter supplied.
        List<String> reportCodes = groupInfoService.getReportByUser(userName);
        if (params.get("systemCode") != null) {
            OsrtReport example = new OsrtReport();
            example.setSystemCode(params.get("systemCode").toString());
            // Maps each OsrtReport registered under the requested systemCode to its report code.
            List<String> sysReportCodes = (List<String>) CollectionUtils.collect(osrtReportService.select(example), new Transformer() {
                @Override
                public Object transform(Object o) {
                    OsrtReport report = (OsrtReport) o;
                    return report.getReportCode();
                }
            });
            // If the system has no reports, an empty page is returned at once, because an
            // intersection with nothing would be empty anyway.
            if (sysReportCodes == null || sysReportCodes.size() == 0) {
                return JSONArray.toJSONString(new PageInfo(new ArrayList()));
            }
            // Keeps only codes present in both lists, e.g. user [A,B,C] and system [B,C,D] leave
            // [B,C].
            reportCodes.retainAll(sysReportCodes);
        }
        if (params.get("filterCodes") != null && !params.get("filterCodes").toString().equals("")) {
            // filterCodes "B,X" applied to [B,C] leaves [B]; an empty string skips this filter.
            List<String> codes = Arrays.asList(params.get("filterCodes").toString().split(","));
            reportCodes.retainAll(codes);
        }
        if (reportCodes == null || reportCodes.size() == 0) {
            return JSONArray.toJSONString(new PageInfo(new ArrayList()));
        }
        // PageHelper reads the paging values from params and pages the next query run on this
        // thread, which is getReportsByCodes below; the puts in between issue no queries.
        PageHelper.startPage(params);
        params.put("codes", reportCodes);
        // The current date is passed as newDate, and the request's "name" is copied to
        // "reportName" for the query.
        params.put("newDate", DateUtils.getDate());
        params.put("reportName", params.get("name"));
        return JSONArray.toJSONString(new PageInfo(reportService.getReportsByCodes(params)));
    }

    @RequestMapping("addReport")
    public String addReport(String systemId, Model model) {
        // Starts the designer from an empty format with the system parameters filled in, and
        // passes the user's organ, the agency dictionary and the target systemId to the design
        // view.
        String formatJson = ReportEntryBuilder.getEmptyFormatJson();
        ReportEntry entity = ReportEntryBuilder.deserializer(formatJson);
        ReportEntrySystemParamsHelper.setSystemParams(entity);
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        String organId = ps.getPortalInfo("userOrgan");
        model.addAttribute("formatJson", ReportEntryBuilder.serialize(entity));
        model.addAttribute("organCode", organId);
        model.addAttribute("agencys", dictionary.getDictionaryListByType("agencyType"));
        model.addAttribute("systemId", systemId);
        return "/report/design/reportformat";
    }

    @RequestMapping("doAddReport")
    @ResponseBody
    public Object doAddReport(@ModelAttribute("params") Map<String, Object> params) {
        logger.info("开始添加报表");
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        String organId = ps.getPortalInfo("userOrgan");
        Report report = new Report();
        // The String casts and the replace calls require code, name, beginDate and endDate to be
        // present as strings; hyphens are stripped, so yyyy-MM-dd becomes yyyyMMdd.
        report.setCode((String) params.get("code"));
        report.setName((String) params.get("name"));
        report.setBeginDate(((String) params.get("beginDate")).replace("-", ""));
        report.setEndDate(((String) params.get("endDate")).replace("-", ""));
        report.setOrganCode(organId);
        report.setReportType((String) params.get("reportType"));
        report.setDescription((String) params.get("description"));
        // frequency is required and must be numeric, or Integer.valueOf throws; showOrder is
        // optional and is skipped when absent or empty.
        report.setFrequency(Integer.valueOf(params.get("frequency").toString()));
        if (params.get("showOrder") != null && !params.get("showOrder").equals("")) {
            report.setShowOrder(Integer.valueOf((String) params.get("showOrder")));
        }
        String userName = ps.getPortalInfo("userName");
        report.setCreateid(userName);
        // The report is saved first, then an empty format under the same code, organ and stripped
        // date range, which is the key submitDatail later looks up, and finally an OsrtReport row
        // that links the code to the systemId.
        reportService.saveReport(report);
        reportFormatService.saveReportFormat(report.getCode(), report.getOrganCode(), report.getBeginDate(), report.getEndDate(), ReportEntryBuilder.getEmptyFormatJson());
        OsrtReport osrtReport = new OsrtReport();
        osrtReport.setReportCode(report.getCode());
        osrtReport.setReportName(report.getName());
        osrtReport.setSystemCode(params.get("systemId").toString());
        osrtReportService.insertSelective(osrtReport);
        return Result.successResult(report);
    }

    /**
     * 报送细节配置
     */
    @RequestMapping("submitDatail/{organCode}/{repCode}/{beginDate}/{endDate}/{systemCode}")
    public String submitDatail(Model model, @PathVariable String organCode, @PathVariable String repCode
            , @PathVariable String beginDate, @PathVariable String endDate, @PathVariable String systemCode) {
        // Looks up the format by code, organ and date range, then adds the system parameters plus
        // reportFormatId "repCode/beginDate/endDate" before re-serializing it for the view.
        ReportFormat format = reportFormatService.selectReportFormat(repCode, organCode, beginDate, endDate);
        ReportEntry entity = ReportEntryBuilder.deserializer(format.getReportFormat());
        ReportEntrySystemParamsHelper.setSystemParams(entity);
        ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", repCode + "/" + beginDate + "/" + endDate);
        format.setReportFormat(ReportEntryBuilder.serialize(entity));
        model.addAttribute("format", format);
        model.addAttribute("organCode", organCode);
        model.addAttribute("repCode", repCode);
        model.addAttribute("beginDate", beginDate);
        model.addAttribute("endDate", endDate);
        model.addAttribute("systemCode", systemCode);
        // Configuration is keyed by report code; without it the view is rendered with no
        // cellDetail.
        ReportConfig reportConfig = reportConfigService.selectByPrimaryKey(repCode);
        if (reportConfig == null) {
            return getBasePath() + "report-submitCell";
        }
        List<String> submitCell=null;
        // The same configInfo JSON is read as PbocBuilder or CbrcBuilder depending on systemCode;
        // only cbrc adds the ranges attribute, and any other code leaves submitCell null.
        if(systemCode.equals("pboc")){
            submitCell = JSONObject.parseObject(reportConfig.getConfigInfo(),PbocBuilder.class).getSubmitCell();
        }
        if(systemCode.equals("cbrc")){
            List<Integer[]> reportRanges = JSONObject.parseObject(reportConfig.getConfigInfo(),CbrcBuilder.class).getReportRanges();
            submitCell = JSONObject.parseObject(reportConfig.getConfigInfo(),CbrcBuilder.class).getSubmitCell();
            model.addAttribute("reportReanges",JSONArray.toJSONString(reportRanges));
        }
        // Every path returns the same view; the only difference is whether cellDetail is set.
        if (submitCell == null || submitCell.size() == 0) {
            return getBasePath() + "report-submitCell";
        }
        model.addAttribute("cellDetail", JSONArray.toJSONString(submitCell));
        return getBasePath() + "report-submitCell";
    }

    @RequestMapping("keepSubmitDetail")
    @ResponseBody
    public Object keepSubmitDetail(String reportId, String cellDetail,String reportRanges, String systemCode) {
        try {
            // Both JSON arguments are HTML-unescaped first, so text like &quot; becomes a real
            // quote before parsing.
            cellDetail = StringEscapeUtils.unescapeHtml4(cellDetail);
            reportRanges = StringEscapeUtils.unescapeHtml4(reportRanges);
            ReportConfig reportConfig = reportConfigService.selectByPrimaryKey(reportId);
            List<String> cellDetailList = JSONArray.parseArray(cellDetail, String.class);
            // Each range is an Integer array whose first element is the sort key below.
            List<Integer[]> reportRangesList = JSONArray.parseArray(reportRanges,Integer[].class);
            if (reportConfig != null) {
                // For an existing config, the stored JSON is parsed into its builder, only
                // submitCell (and the ranges for cbrc) is replaced, and the builder is serialized
                // back, so its other fields are kept.
                if(systemCode.equals("pboc")) {
                    PbocBuilder pbocBuilder = JSONObject.parseObject(reportConfig.getConfigInfo(), PbocBuilder.class);
                    pbocBuilder.setSubmitCell(cellDetailList);
                    reportConfig.setConfigInfo(JSONObject.toJSONString(pbocBuilder));
                }
                if(systemCode.equals("cbrc")){
                    CbrcBuilder cbrcBuilder = JSONObject.parseObject(reportConfig.getConfigInfo(), CbrcBuilder.class);
                    cbrcBuilder.setSubmitCell(cellDetailList);
                    // Ranges are sorted ascending by their first element, e.g. [[5,9],[1,3]]
                    // becomes [[1,3],[5,9]].
                    Collections.sort(reportRangesList, new Comparator<Integer[]>() {
                        @Override
                        public int compare(Integer[] o1, Integer[] o2) {
                            return o1[0].compareTo(o2[0]);
                        }
                    });
                    cbrcBuilder.setReportRanges(reportRangesList);
                    reportConfig.setConfigInfo(JSONObject.toJSONString(cbrcBuilder));
                }
                reportConfigService.updateByPrimaryKey(reportConfig);
            } else {
                // With no stored config, a plain map holding submitCell, plus sorted reportRanges
                // for cbrc, is serialized and inserted under reportId.
                reportConfig = new ReportConfig();
                Map<String, Object> json = new HashMap<>();
                json.put("submitCell", cellDetailList);
                if(systemCode.equals("cbrc")){
                    Collections.sort(reportRangesList, new Comparator<Integer[]>() {
                        @Override
                        public int compare(Integer[] o1, Integer[] o2) {
                            return o1[0].compareTo(o2[0]);
                        }
                    });
                    json.put("reportRanges",reportRangesList);

                }
                reportConfig.setConfigInfo(JSONObject.toJSONString(json));
                reportConfig.setReportId(reportId);
                reportConfigService.insertSelective(reportConfig);

            }
            return Result.successResult();
        } catch (Exception e) {
            return Result.errorResult();
        }
    }

    @RequestMapping("getOsrtReportTree")
    @ResponseBody
    public Object getOsrtReportTree(String frequency) {
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        String userName = ps.getPortalInfo("userName");
        // Returns the tree of the user's reports, filtered by the given frequency.
        List<String> reportCodes = groupInfoService.getReportByUser(userName);
        return reportService.getReportTreeByCodes(reportCodes, frequency);
    }

    /**
     * 报表导出首页
     */
    @RequestMapping("exportReports")
    public String reportExport(Model model) {
        // Frequency and report-type dictionaries supply the filter options on the export page.
        model.addAttribute("frequencyList", dictionary.getDictionaryListByType("frequency"));
        model.addAttribute("reportTypeList", dictionary.getDictionaryListByType("reportType"));
        return "osrt/reportExport/reportExport";
    }

    @RequestMapping("exportReportToExcel")
    public void exportReportToExcel(String treeId, String organId, String date, String codes, HttpServletResponse response) throws Exception {
        // Each row pairs a "null" check with a value and its message; a non-empty result means at
        // least one check failed and is thrown as a RuntimeException.
        String valitResult = Valitation.valit(new Object[][]{{"null", treeId, "", "机构树不能为null"}, {"null", organId, "", "机构编号不能为null"}, {"null", date, "", "日期不能为null"}, {"null", codes, "", "报表编号不能为null"}});
        if (!valitResult.equals("")) {
            throw new RuntimeException(valitResult);
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("__processType", 0);
        in.put("__csname", "osrt/osrtReportService");
        in.put("__mdname", "exportReportToExcel");
        in.put("treeId", treeId);
        // organId and codes are split on commas into arrays and hyphens are removed from date; the
        // response is passed along so the process service writes the Excel output, which is why
        // this method returns nothing.
        in.put("organId", organId.split(","));
        in.put("date", date.replace("-", ""));
        in.put("codes", codes.split(","));
        in.put("response", response);
        krmProcessService.doProcess(in, out);
    }

    /**
     * Request-mapping prefix, matching the class-level mapping.
     */
    protected String getBaseUrl() {
        return "osrt/osrtreport";
    }

    /**
     * View-path prefix that submitDatail uses to build "osrt/customization/report-submitCell".
     */
    protected String getBasePath() {
        return "osrt/customization/";
    }
}
