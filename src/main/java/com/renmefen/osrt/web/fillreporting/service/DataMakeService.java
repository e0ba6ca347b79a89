/*
 * Generates report data by running make formulas for each organ and report, then records a make
 * status row for each organ, report and period. doMake loads formulas through FormulaService and
 * passes them to doMakeMethod, and only then calls reportStatus. doMakeInTask generates nothing
 * itself: it packs the request into JSON task parameters and saves tasks through initTask.
 * makePrevCheck only reads: it reports which organ and report pairs already have a make or
 * levelling status and whether overwriting is allowed.
 */
package com.renmefen.osrt.web.fillreporting.service;

import com.alibaba.fastjson.JSONObject;
import com.ec.report.core.engine.ReportChange;
import com.ec.report.core.service.ReportDataDAOFactory;
import com.ec.report.core.service.impl.ReportDataServiceImpl;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.fillreporting.builder.OperatioStatus;
import com.renmefen.osrt.web.fillreporting.mapper.ReportStatusMapper;
import com.renmefen.osrt.web.fillreporting.model.ReportStatus;
import com.renmefen.quartz.web.model.Task;
import com.renmefen.quartz.web.service.TaskService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.design.service.TargetTableService;
import com.renmefen.report.web.dsmanager.model.FormulaEntity;
import com.renmefen.report.web.dsmanager.service.FormulaService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

@Service("osrt/dataMakeService")
public class DataMakeService {

	@Resource
	private FormulaService formulaService;

	@Resource
	private ReportService reportService;

	@Resource
	private TargetTableService targetTableService;

	@Resource(name="qrtztaskservice")
	private TaskService taskService;

	@Resource
	private ReportStatusMapper reportStatusMapper;

	@Resource
	private TreeCacheService treeCacheService;

	/**
	 * Not required at startup, but reportStatus opens its batch session from it, so doMake needs
	 * it to be present.
	 */
	@Autowired(required = false)
	@Qualifier("osrtSqlSessionTemplate")
	private SqlSessionTemplate sqlSessionTemplate;

    /**
     * Report and organ codes arrive as String arrays. The same arrays drive both generation and
     * status writing, so a status row is written for every organ and report pair, even where no
     * formula existed.
     */
    public void doMake(Dto in, DtoImpl out) throws ParseException{
		String[] reportCodes = in.get("reportCodes");
		String[] organCodes = in.get("organCodes");
		String date = in.getString("date");
		String topOrgan = in.getString("topOrganCode");
		List<FormulaEntity> formulas = formulaService.getFormulaByReportsAndType(reportCodes,organCodes,FormulaService.MAKE_FORMULA,date,topOrgan);
		// Generation runs before the status update, so an exception from generation leaves no make
		// status behind.
		doMakeMethod(formulas,reportCodes,organCodes,topOrgan,date);
		//添加填报状态
		reportStatus(organCodes,reportCodes,date);
	}

	//生成指标计算定义
	public void doMakeInTask(Dto in, DtoImpl out) throws ParseException {
		// Unlike doMake, the codes arrive here as comma-separated strings, because they are copied
		// into task parameters rather than processed now.
		String reportCodes = in.getString("reportCodes");
		String organCodes = in.getString("organCodes");
		String date = in.getString("date");
		String topOrgan = in.getString("topOrganCode");
		Task task = in.get("task");
		Map<String, String> taskParam = new HashMap<String, String>();
		taskParam.put("topOrganCode", topOrgan);
		taskParam.put("reportCodes", StringUtils.join(new String[]{reportCodes, ","}));
		// Every dash is removed from the date string before it is stored among the task
		// parameters.
		taskParam.put("date", date.replaceAll("-", ""));

		String[] allOrgans = organCodes.split(",");
		// Fewer than 100 organs give one task under the original name. 100 or more are split into
		// chunks of 100, one task per chunk. For example, 250 organs flush at i=99, 199 and 249,
		// giving tasks name_100, name_200 and name_250. Exactly 100 organs take the chunked branch
		// and yield one task, name_100.
		if (allOrgans.length < 100) {
			taskParam.put("organCodes", organCodes);
			initTask(task.getTaskName(), task.getTaskGroup().getPkid(), task.getTaskFlow().getPkid(), taskParam);
			//调用快速添加任务
		} else {
			List<String> organs = new ArrayList<String>();
			for (int i = 0; i < allOrgans.length; i++) {
				String organ = allOrgans[i];
				organs.add(organ);
				// A chunk is flushed when it reaches 100 entries or at the last organ, so a final
				// partial chunk is still turned into a task.
				if (organs.size() == 100 || i == allOrgans.length - 1) {
					// The same taskParam map is reused, so each chunk overwrites the previous value
					// before it is serialized.
					taskParam.put("organCodes", StringUtils.join(organs.toArray(), ","));
					// The suffix is the 1-based position of the chunk's last organ, which keeps
					// the chunk task names distinct.
					initTask(
							task.getTaskName()+"_"+(i+1)
							, task.getTaskGroup().getPkid()
							, task.getTaskFlow().getPkid()
							, taskParam
					);
					// Clearing after each flush starts the next chunk empty. initTask has already
					// turned the parameters into a JSON string, so clearing does not alter the
					// saved task.
					organs.clear();
				}
			}
		}

	}

	//判断是否已生成
	public void makePrevCheck(Dto in, DtoImpl out) throws ParseException {
		// Writes nothing. It only fills out with a result map holding the cover flag and a status
		// list.
		String[] reportCodes = in.get("reportCodes");
		String[] organCodes = in.get("organCodes");
		String date = in.getString("date");
		String treeId = in.getString("treeId");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("codes", reportCodes);
		Map<String, String> reportNameMap = new HashMap<>();
		List<Report> reports = reportService.getReportsByCodes(params);
		for (Report report : reports) {
			reportNameMap.put(report.getCode(), report.getName());
		}
		// The requested reports' frequencies are collected and their duplicates dropped through
		// the HashSet. Each remaining frequency is turned into that frequency's period date, so
		// reports that share a frequency add only one date to the IN list.
		List<Integer> reportFrequency = (List<Integer>) CollectionUtils.collect(
				reports,
				new Transformer() {
					@Override
					public Object transform(Object o) {
						return ((Report) o).getFrequency();
					}
				}
		);
		List<Integer> frequencys = new ArrayList<Integer>(new HashSet<Integer>(reportFrequency));
		List<String> dates = new ArrayList<String>();
		for (Integer frequency : frequencys) {
			dates.add(ReportDateUtil.getFreqDateFormat(frequency, date));
		}
		Example example = new Example(ReportStatus.class);
		Example.Criteria criteria = example.createCriteria();
		// The five IN conditions are combined with AND. A row matches when its organ, report,
		// period date, status and operation type each fall in their lists, which means it was made
		// or levelled.
		criteria.andIn("organCode", Arrays.asList(organCodes));
		criteria.andIn("reportCode", Arrays.asList(reportCodes));
		criteria.andIn("reportDate", dates);
		criteria.andIn("status", Arrays.asList(OperatioStatus.MAKE_ADOPT,OperatioStatus.LEVELING_ADOPT));
		criteria.andIn("operatioType", Arrays.asList(OperatioStatus.MAKE, OperatioStatus.LEVELING));
		List<ReportStatus> reportStatusList = reportStatusMapper.selectByExample(example);
		Map<String, Object> result = new HashMap<String, Object>();
		// When the query finds no rows, the result keeps cover true and an empty status list.
		result.put("cover", true);
		List<CommonEntity> status = new ArrayList<CommonEntity>();
		result.put("status", status);
		for (ReportStatus reportStatus : reportStatusList){
			CommonEntity commonEntity = new CommonEntity();
			commonEntity.set("organCode", reportStatus.getOrganCode());
			commonEntity.set("reportCode", reportStatus.getReportCode());
			// The organ name is taken from the map the tree cache returns for that organ, looked
			// up by the organ's own code.
			commonEntity.set("organName", treeCacheService.getChildrens(treeId, reportStatus.getOrganCode(), 1).get(reportStatus.getOrganCode()));
			commonEntity.set("reportName", reportNameMap.get(reportStatus.getReportCode()));
			commonEntity.set("status", reportStatus.getStatus());
			// Any row with status 45 (levelled) disables overwriting
			// for the whole request.
			if (reportStatus.getStatus().equals(OperatioStatus.LEVELING_ADOPT)) {//已调平
				result.put("cover", false);
			}
			// Rows that are not levelled are labelled as generated, because the status filter
			// admits only make-adopted or levelled rows.
			if (reportStatus.getStatus().equals(OperatioStatus.LEVELING_ADOPT)) {//已调平
				commonEntity.set("statusName", "已调平");
			} else {
				commonEntity.set("statusName", "已生成");
			}
			status.add(commonEntity);
		}
		out.put("result", result);
	}

	//创建任务
	public void initTask(String taskName, String groupId, String flowId, Map<String, String> taskParam) {
		DtoImpl inParam = new DtoImpl();
		inParam.put("pkid", UUID.randomUUID().toString());
		inParam.put("taskName", taskName);
		inParam.put("groupId", groupId);
		inParam.put("flowId", flowId);
		inParam.put("taskParam", JSONObject.toJSONString(taskParam));
		inParam.put("taskType", 0);
		inParam.put("taskProcessor", "osrt/dataMakeTask");
		inParam.put("taskDesc", "");
		taskService.saveTask(inParam);
	}


	/**
	 * Groups formulas by report, merges each organ's own formulas with the top organ's, and
	 * generates data one formula at a time. Only report codes that are keys of formulaMap are
	 * processed. formulaMap stays empty when formulas is empty, and then nothing is generated.
	 */
	public void doMakeMethod(List<FormulaEntity> formulas, String[] reportCodes, String[] organCodes, String topOrgan, String date) throws ParseException {
		Map<String, List<FormulaEntity>> formulaMap = new HashMap<String, List<FormulaEntity>>();
		// Every requested report code gets a list once any formula exists, even a code with no
		// matching formulas. Such reports are looped over but generate nothing.
		for (FormulaEntity formulaEntity : formulas){
			for (String reportCode : reportCodes){
				List<FormulaEntity> repFormulas = formulaMap.get(reportCode);
				if (repFormulas == null){
					repFormulas = new ArrayList<FormulaEntity>();
					formulaMap.put(reportCode, repFormulas);
				}
				if (formulaEntity.getReportCode().equals(reportCode)) {
					repFormulas.add(formulaEntity);
				}
			}
		}
		for (String organ : organCodes) {
			for (String report : formulaMap.keySet()){
				//本机构的公式，非总部机构再补充总部的
				List<FormulaEntity> makeFormulas = new ArrayList<FormulaEntity>();
				List<FormulaEntity> organRepFormula = new ArrayList<FormulaEntity>();
				for (FormulaEntity repFormula : formulaMap.get(report)){
					if (repFormula.getOrgan_code().equals(organ)){
						organRepFormula.add(repFormula);
					}
				}
				makeFormulas.addAll(organRepFormula);
				// The top organ uses only its own formulas. Every other organ also inherits the
				// top organ's formulas, as handled below.
				if (!organ.equals(topOrgan)){
					List<FormulaEntity> topOrganRepFormula = new ArrayList<FormulaEntity>();
					for (FormulaEntity repFormula : formulaMap.get(report)){
						if (repFormula.getOrgan_code().equals(topOrgan)){
							topOrganRepFormula.add(repFormula);
						}
					}
					//如果没有分行的公式，直接取总部的
					if (organRepFormula.size() == 0){
						makeFormulas.addAll(topOrganRepFormula);
					} else {
						for (FormulaEntity topFormulaEntity : topOrganRepFormula){
							Boolean overridden = false;
							for (FormulaEntity organFormulaEntity : organRepFormula){
								//如果分行有总部的公式，可以不需要
								if (organFormulaEntity.getReport_id().equals(topFormulaEntity.getReport_id()) &&
										organFormulaEntity.getItem_id().equals(topFormulaEntity.getItem_id()) &&
										organFormulaEntity.getField_name().equals(topFormulaEntity.getField_name())){
									overridden = true;
									break;
								}
							}
							//没有就克隆一份总部的给分行自己
							if (!overridden){
								// The organ code is set on a clone, so the top-organ entity in
								// formulaMap stays as it was for the organs that follow.
								FormulaEntity topClone = topFormulaEntity.clone();
								topClone.setOrgan_code(organ);
								makeFormulas.add(topClone);
							}
						}
					}
				}
				for (FormulaEntity makeFormula : makeFormulas){
					String[][] formulaArrays = new String[1][2];
					//右边公式去掉{...}.前缀
					formulaArrays[0] = new String[]{makeFormula.getLeftFormula(), makeFormula.getFormula().replaceAll("\\{\\w+\\}.","")};
					// The frequency is looked up for each formula from the report key, and it
					// turns the entered date into that report's period date.
					Integer frequency = reportService.selectByPrimaryKey(report).getFrequency();
					String dateWithStage = ReportDateUtil.getFreqDateFormat(frequency, date);
					// A new service with an empty anonymous DAO factory is built for each formula,
					// so each call is handed exactly one left and right pair in formulaArrays.
					ReportDataServiceImpl reportDataService = new ReportDataServiceImpl();
					reportDataService.setReportDataDAOFactory(new ReportDataDAOFactory() {});
					// The change callback is empty, so any value changes reported during
					// generation are ignored.
					reportDataService.generateReportData(targetTableService.getTargetable(), makeFormula.getReport_id(), organ, formulaArrays, dateWithStage, new ReportChange() {
						@Override
						public void change(String formula, String oldvalue, String newvalue) {

						}
					});
				}
			}
		}
	}

	/**
	 * Upserts one make-adopted status row for each organ and report at the report's period date.
	 * Existence is checked through the injected mapper, while writes go through a batch session
	 * without autocommit, so nothing is written until commit. The finally block closes the session
	 * even when a lookup or write fails, and in that case the batch is never committed.
	 */
	public void reportStatus(String[] organs, String[] reports, String date) throws ParseException {
		SqlSession session = sqlSessionTemplate.getSqlSessionFactory().openSession(ExecutorType.BATCH, false);
		try {
		ReportStatusMapper reportStatusMapperBatch = session.getMapper(ReportStatusMapper.class);
		for (String organ : organs) {
			for (String report : reports){
				Example example = new Example(ReportStatus.class);
				Example.Criteria criteria = example.createCriteria();
				criteria.andEqualTo("organCode",organ);
				criteria.andEqualTo("reportCode",report);
				Integer frequency = reportService.selectByPrimaryKey(report).getFrequency();
				String reportDate = ReportDateUtil.getFreqDateFormat(frequency,date);
				criteria.andEqualTo("reportDate",reportDate);
				criteria.andEqualTo("status",OperatioStatus.MAKE_ADOPT);
				criteria.andEqualTo("operatioType",OperatioStatus.MAKE);
				List<ReportStatus> statusData = reportStatusMapper.selectByExample(example);
				// An existing match is updated selectively under the same example; otherwise a new
				// row is inserted. This keeps a single row across repeated runs.
				if (statusData.size() > 0) {
					reportStatusMapperBatch.updateByExampleSelective(new ReportStatus(organ,report,reportDate,OperatioStatus.MAKE,OperatioStatus.MAKE_ADOPT),example);
				} else {
					reportStatusMapperBatch.insertSelective(new ReportStatus(organ,report,reportDate,OperatioStatus.MAKE,OperatioStatus.MAKE_ADOPT));
				}
			}

		}
		session.commit();
		} finally {
			session.close();
		}
	}
}
