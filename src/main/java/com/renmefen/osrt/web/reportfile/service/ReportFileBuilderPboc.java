package com.renmefen.osrt.web.reportfile.service;

import com.alibaba.fastjson.JSONObject;
import com.ec.report.core.engine.json.ReportQuery;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.common.utils.db.ConnectionUtil;
import com.renmefen.common.utils.db.JdbcUtil;
import com.renmefen.osrt.web.customization.builder.PbocBuilder;
import com.renmefen.osrt.web.customization.builder.PbocSubmitTarget;
import com.renmefen.osrt.web.customization.model.OrganRefer;
import com.renmefen.osrt.web.customization.model.ReportConfig;
import com.renmefen.osrt.web.fillreporting.service.FillreportingService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.model.DataSetEntity;
import com.renmefen.report.web.dsmanager.model.DataSourceEntity;
import com.renmefen.report.web.dsmanager.model.StorageEntity;
import com.renmefen.report.web.dsmanager.model.StorageMappingEntity;
import com.renmefen.report.web.dsmanager.service.DataSetService;
import com.renmefen.report.web.dsmanager.service.DataSourceService;
import com.renmefen.report.web.dsmanager.service.StorageMappingService;
import com.renmefen.report.web.dsmanager.service.StorageService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.ReportEntrySystemParamsHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Component;

/**
 * This is a Spring singleton, so build() keeps the request maps in local variables.
 */
@Component("reportFileBuilderPboc")
public class ReportFileBuilderPboc implements ReportFileBuilder{
	
	@Resource
	private StorageMappingService storageMappingService;
	
	@Resource
	private DataSetService dataSetService;
	
	@Resource
	private StorageService storageService;
	
	@Resource
	private DataSourceService dataSourceService;
	
	@Resource
	private ReportDataService reportDataService;

	@Resource
	private ReportService reportService;
	
	@Override
	public void build(Dto in, DtoImpl out) {
		// Input maps are keyed by organ code and by report code; reportConfig needs an entry for
		// every report code in reportFormat, or config.getConfigInfo() throws.
		Map<String, OrganRefer> organReferMap = in.get("organReferMap");
		Map<String, ReportFormat> reportFormatMap = in.get("reportFormat");
		Map<String, ReportConfig> reportConfigMap = in.get("reportConfig");
		String date = in.getString("date");
		HttpServletResponse response = in.get("response");
		List<String> idxContents = new ArrayList<String>();
		List<String> datContents = new ArrayList<String>();
		// Counts submit targets across all organs and reports, so each idx line gets a distinct
		// serial.
		int count = 0;
		for (String organCode : organReferMap.keySet()) {//每个机构
			for (String reportCode : reportFormatMap.keySet()) {//每个报表
				Report reportEntity = reportService.selectByPrimaryKey(reportCode);
				ReportConfig config = reportConfigMap.get(reportCode);
				// The report's config JSON is parsed into a PbocBuilder that supplies the unit,
				// the submit targets and the submit cells.
				PbocBuilder pbocBuilder = JSONObject.parseObject(config.getConfigInfo(), PbocBuilder.class);
				for(PbocSubmitTarget target : pbocBuilder.getSubmitTarget()){
					count++;
					// The third target gets key I000003; past 999999 only the last six digits are
					// kept, so keys start to repeat.
					String pkid = "I" + getKeyWord(count);
					// The idx fields are, in order: key, report code, organ code, refer-to
					// address, target attribute, currency, unit, data flag, the constant 1 and the
					// refer-to code.
					StringBuffer content = new StringBuffer(pkid);
					content.append("|" + reportCode);
					OrganRefer refer = organReferMap.get(organCode);
					content.append("|" + organCode);
					content.append("|" + refer.getReferToAddress());
					content.append("|" + target.getAttribute());
					content.append("|" + target.getCurrency());
					content.append("|" + pbocBuilder.getUnit());
					
					// A fresh entry is deserialized for every target, so the same report is
					// queried once per target.
					ReportEntry reportEntry = ReportEntryBuilder.deserializer(reportFormatMap.get(reportCode).getReportFormat());
					List<ReportQuery> querys = new ArrayList<ReportQuery>();
			        FillreportingService.organAndDateArea(querys, reportEntry);
			        Map<String, Object> params = new HashMap<String, Object>();
			        params.put("organId", organCode);
			        // The report date is reformatted for the report's frequency and used both in
			        // the data request and as the SQL date value.
			        try {
						// A date that cannot be parsed stops the export.
						params.put("reportDate", ReportDateUtil.getFreqDateFormat(reportEntity.getFrequency(),date));
					} catch (ParseException e) {
						throw new RuntimeException(e);
					}
			        Map<String, Object> resultMap = reportDataService.getReportBody(ReportEntryBuilder.serialize(reportEntry), params);
					// _report_body is the key under which the filled report entry comes back.
					ReportEntry entity = (ReportEntry)resultMap.get("_report_body");
					ReportEntrySystemParamsHelper.setSystemParams(entity);
					// reportFormatId is composed as reportCode/beginDate/endDate from the Report
					// entity.
					ReportEntrySystemParamsHelper.setSystemParams(entity, "reportFormatId", reportCode + "/" + reportEntity.getBeginDate() + "/" + reportEntity.getEndDate());
					
					// Only the report's first index set decides which storage is checked.
					DataSetEntity dataset = dataSetService.selectByPrimaryKey(entity.getIndexSets()[0]);
					StorageEntity storage = new StorageEntity();
					storage.setModelCode(dataset.getModelCode());
					// Storages are looked up by the dataset's model code; the first match is used,
					// and finding none aborts the export.
					List<StorageEntity> storages = storageService.select(storage);
					if(storages.size()==0){
						throw new RuntimeException("无存储规则！！");
					}
					storage = storages.get(0);
					// Each lookup takes the first source column mapped to ORGAN_ID, REPORT_ID or
					// REPORT_DATE; a missing mapping fails on get(0).
					String organCol = storageMappingService.getByMappingCol(storage.getModelCode(), storage.getRuleId(), "ORGAN_ID").get(0).getSrcCol();
					String indexCol = storageMappingService.getByMappingCol(storage.getModelCode(), storage.getRuleId(), "REPORT_ID").get(0).getSrcCol();
					String dateCol = storageMappingService.getByMappingCol(storage.getModelCode(), storage.getRuleId(), "REPORT_DATE").get(0).getSrcCol();
					// The table and column names come from the storage configuration and are
					// concatenated into the text, giving for example select * from T where A=? and
					// B=? and C=?.
					String sql = "select * from " + storage.getStoreContent();
					// 条件值以参数绑定
					sql = sql+ " where " + organCol + "=?" + " and " + indexCol + "=?" + " and " + dateCol + "=?";
					DataSourceEntity dataSource = dataSourceService.getDataSourceByCode(storage.getDscode());
					// The storage's data source settings are loaded into ConnectionUtil right
					// before the query runs.
					ConnectionUtil.init(dataSource.getDsdriver(), dataSource.getDsurl(), dataSource.getUsername(), dataSource.getUserpwd());
					// The SQL is HTML-unescaped before it runs; the three placeholders take the
					// organ code, the index set code and the formatted report date, in that order.
					List<Map<String, Object>> data =  JdbcUtil.selectList(StringEscapeUtils.unescapeHtml4(sql), new Object[] {organCode, dataset.getIndexsetCode(), params.get("reportDate")});
					if(data!=null && data.size()>0){
						// Flag 1 means stored rows exist for this organ, report and date, and only
						// then are dat lines produced; flag 0 below means none exist.
						content.append("|" + 1);
						List<List<CellDataMetaable>> allRowAndColumn = entity.getDataMeta().getCellDataMetas();
						for(List<CellDataMetaable> columns : allRowAndColumn){
							for(CellDataMetaable cell : columns){
								String generateFormula = cell.getGenerateFormat();
								// Formats are split on dots: the last segment must equal the
								// target code and the second becomes the dat item code. For
								// a.B01.X with target X, the dat line is key|B01|value.
								String[] formulaArray = generateFormula.split("\\.");
								if(pbocBuilder.getSubmitCell().contains(generateFormula) && formulaArray[formulaArray.length - 1].equals(target.getCode())){
									StringBuffer datContent = new StringBuffer(pkid);
									datContent.append("|" + formulaArray[1]);
									datContent.append("|" + cell.getData());
									// Lines in both files end with CRLF.
									datContent.append("\r\n");
									datContents.add(datContent.toString());
								}
							}
						}
					}else{
						content.append("|" + 0);
					}
					// The field after the data flag is always 1.
					content.append("|1");
					content.append("|" + refer.getReferToCode());
					content.append("\r\n");
					idxContents.add(content.toString());
				}
			}
		}
		try {
			// The zip streams straight to the response, so the headers are set first; the download
			// name is always pboc.zip.
			response.setContentType("APPLICATION/OCTET-STREAM");
			response.setHeader("Content-Disposition", "attachment; filename=pboc" + ".zip");
			ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
			// The idx entry is written before the dat entry, and each gets a random UUID file
			// name.
			buildIdx(idxContents,zos);
			buildDat(datContents,zos);
			// Closing the ZipOutputStream writes the central directory and also closes the
			// response stream.
			zos.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
	}
	
	private void buildIdx(List<String> idxContents,ZipOutputStream zos) {
		try {
			// closeEntry ends this entry on the shared stream before buildDat opens the next one.
			zos.putNextEntry(new ZipEntry(UUID.randomUUID() + ".idx"));
			for(String idxString : idxContents){
				// getBytes uses the platform default charset, so how non-ASCII text in the lines
				// is encoded depends on the server.
				zos.write(idxString.getBytes(),0,idxString.getBytes().length);
			}
			zos.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private void buildDat(List<String> datContents,ZipOutputStream zos) {
		try {
			// Mirrors buildIdx for the dat lines; an empty list still produces an empty dat entry.
			zos.putNextEntry(new ZipEntry(UUID.randomUUID() + ".dat"));
			for(String datString : datContents){
				zos.write(datString.getBytes(),0,datString.getBytes().length);
			}
			zos.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private void buildTxt() {
	}
	
	private static String getKeyWord(int serialNumber){
		// A new formatter is created on each call, so no NumberFormat, which is not thread-safe,
		// is shared across requests.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumIntegerDigits(6);
		// Six minimum and six maximum integer digits pad and truncate to exactly six, so 1 gives
		// 000001 and 1234567 gives 234567; grouping is off, so no separators appear.
		nf.setMinimumIntegerDigits(6);
		return nf.format(serialNumber);
	}
	
	public static void main(String[] args) {
		// Prints 000001.
		System.out.println(getKeyWord(1));
	}

}
