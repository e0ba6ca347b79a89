/*
 * Saves and looks up supervision explanation rows. batchAddSuperviseElplain inserts
 * spreadsheet-like rows through a MyBatis batch session and commits once at the end.
 * getFormulaSuperviseElplain resolves a split formula to one stored explanation, then adds the
 * dataset, dimension and metric names looked up through the other services.
 */
package com.renmefen.osrt.web.customization.service;

import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.osrt.web.customization.mapper.SuperviseElplainMapper;
import com.renmefen.osrt.web.customization.model.SuperviseElplain;
import com.renmefen.report.web.dsmanager.service.DataSetService;
import com.renmefen.report.web.dsmanager.service.DimensionService;
import com.renmefen.report.web.dsmanager.service.MetricService;

import java.util.List;

import javax.annotation.Resource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("osrt/superviseElplainService")
public class SuperviseElplainService extends ServiceMybatis<SuperviseElplain> {
	
	/**
	 * Optional injection: without an osrtSqlSessionTemplate bean this stays null and
	 * batchAddSuperviseElplain cannot open a session.
	 */
	@Autowired(required = false)
	@Qualifier("osrtSqlSessionTemplate")
	private SqlSessionTemplate sqlSessionTemplate;
	
	@Resource
	private DataSetService dataSetService;
	
	@Resource
	private DimensionService dimensionService;
	
	@Resource
	private MetricService metricService;

	public void batchAddSuperviseElplain(Dto in, DtoImpl out) {
		List<Object> explains = in.getList("explains");
		// Opens a batch executor with auto-commit off, so inserts queue up until the commit below.
		SqlSession session = sqlSessionTemplate.getSqlSessionFactory().openSession(ExecutorType.BATCH, false);   
		try {
			SuperviseElplainMapper superviseElplainMapper= session.getMapper(SuperviseElplainMapper.class);
			SuperviseElplain superviseElplain = new SuperviseElplain();
			// Each row must be a list of at least five strings, in this order: index code, item
			// code, target code, version, explanation. A shorter row throws before the commit, and
			// the finally block then closes the session without committing.
			for (Object object : explains) {
				List<String> row = (List<String>)object;
				superviseElplain.setIndexCode(row.get(0));
				superviseElplain.setItemCode(row.get(1));
				superviseElplain.setTargetCode(row.get(2));
				superviseElplain.setVaersion(row.get(3));
				superviseElplain.setExplain(row.get(4));
				superviseElplainMapper.insertSelective(superviseElplain);
				
			}
			// A single commit flushes and stores all queued inserts together.
			session.commit(); 
		} finally {
			session.close();
		}
	}
	
	public void getFormulaSuperviseElplain(Dto in, DtoImpl out) {
		CommonEntity result = new CommonEntity();
		// The formula parts give the index code first, the item code second and the target code
		// last. Example: ["I1", "D2", "M3"] looks up index I1, item D2, target M3. The version is
		// not part of the lookup.
		String [] formula = in.get("formula");
		SuperviseElplain superviseElplain = new SuperviseElplain();
		superviseElplain.setIndexCode(formula[0]);
		superviseElplain.setItemCode(formula[1]);
		superviseElplain.setTargetCode(formula[formula.length - 1]);
		superviseElplain = this.selectOne(superviseElplain);
		if (superviseElplain != null) {
			result.put("indexCode", superviseElplain.getIndexCode());
			result.put("indexName", dataSetService.selectByPrimaryKey(superviseElplain.getIndexCode()).getIndexsetName());
			result.put("itemName", dimensionService.getDimensionByCodeAndIndexsetCode(superviseElplain.getIndexCode(), superviseElplain.getItemCode()).getItem_name());
			result.put("targetName", metricService.getMetricByCodeAndIndexsetCode(superviseElplain.getIndexCode(), superviseElplain.getTargetCode()).getTarget_name());
			result.put("explain", superviseElplain.getExplain());
			result.put("version", superviseElplain.getVaersion());
			// The result key is set only when a matching explanation exists.
			out.put("superviseExplain", result);
		}
	}
	

}
