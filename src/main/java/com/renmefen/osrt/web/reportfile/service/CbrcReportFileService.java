/*
 * Packages report files for a comma-separated list of report ids into one zip archive and writes
 * it to the HTTP response. Inputs come from the Dto keys reportIds, reportDate, organId and
 * response. The map collects file name to file bytes, and each of its entries becomes one zip
 * entry. The archive is named after the URL-encoded report date.
 */
package com.renmefen.osrt.web.reportfile.service;

import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.reportfile.model.ReportConfigInfo;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

@Service("osrt/cbrcReportFileService")
public class CbrcReportFileService {
	
	@Resource
	private ReportFormatService reportFormatService;
	
	@Resource
	private ReportService reportService;
	
	@Resource
	private ReportDataService reportDataService;
	
	@SuppressWarnings("unused")
	public void buildReportFile(Dto in,DtoImpl out) throws IOException{
		// reportIds must be non-null; with no commas the split yields a single id, and an empty
		// string yields one empty id.
		String reportIds = in.getString("reportIds");
		String reportDate = in.getString("reportDate");
		String organId = in.getString("organId");
		// The servlet response travels inside the Dto, and the finished archive is written
		// straight to its output stream at the end.
		HttpServletResponse response = in.get("response");
		String[] reportIdArr = reportIds.split(",");
		// Maps file name to file content; a second put under the same name replaces the first, so
		// each name yields at most one zip entry.
		Map<String,byte[]> map = new HashMap<String,byte[]>();
		for (String reportId : reportIdArr) {
			ReportFormat format = null;
			if (null == format) {
				throw new RuntimeException("该维度[repCode:" + reportId + ",reportDate:" + reportDate + "]的报表对应的模板不存在!");
			}
			
			Map<String, Object> resultMap = null;
			ReportEntry entity = (ReportEntry)resultMap.get("_report_body");
			entity.refreshProperties();

			ReportEntrySystemParamsHelper.setSystemParams(entity);
			// The reportFormatId parameter is composed as id/beginDate/endDate; for report id A1
			// it reads A1, a slash, the format's begin date, a slash and its end date.
			ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", 
					reportId + "/" + format.getBeginDate() + "/" + format.getEndDate());
			
			ReportConfigInfo bean = null;
			ReportFileBuilderCbrc fileBuilder = new ReportFileBuilderCbrc();
		}
		//压缩并返回
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The archive is assembled in memory, so it is complete before any byte reaches the
		// response.
		ZipOutputStream zipOut = new ZipOutputStream(byteArrayOutputStream);
		Set<Map.Entry<String, byte[]>> entries = map.entrySet();
		for (Map.Entry<String, byte[]> entry : entries) {
			// Each map key becomes the entry name inside the archive; HashMap keeps no order, so
			// the entry order is not predictable.
			zipOut.putNextEntry(new ZipEntry(entry.getKey()));
			zipOut.write(entry.getValue());
		}
		// Closing writes the zip central directory, so the buffer holds a valid archive only after
		// this call, which must come before toByteArray.
		zipOut.close();
		// The file name is the URL-encoded report date plus .zip, so a space in the date becomes a
		// plus sign; no content type is set here.
		response.setHeader("Content-disposition", "attachment; filename=" +  URLEncoder.encode(reportDate, "UTF-8") + ".zip");
		response.getOutputStream().write(byteArrayOutputStream.toByteArray());
	}

	
}
