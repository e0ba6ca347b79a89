/*
 * Builds regulatory XML filings for a set of reports and checks beforehand that each report has a
 * complete stored configuration. checkReportConfig loads reports by code and parses each one's
 * JSON config into a CbrcBuilder. It then uses reflection to flag reports that have no config or
 * that have a null field. makeCbrcReportingFile loads each report's format, fills it with data for
 * one organ and period, and hands it with the parsed config to ReportFileBuilderCbrc. It streams
 * every resulting byte array to the HTTP response as one zip. Arguments arrive in an input Dto,
 * and results leave through an output Dto or the response.
 */
package com.renmefen.osrt.web.customization.service;

import com.alibaba.fastjson.JSONObject;
import com.ec.report.core.engine.json.ReportQuery;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.DateUtils;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.customization.builder.CbrcBuilder;
import com.renmefen.osrt.web.customization.model.ReportConfig;
import com.renmefen.osrt.web.fillreporting.service.FillreportingService;
import com.renmefen.osrt.web.reportfile.model.ReportConfigInfo;
import com.renmefen.osrt.web.reportfile.service.ReportFileBuilderCbrc;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

@Service("osrt/cbrcService")
public class CbrcService {
	
	@Resource
	private ReportService reportService;
	@Resource
	private ReportConfigService reportConfigService;
	@Resource
	private ReportFormatService reportFormatService;
	@Resource
	private ReportDataService reportDataService;
	@Resource
	private TreeCacheService treeCacheService;

	
	public void checkReportConfig(Dto in,DtoImpl out) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException{
		// reportCodes in the input must be a String array, or this cast fails.
		List<String> reportCodes = new ArrayList<String>(Arrays.asList((String[])in.get("reportCodes")));
		Map<String,Object> params=new HashMap<String, Object>();
		params.put("codes", reportCodes);
		params.put("newDate", DateUtils.getDate());
		List<Report> reports = reportService.getReportsByCodes(params);
		List<CommonEntity> noConfigReports = new ArrayList<CommonEntity>();
		for(Report report:reports){
			// Reports are matched to configs by report code, which is the config's primary key.
			ReportConfig config = reportConfigService.selectByPrimaryKey(report.getCode());
			if(config!=null){
				CbrcBuilder cbrcBuilder = JSONObject.parseObject(config.getConfigInfo(), CbrcBuilder.class);
				Class clazz = cbrcBuilder.getClass();
				// getDeclaredFields covers only fields declared on CbrcBuilder itself, not
				// inherited ones.
				Field[] fields = clazz.getDeclaredFields();
				for(Field field : fields){
					// submitCell and reportRanges are exempt, so a null in either does not mark
					// the report incomplete.
					if(field.getName().equals("submitCell")||field.getName().equals("reportRanges")){
						continue;
					}
					// PropertyDescriptor needs a standard getter and setter for each field name
					// and throws IntrospectionException otherwise.
					PropertyDescriptor pd = new PropertyDescriptor(field.getName(),clazz);
					Method getMethod = pd.getReadMethod();
					Object fieldValue = getMethod.invoke(cbrcBuilder);
					// The first null field marks the report, and break stops the scan, so each
					// report is listed at most once.
					if(fieldValue==null){
						CommonEntity noConfig = new CommonEntity();
						noConfig.put("code", report.getCode());
						noConfig.put("name", report.getName());
						noConfig.put("status","\u62a5\u8868\u672a\u914d\u7f6e\u5b8c\u6574");
						noConfigReports.add(noConfig);
						break;
					}
				}
			}else{
				// A report with no config row gets its own status string, distinct from the
				// incomplete case.
				CommonEntity noConfig = new CommonEntity();
				noConfig.put("code", report.getCode());
				noConfig.put("name", report.getName());
				noConfig.put("status","\u62a5\u8868\u672a\u914d\u7f6e");
				noConfigReports.add(noConfig);
			}
		}
		// When every report is configured, noConfigReports is left out of out entirely instead of
		// being set to an empty list.
		if(noConfigReports.size()!=0){
			out.put("noConfigReports", noConfigReports);
		}
	}
	
	public void makeCbrcReportingFile(DtoImpl in,DtoImpl out) throws IOException, ParseException{
		String organCode = in.getString("organCode");
		String[] reportCodes = in.get("reportCodes");
		String date = in.getString("date");
		String treeId = in.getString("treeId");
		HttpServletResponse response = in.get("response");
		// Keyed by report code, so a code listed twice yields one file, with the later build
		// replacing the earlier one.
		Map<String,byte[]> fileContent = new HashMap<String, byte[]>();
		for(String reportCode:reportCodes){
			Report reportEntity = reportService.selectByPrimaryKey(reportCode);
			ReportFormat format = reportFormatService.findReportFormat(reportEntity.getCode(), reportEntity.getBeginDate(), reportEntity.getEndDate());
			ReportConfig config = reportConfigService.selectByPrimaryKey(reportCode);
			CbrcBuilder cbrcBuilder = JSONObject.parseObject(config.getConfigInfo(), CbrcBuilder.class);
			// The requested date is converted into the report's period date according to its
			// frequency.
			String reportDate = ReportDateUtil.getFreqDateFormat(reportEntity.getFrequency(), date);
			ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());
			List<ReportQuery> querys = new ArrayList<ReportQuery>();
			FillreportingService.organAndDateArea(querys, reportEntry);
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("organId",organCode);
			params.put("reportDate", reportDate);
			// The format is serialized back to a string and queried with the organ and report
			// date; the filled entry comes back under _report_body.
			Map<String, Object> resultMap =reportDataService.getReportBody(ReportEntryBuilder.serialize(reportEntry),params);
			ReportEntry entity = (ReportEntry) resultMap.get("_report_body");
			ReportEntrySystemParamsHelper.setSystemParams(entity);
			// reportFormatId joins the code, begin date and end date with slashes.
			ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", reportCode+"/"+reportEntity.getBeginDate()+"/"+reportEntity.getEndDate());
			DtoImpl builderFileIn = new DtoImpl();
			DtoImpl builderFileOut = new DtoImpl();
			builderFileIn.put("entry", entity);
			// The organ's display name is the value stored under organCode itself in what
			// getChildrens returns for this tree.
			String organName = treeCacheService.getChildrens(treeId, organCode, 1).get(organCode);
			// The three empty strings fill constructor slots this export leaves blank.
			ReportConfigInfo configInfo = new ReportConfigInfo(organCode, organName, reportCode, reportEntity.getName(), reportDate, "", "", "", cbrcBuilder);
			builderFileIn.put("bean", configInfo);
			new ReportFileBuilderCbrc().build(builderFileIn, builderFileOut);
			// The builder returns the finished file as byteArray in its output Dto.
			fileContent.put(reportCode, (byte[]) builderFileOut.get("byteArray"));
		}
		
		// Headers are set before the zip writes anything to the response stream.
		response.setContentType("APPLICATION/OCTET-STREAM");
		response.setHeader("Content-Disposition", "attachment; filename="
			          + "cbrc.zip");
		// try-with-resources closes the zip, which also writes the archive's directory, even when
		// a write fails.
		try (ZipOutputStream zos = new ZipOutputStream(response.getOutputStream())) {
			for(String repCode:fileContent.keySet()){
				byte[] bytes = fileContent.get(repCode);
				// Entries are named code_organ.xml, for example R1_001.xml for report R1 and organ
				// 001.
				zos.putNextEntry(new ZipEntry(repCode+"_"+organCode+".xml"));
				zos.write(bytes, 0, bytes.length);
				zos.closeEntry();
			}
		}
	}
}
