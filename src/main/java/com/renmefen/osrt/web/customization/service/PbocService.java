/*
 * Checks and prepares regulatory reporting for chosen organisation codes and report codes.
 * checkOrganRefer lists organisations with no OrganRefer row, and checkReportConfig parses each
 * report's stored JSON config into a PbocBuilder and lists reports whose settings are missing or
 * incomplete. makePbocReportingFile loads OrganRefer rows, ReportFormat entries and ReportConfig
 * rows into maps keyed by code, puts them on the input Dto and passes it to
 * ReportFileBuilderPboc.build. The check methods write a result key to out only when they find a
 * problem, so an absent key means nothing was flagged.
 */
package com.renmefen.osrt.web.customization.service;

import com.alibaba.fastjson.JSONObject;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.DateUtils;
import com.renmefen.osrt.web.customization.builder.PbocBuilder;
import com.renmefen.osrt.web.customization.builder.PbocSubmitTarget;
import com.renmefen.osrt.web.customization.mapper.OrganReferMapper;
import com.renmefen.osrt.web.customization.mapper.ReportConfigMapper;
import com.renmefen.osrt.web.customization.model.OrganRefer;
import com.renmefen.osrt.web.customization.model.ReportConfig;
import com.renmefen.osrt.web.reportfile.service.ReportFileBuilderPboc;
import com.renmefen.report.web.design.mapper.ReportMapper;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service("osrt/pbocService")
public class PbocService {

	@Resource
	private OrganReferMapper organReferMapper;
	
	@Resource
	private ReportService reportService;
	
	@Resource
	private ReportConfigService reportConfigService;
	
	@Resource
	private ReportMapper reportMapper;
	
	@Resource
	private ReportFormatService reportFormatService;
	
	@Resource
	private ReportDataService reportDataService;
	
	@Resource
	private ReportConfigMapper reportConfigMapper;
	
	@Resource
	private ReportFileBuilderPboc reportFileBuilderPboc;

	@Resource
	private TreeCacheService treeCacheService;

	public void checkOrganRefer(Dto in, DtoImpl out){
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
		// removeAll below would throw on it. Example: codes [A, B, C] with refer rows for A and C
		// leave [B].
		List<String> organCodes = new ArrayList<>(Arrays.asList((String[]) in.get("organCodes")));
		String treeId = in.getString("treeId");
		Example example = new Example(OrganRefer.class);
		example.createCriteria().andIn("organId", organCodes);
		List<OrganRefer> refers = organReferMapper.selectByExample(example);
		List<String> hasReferOrganCode = (List<String>)CollectionUtils.collect(refers, new Transformer() {
			@Override
			public Object transform(Object o) {
				return ((OrganRefer) o).getOrganId();
			}
		});
		organCodes.removeAll(hasReferOrganCode);
		if (organCodes.size() != 0) {
			List<CommonEntity> noReferOrgan = new ArrayList<>();
			for (String code : organCodes) {
				CommonEntity organ = new CommonEntity();
				organ.set("code", code);
				// The display name is the entry for the code itself in the map that the tree cache
				// returns for this node at depth 1.
				organ.set("name", treeCacheService.getChildrens(treeId, code, 1).get(code));
				organ.set("status", "未配置机构编号");
				noReferOrgan.add(organ);
			}
			// Set only when at least one organisation lacks a refer row.
			out.put("noReferOrgan", noReferOrgan);
		}
	}

	public void checkReportConfig(Dto in, DtoImpl out) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IntrospectionException{
		List<String> reportCodes = new ArrayList<>(Arrays.asList((String[]) in.get("reportCodes")));
		Map<String, Object> params = new HashMap<>();
		params.put("codes", reportCodes);
		params.put("newDate", DateUtils.getDate());
		List<Report> reports = reportService.getReportsByCodes(params);
		List<CommonEntity> noConfigReports = new ArrayList<>();
		for (Report report : reports) {
			// The config row's primary key is the report code.
			ReportConfig config = reportConfigService.selectByPrimaryKey(report.getCode());
			if (config != null) {
				PbocBuilder pbocBuilder = JSONObject.parseObject(config.getConfigInfo(), PbocBuilder.class);
				Class clazz = pbocBuilder.getClass();
				// Each declared field of PbocBuilder is read through its bean getter.
				// PropertyDescriptor throws IntrospectionException if a field lacks a matching
				// getter or setter. getDeclaredFields gives no guaranteed order, which matters for
				// the break below.
				Field[] fields = clazz.getDeclaredFields();
				for(Field field:fields){
					// submitTarget is skipped here because it is checked inside the submitCell
					// branch.
					if (field.getName().equals("submitTarget"))
						continue;
					PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);   
					Method getMethod = pd.getReadMethod();
					// Checks in order: no cells, then no targets, then each cell whose last
					// dot-separated segment is not a target code. Example: with targets [T1, T2],
					// "X.Y.T1" passes and "X.Y.T3" adds an entry. One report can therefore add
					// several entries.
					if (field.getName().equals("submitCell")) {
						String status = "";
						List<String> submitCells = (List<String>) getMethod.invoke(pbocBuilder);
						if (submitCells == null || submitCells.size() == 0)
							status = "报表未配置上报单元格";
						else {
							List<PbocSubmitTarget> submitTargets = pbocBuilder.getSubmitTarget();
							if (submitTargets == null || submitTargets.size() == 0)
								status = "报表未配置上报指标属性";
							else {
								List<String> targetCodes = (List<String>)CollectionUtils.collect(submitTargets, new Transformer() {
									
									@Override
									public Object transform(Object o) {
										return ((PbocSubmitTarget) o).getCode();
									}
								});
								for (String submitCell : submitCells) {
									String [] formula = submitCell.split("\\.");
									// The target code is taken as the text after the last dot, so
									// a cell with no dot is compared whole.
									if (!targetCodes.contains(formula[formula.length -1])) {
										CommonEntity noConfig = new CommonEntity();
										noConfig.put("code", report.getCode());
										noConfig.put("name", report.getName());
										noConfig.put("status", "公式(" + submitCell + ")未配置上报指标属性");
										noConfigReports.add(noConfig);
									}
								}
							}
						}
						if (!status.equals("")) {
							CommonEntity noConfig = new CommonEntity();
							noConfig.put("code", report.getCode());
							noConfig.put("name", report.getName());
							noConfig.put("status", status);
							noConfigReports.add(noConfig);
						}
					}
					else {
						Object fieldValue = getMethod.invoke(pbocBuilder);
						// The first other null field adds one "incomplete" entry, and the break
						// stops checking that report's remaining fields. A submitCell field that
						// comes later in field order is then never checked.
						if (fieldValue == null) {
							CommonEntity noConfig = new CommonEntity();
							noConfig.put("code", report.getCode());
							noConfig.put("name", report.getName());
							noConfig.put("status", "报表未配置完整");
							noConfigReports.add(noConfig);
							break;
						}
							
					}
				}
			}
			else {
				// A report with no config row gets a single "not configured" entry.
				CommonEntity noConfig = new CommonEntity();
				noConfig.put("code", report.getCode());
				noConfig.put("name", report.getName());
				noConfig.put("status", "报表未配置");
				noConfigReports.add(noConfig);
			}
		}
		if (noConfigReports.size() != 0)
			out.put("noConfigReports", noConfigReports);
	}
	
	public void makePbocReportingFile(DtoImpl in, DtoImpl out){
		String [] organCodes = in.get("organCodes");
		String [] reportCodes = in.get("reportCodes");
		String date = in.getString("date");
		HttpServletResponse response = in.get("response");
		Map<String, OrganRefer> organReferMap = new HashMap<>();
		Example organExample = new Example(OrganRefer.class);
		// Keyed by organId. If two rows share an organId, the later one replaces the earlier.
		organExample.createCriteria().andIn("organId", Arrays.asList(organCodes));
		List<OrganRefer> refers = organReferMapper.selectByExample(organExample);
		for (OrganRefer organRefer : refers) {
			organReferMap.put(organRefer.getOrganId(), organRefer);
		}
		
		Map<String, ReportFormat> reportFormatMap = new HashMap<>();
		Example reportExample = new Example(Report.class);
		reportExample.createCriteria().andIn("code", Arrays.asList(reportCodes));
		List<Report> reportList = reportMapper.selectByExample(reportExample);
		for (Report report : reportList) {
			// Codes with no Report row get no format entry, so the builder sees no key for them.
			reportFormatMap.put(report.getCode(), reportFormatService.findReportFormat(report.getCode(), report.getBeginDate(), report.getEndDate()));
		}
		
		Map<String, ReportConfig> reportConfigMap = new HashMap<>();
		Example configExample = new Example(ReportConfig.class);
		// Configs are matched on reportId, the same report code used as the key.
		configExample.createCriteria().andIn("reportId", Arrays.asList(reportCodes));
		List<ReportConfig> configs = reportConfigMapper.selectByExample(configExample);
		for (ReportConfig config : configs) {
			reportConfigMap.put(config.getReportId(), config);
		}
		
		// The builder reads its inputs from these keys on the same Dto. The date and response are
		// put back under the keys they were read from.
		in.put("organReferMap", organReferMap);
		in.put("reportFormat", reportFormatMap);
		in.put("reportConfig", reportConfigMap);
		in.put("date", date);
		in.put("response", response);
		reportFileBuilderPboc.build(in, out);
	}
}
