/*
 * Pools report data from an organ's subordinate organs into that organ, then records a pool status
 * for each pooled organ and report at the period date. doPool either pools a single organ or walks
 * the organ tree from the given node through execute, pooling each parent after its children, and
 * hands the visited organs to reportStatus. poolFormula picks the pool formulas that apply, groups
 * their item codes by report, index and field, and calls sumReportData once per index.
 * poolPrevCheck reuses the same walk only to collect organs, then reports existing pool or
 * levelling statuses without pooling anything.
 */
package com.renmefen.osrt.web.fillreporting.service;

import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.service.ReportDataDAOFactory;
import com.ec.report.core.service.impl.ReportDataServiceImpl;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.fillreporting.builder.OperatioStatus;
import com.renmefen.osrt.web.fillreporting.mapper.ReportStatusMapper;
import com.renmefen.osrt.web.fillreporting.model.ReportStatus;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.design.service.TargetTableService;
import com.renmefen.report.web.dsmanager.model.FormulaEntity;
import com.renmefen.report.web.dsmanager.service.FormulaService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.Node;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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

@Service("osrt/dataPoolService")
public class DataPoolService {

	@Resource
	private FormulaService formulaService;

	@Resource
	private TargetTableService targetTableService;

	@Resource
	private ReportService reportService;

	@Resource
	private TreeCacheService treeCacheService;

	@Resource
	private ReportStatusMapper reportStatusMapper;


	/**
	 * Optional at startup, but reportStatus opens its batch session from it.
	 */
	@Autowired(required = false)
	@Qualifier("osrtSqlSessionTemplate")
	private SqlSessionTemplate sqlSessionTemplate;

    public void doPool(Dto in, DtoImpl out) throws ParseException {
    	String[] reportCodes = in.get("reportCodes");
    	String organCode = in.getString("organCode");
		String date = in.getString("date");
		String treeId = in.getString("treeId");
		String poolType = in.getString("poolType");
		String topOrgan = in.getString("topOrganCode");

		// Collects the organs that will be marked as pooled. In stepwise mode execute fills it.
		List<String> poolOrgan = new ArrayList<String>();
		//直接汇总
    	if (poolType.equals("direct")) {
			poolFormula(reportCodes, organCode, treeId, date, topOrgan);
			poolOrgan.add(organCode);
		} else { //逐级汇总
			// Reads the static tree cache for treeId. The node of the requested organ becomes the
			// root of the walk.
			Map<String, Map<String, Node>> dicCache = TreeCacheService.getDicCache();
			Node node = dicCache.get(treeId).get(organCode);
			execute(reportCodes, organCode, treeId, date, node, poolOrgan, true, topOrgan);
		}
		// Status is written only after all pooling has finished, and only for the organs that were
		// collected.
		reportStatus(poolOrgan.toArray(new String[poolOrgan.size()]), reportCodes,date);
	}

	/**
	 * Recursive walk. An organ whose children list is non-null is added to poolOrgan before its
	 * subtree. When isPool is true it is pooled after all its children return, so lower levels are
	 * summed before their parent reads them. A node with null children is neither listed nor
	 * pooled. For example, with root A, child B and leaf C under B, the list becomes [A, B] and
	 * pooling runs for B, then A.
	 */
	public void execute(String[] reportCodes, String organCode, String treeId, String date, Node node, List<String> poolOrgan, Boolean isPool, String topOrgan) throws ParseException {
		List<Node> children = node.getChildren();
		if (null != children) {
			poolOrgan.add(organCode);
			for (Node child : children) {
				execute(reportCodes, child.getKey(), treeId, date, child, poolOrgan, isPool, topOrgan);
			}
			if (isPool) {
				poolFormula(reportCodes, organCode, treeId, date, topOrgan);
			}

		}

	}

	public void poolFormula(String[] reportCodes, String organCode, String treeId, String date, String topOrgan) throws ParseException {
		// organCode is wrapped into a one-element array for the formula lookup. The formulas are
		// then split into those of organCode and those of topOrgan.
		List<FormulaEntity> allFormula = formulaService.getFormulaByReportsAndType(reportCodes, organCode.split(","), FormulaService.POOL_FORMULA, date, topOrgan);
		//把分行的公式和总行的公式区分开来
		List<FormulaEntity> organPool = new ArrayList<FormulaEntity>();
		List<FormulaEntity> topOrganPool = new ArrayList<FormulaEntity>();
		List<FormulaEntity> formulas = new ArrayList<FormulaEntity>();
		for (FormulaEntity formula: allFormula){
			if (formula.getOrgan_code().equals(organCode)) {
				organPool.add(formula);
			}
			// This is not an else-if. When organCode equals topOrgan, a formula lands in both
			// lists, and each top formula is then matched by itself, so nothing is added twice.
			if (formula.getOrgan_code().equals(topOrgan)) {
				topOrganPool.add(formula);
			}
		}
		//如果分行没有定义公式，直接取总行的
		if (organPool.size() == 0) {
			formulas.addAll(topOrganPool );
		} else { //将分行的公式和总部的公式去掉重复
			formulas.addAll(organPool);
			for (FormulaEntity topFormula : topOrganPool) {
				boolean overridden = false;
				for (FormulaEntity organFormula : organPool) {
					// Branch and top formulas are matched by left formula only.
					if (topFormula.getLeftFormula().equals(organFormula.getLeftFormula())) {
						overridden = true;
						break;
					}
				}
				//如果总部公式分行没有的，需要把总部的汇总一下
				if (!overridden) {
					formulas.add(topFormula);
				}
			}
		}
		//获取下级机构
		List<String> subOrgans = treeCacheService.getChildren(treeId, organCode, 1);
		// The child lookup may include organCode itself, and it is removed so organCode is not
		// listed among its own sources. With no other children, the joined ID string is empty.
		subOrgans.remove(organCode);
		String subOrganIds = StringUtils.join(subOrgans.toArray(), ",");
		// <报表，<指标，<字段，分录ID列表>>>
		Map<String , Map<String, Map<String, String>>> formulasMap = new HashMap<String, Map<String,Map<String,String>>>();
		for (FormulaEntity formulaEntity : formulas) {
			String reportCode = formulaEntity.getReportCode();
			String indexCode = formulaEntity.getReport_id();
			String fieldCode = formulaEntity.getField_name();
			String itemCode = formulaEntity.getItem_id();
			Map<String, Map<String, String>> reportFormula = formulasMap.get(reportCode);
			if (reportFormula == null){
				reportFormula = new HashMap<String, Map<String,String>>();
				formulasMap.put(reportCode, reportFormula);
			}
			Map<String, String> indexFieldAndItem = reportFormula.get(indexCode);
			if (indexFieldAndItem == null) {
				indexFieldAndItem = new HashMap<String, String>();
				reportFormula.put(indexCode, indexFieldAndItem);
			}
			// Item codes for the same report, index and field are built into a quoted comma list.
			// For example, items I1 and then I2 give 'I1','I2', so one call covers them all.
			String items = indexFieldAndItem.get(fieldCode);
			if (items == null){
				indexFieldAndItem.put(fieldCode, "'"+itemCode+"'");
			} else {
				indexFieldAndItem.put(fieldCode, items + ",'" + itemCode + "'");
			}
		}
		//按报表逐一汇总
		for (String reportCode : formulasMap.keySet()){
			// The period date depends on each report's frequency, so it is computed per report
			// rather than once.
			Integer frequency = reportService.selectByPrimaryKey(reportCode).getFrequency();
			String dateWithStage = ReportDateUtil.getFreqDateFormat(frequency, date);
			Map<String, Map<String, String>> reportPoolFormula = formulasMap.get(reportCode);
			for (String indexCode :reportPoolFormula.keySet()){
				// Target support is fetched for each index at the period date. It is passed
				// together with the parent organ, the comma-joined subordinate IDs and the
				// field-to-items map.
				TargetSupport targetSupport = targetTableService.getTargetSupport(indexCode,dateWithStage);
				Map<String, String> fieldAndItems = reportPoolFormula.get(indexCode);
				// A fresh service with an empty anonymous DAO factory is created for each index.
				ReportDataServiceImpl reportDataService = new ReportDataServiceImpl();
				reportDataService.setReportDataDAOFactory(new ReportDataDAOFactory() {});
				reportDataService.sumReportData(indexCode, dateWithStage,organCode,subOrganIds,targetSupport,fieldAndItems);
			}
		}
	}

	/**
	 * Counterpart of doPool that only reads. It walks the same organs without pooling and fills
	 * out with the cover flag and status for rows already pooled or levelled.
	 */
	public void poolPrevCheck(Dto in, DtoImpl out) throws ParseException {
		String[] reportCodes = in.get("reportCodes");
		List<String> organCodes = new ArrayList<String>();
		String organCode = in.getString("organCode");
		String date = in.getString("date");
		String treeId = in.getString("treeId");
		String poolType = in.getString("poolType");
		//直接汇总
		if (poolType.equals("direct")) {
			organCodes.add(organCode);
		} else { //逐级汇总
			Map<String, Map<String, Node>> dicCache = TreeCacheService.getDicCache();
			Node node = dicCache.get(treeId).get(organCode);
			// With isPool false, execute only collects organs, and the empty topOrgan is never
			// used on that path.
			execute(reportCodes, organCode, treeId, date, node, organCodes, false, "");
		}


		Map<String, Object> params = new HashMap<String, Object>();
		params.put("codes", reportCodes);
		Map<String, String> reportNameMap = new HashMap<>();
		List<Report> reports = reportService.getReportsByCodes(params);
		for (Report report : reports) {
			reportNameMap.put(report.getCode(), report.getName());
		}
		List<Integer> reportFrequency = (List<Integer>) CollectionUtils.collect(
				reports,
				new Transformer() {
					@Override
					public Object transform(Object o) {
						return ((Report) o).getFrequency();
					}
				}
		);
		// Each distinct frequency yields one period date for the IN list.
		List<Integer> frequencys = new ArrayList<Integer>(new HashSet<Integer>(reportFrequency));
		List<String> dates = new ArrayList<String>();
		for (Integer frequency : frequencys) {
			dates.add(ReportDateUtil.getFreqDateFormat(frequency, date));
		}
		Example example = new Example(ReportStatus.class);
		Example.Criteria criteria = example.createCriteria();
		criteria.andIn("organCode", organCodes);
		criteria.andIn("reportCode", Arrays.asList(reportCodes));
		criteria.andIn("reportDate", dates);
		criteria.andIn("status", Arrays.asList(OperatioStatus.POOL_ADOPT,OperatioStatus.LEVELING_ADOPT));
		criteria.andIn("operatioType", Arrays.asList(OperatioStatus.POOL,OperatioStatus.LEVELING));
		// A leaf's stepwise walk collects no organs: nothing would be pooled, so nothing is found.
		List<ReportStatus> reportStatusList = organCodes.isEmpty() ? new ArrayList<ReportStatus>() : reportStatusMapper.selectByExample(example);
		Map<String, Object> result = new HashMap<String, Object>();
		// Given the status filter, any row that is not levelled must be pool-adopted. An empty
		// result keeps cover true with an empty list.
		result.put("cover", true);
		List<CommonEntity> status = new ArrayList<CommonEntity>();
		result.put("status", status);
		for (ReportStatus reportStatus : reportStatusList){
			CommonEntity commonEntity = new CommonEntity();
			commonEntity.set("organCode", reportStatus.getOrganCode());
			commonEntity.set("reportCode", reportStatus.getReportCode());
			// The organ name comes from the tree cache map for that organ, looked up by the
			// organ's own code.
			commonEntity.set("organName", treeCacheService.getChildrens(treeId, reportStatus.getOrganCode(), 1).get(reportStatus.getOrganCode()));
			commonEntity.set("reportName", reportNameMap.get(reportStatus.getReportCode()));
			commonEntity.set("status", reportStatus.getStatus());
			if (reportStatus.getStatus().equals(OperatioStatus.LEVELING_ADOPT)) {//已调平
				result.put("cover", false);
			}
			if (reportStatus.getStatus().equals(OperatioStatus.LEVELING_ADOPT)) {//已调平
				commonEntity.set("statusName", "已调平");
			} else {
				commonEntity.set("statusName", "已汇总");
			}
			status.add(commonEntity);
		}
		out.put("result", result);
	}

	/**
	 * The same upsert as the make status, but for pool-adopted rows of the pool operation type.
	 * Lookups use the injected mapper, writes are batched until the single commit, and the session
	 * is closed in finally.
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
				criteria.andEqualTo("status",OperatioStatus.POOL_ADOPT);
				criteria.andEqualTo("operatioType",OperatioStatus.POOL);
				List<ReportStatus> statusData = reportStatusMapper.selectByExample(example);
				if (statusData.size() > 0) {
					reportStatusMapperBatch.updateByExampleSelective(new ReportStatus(organ,report,reportDate,OperatioStatus.POOL,OperatioStatus.POOL_ADOPT),example);
				} else {
					reportStatusMapperBatch.insertSelective(new ReportStatus(organ,report,reportDate,OperatioStatus.POOL,OperatioStatus.POOL_ADOPT));
				}
			}

		}
		session.commit();
		} finally {
			session.close();
		}
	}

}
