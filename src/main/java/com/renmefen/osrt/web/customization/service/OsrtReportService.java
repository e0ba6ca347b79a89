/*
 * Lists reports with optional paging and exports report data as Excel workbooks zipped into the
 * HTTP response. The two query methods delegate to the mapper, and the list query wraps its result
 * in a PageInfo. exportReportToExcel loops over every organ and, within it, every report code. It
 * fills each report's format with data for that organ and the frequency-adjusted date, renders it
 * with ExcelBuilderPoi, and writes it as an .xls entry in a folder for that organ.
 */
package com.renmefen.osrt.web.customization.service;

import com.ec.report.core.engine.json.ReportQuery;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.customization.mapper.OsrtReportMapper;
import com.renmefen.osrt.web.customization.model.OsrtReport;
import com.renmefen.osrt.web.fillreporting.service.FillreportingService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.report.model.poi.ExcelBuilderPoi;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

@Service("osrt/osrtReportService")
public class OsrtReportService extends ServiceMybatis<OsrtReport>{
	
	@Resource
	private OsrtReportMapper osrtReportMapper;
	@Resource
	private TreeCacheService treeCacheService;
	@Resource
	private ReportFormatService reportFormatService;
	@Resource
	private ReportService reportService;
	@Resource
	private ReportDataService reportDataService;

	public PageInfo<OsrtReport> selectOsrtReportByParams(Map<String, Object> params){
		// Paging starts only when isPage is absent, so any value for isPage, even false, returns
		// the full list. PageHelper reads its page settings from the same map and applies them to
		// the next query on this thread.
		if (params.get("isPage") == null) {
			PageHelper.startPage(params);
		}
		return new PageInfo<OsrtReport>(osrtReportMapper.selectOsrtReportByParams(params));
	}
	
	public List<CommonEntity> getAllSystem(){
		return osrtReportMapper.getAllSystem();
	}
	
	public void exportReportToExcel(Dto in, DtoImpl out)throws IOException, ParseException{
		String treeId = in.getString("treeId");
		String[] organIds = in.get("organId");
		String date = in.getString("date");
		String[] codes = in.get("codes");
		HttpServletResponse response = in.get("response");
	
		// Creating the zip writes nothing yet, so the headers set next still take effect.
		ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
		
		response.setContentType("APPLICATION/OCTET-STREAM");
		response.setHeader("Content-Disposition", "attachment; filename="
		          + "report.zip");
		for(String organ:organIds){
		String organName = treeCacheService.getChildrens(treeId, organ, 1).get(organ);
		// Each organ gets a folder named name(code)/, for example Head(001)/; the trailing slash
		// makes the empty entry a directory.
		String directory = organName+"("+organ+")/";
		zos.putNextEntry(new ZipEntry(directory));
        zos.closeEntry();
		for(String code:codes){
			Report report = reportService.selectByPrimaryKey(code);
			
			Map<String,Object> params=new HashMap<String,Object>();
			params.put("organId",organ);
			// Reports can have different frequencies, so the report date is recomputed for each
			// code.
			params.put("reportDate", ReportDateUtil.getFreqDateFormat(report.getFrequency(), date));	
			params.put("isExport", true);
		
			
			ReportFormat format= reportFormatService.findReportFormat(report.getCode(), report.getBeginDate(), report.getEndDate());
			// A missing format stops the whole export partway, after earlier entries have already
			// gone into the zip stream.
			if(null == format){
				throw new RuntimeException("\u8be5\u7ef4\u5ea6[repCode:"+ report.getCode() +",beginDate:"+ report.getBeginDate() + ",endDate"+ report.getEndDate()+ "]\u7684\u6307\u6807\u96c6\u5bf9\u5e94\u7684\u6a21\u677f\u4e0d\u5b58\u5728!");
			}
			ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());
			List<ReportQuery> querys = new ArrayList<ReportQuery>();
			FillreportingService.organAndDateArea(querys, reportEntry);
			Map<String, Object> resultMap =reportDataService.getReportBody(ReportEntryBuilder.serialize(reportEntry),params);
			ReportEntry entity = (ReportEntry) resultMap.get("_report_body");
			entity.refreshProperties();
			ReportEntrySystemParamsHelper.setSystemParams(entity);
			ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", report.getCode()+"/"+report.getBeginDate()+"/"+report.getEndDate());
			ExcelBuilderPoi excelBuilder = new ExcelBuilderPoi();
			excelBuilder.build(entity);
			
			// The workbook is rendered into memory first so it can be copied into the zip entry.
			ByteArrayOutputStream excelByte = new ByteArrayOutputStream();
			excelBuilder.write(excelByte);
			byte[] content = excelByte.toByteArray();
			ByteArrayInputStream is = new ByteArrayInputStream(content);
            BufferedInputStream bis = new BufferedInputStream(is);
            // Entry paths sit under the organ folder, for example Head(001)/Balance(R1).xls.
            String reportFileName = directory+report.getName() + "(" + report.getCode() + ").xls";
            zos.putNextEntry(new ZipEntry(reportFileName));
            int len =0;
            // Copies the buffered workbook into the current entry in chunks until read reports no
            // more data.
            while ((len=bis.read(content)) > 0) {
                zos.write(content, 0, len);
            }
            is.close();
            bis.close();
    		zos.closeEntry();
		}
		}
		// Closing the zip writes the archive's directory and closes the response stream beneath
		// it.
		zos.close();
	}
}
