/*
 * Serves the pages and JSON endpoints for the "pboc" system's report configuration, organ mapping,
 * submit targets and reporting-file generation. Most handlers first narrow report codes to those
 * both registered for "pboc" and granted to the current portal user. Each report's settings live
 * as one JSON string in ReportConfig, parsed into PbocBuilder. Saving that config also writes one
 * ReportConfigDetail history row per changed property. Checks and file generation are passed to
 * krmProcessService as a DtoImpl that names the "osrt/pbocService" service and the method to run.
 */
package com.renmefen.osrt.web.customization.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.DateUtils;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.customization.builder.PbocBuilder;
import com.renmefen.osrt.web.customization.builder.PbocSubmitTarget;
import com.renmefen.osrt.web.customization.mapper.OrganReferMapper;
import com.renmefen.osrt.web.customization.model.OrganRefer;
import com.renmefen.osrt.web.customization.model.OsrtReport;
import com.renmefen.osrt.web.customization.model.ReportConfig;
import com.renmefen.osrt.web.customization.model.ReportConfigDetail;
import com.renmefen.osrt.web.customization.service.OsrtReportService;
import com.renmefen.osrt.web.customization.service.ReportConfigDetailService;
import com.renmefen.osrt.web.customization.service.ReportConfigService;
import com.renmefen.osrt.web.dictionary.mapper.OsrtDictionaryMapper;
import com.renmefen.osrt.web.dictionary.model.OsrtDictionary;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.mapper.MetricMapper;
import com.renmefen.report.web.dsmanager.model.MetricEntity;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;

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
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import tk.mybatis.mapper.entity.Example;

/**
 * 人行
 */
@Controller
@RequestMapping("osrt/pboc")
public class PbocController extends BaseController {
	
	@Resource
	private ReportConfigService reportConfigService;
	
	@Resource
	private ReportConfigDetailService reportConfigDetailService;
	
	@Resource
	private OsrtReportService osrtReportService;
	
	@Resource
	private TreeCacheService treeCacheService;
	
	@Resource
	private OrganReferMapper organReferMapper;
	
	@Resource
	private GroupInfoService groupInfoService;
	
	@Resource
	private ReportService reportService;
	
	@Resource
	private OsrtDictionaryMapper osrtDictionaryMapper;
	
	@Resource
	private KrmProcessService krmProcessService;
	
	@Resource
	private ReportFormatService reportFormatService;
	
	@Resource
	private MetricMapper metricMapper;
	
	/**
	 * With required=false this field stays null when no bean named "osrtSqlSessionTemplate"
	 * exists; keepOrganRefer opens its batch session from it.
	 */
	@Autowired(required=false)
	@Qualifier("osrtSqlSessionTemplate")
    private SqlSessionTemplate sqlSessionTemplate;
	
	protected String getBaseUrl() {
		return "osrt/customization";
	}

	/**
	 * View names are built on this prefix, so "pboc" resolves to "osrt/customization/pboc".
	 */
	protected String getBasePath() {
		return "osrt/customization/";
	}
	@RequestMapping
	public String customization(Model model) throws Exception {
		// "total" holds Report objects, while the other three lists hold report codes; a report
		// with an incomplete config appears in both "configured" and "nocomplete".
		Map<String, List> reportConfigCount = new HashMap<String, List>();
		List<String> reportCodes = getSystemReportByUser();
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("codes", reportCodes);
		params.put("newDate", DateUtils.getDate());
		// With no permitted codes, the report query is skipped and an empty list is used.
		List<Report> reports = reportCodes.size() == 0 ? new ArrayList<Report>(): reportService.getReportsByCodes(params);
		reportConfigCount.put("total", reports);
		reportConfigCount.put("configured", new ArrayList());
		reportConfigCount.put("nocomplete", new ArrayList());
		reportConfigCount.put("noconfig", new ArrayList());
		for (Report report : reports) {
			ReportConfig config = reportConfigService.selectByPrimaryKey(report.getCode());
			if (config != null) {
				reportConfigCount.get("configured").add(report.getCode());
				// The config is complete only if every declared PbocBuilder field other than
				// submitCell and submitTarget reads non-null through its getter; the break adds a
				// report to "nocomplete" at most once.
				PbocBuilder pbocBuilder = JSONObject.parseObject(config.getConfigInfo(), PbocBuilder.class);
	            Class clazz = pbocBuilder.getClass();
	            //获得对象的所有属性
	            Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					if(field.getName().equals("submitCell")||field.getName().equals("submitTarget"))continue;
					// PropertyDescriptor needs a getter and setter matching the field name,
					// otherwise it throws and the exception leaves the handler.
					PropertyDescriptor pd = new PropertyDescriptor(field.getName(),clazz);
					//获得读方法
					Method getMethod = pd.getReadMethod();
					Object value = getMethod.invoke(pbocBuilder);
					// 具有属性为null
					if (value == null){ 
						reportConfigCount.get("nocomplete").add(report.getCode());
						break;
					}
				}
			} else {
				reportConfigCount.get("noconfig").add(report.getCode());
			}
		}
		model.addAttribute("reportConfigCount", reportConfigCount);
		if(reports == null || reports.size()== 0){
			// With no reports the view gets an empty history list instead of an unfiltered query.
			model.addAttribute("configDetail", new ArrayList<Object>());
		}else{
			List<String> codes = (List<String>)CollectionUtils.collect(reports, new Transformer() {
			      public Object transform(Object o) {
			            Report report = (Report)o;
			            return report.getCode();
			      }
			});
			// Loads the change history rows for the "pboc" system, restricted to the codes shown
			// on the page.
			model.addAttribute("configDetail", reportConfigDetailService.selectConfigDetail("pboc", codes));
		}
		OsrtDictionary record = new OsrtDictionary();
		record.setDictype("reporting");
		// The first dictionary entry of type "reporting" holds the chosen reporting role that
		// addReporting stores.
		List<OsrtDictionary> reportings = osrtDictionaryMapper.select(record);
		if(reportings != null && reportings.size() > 0)
			model.addAttribute("reporting", reportings.get(0));
		return getBasePath() + "pboc";
	}

	@RequestMapping("{mode}/showlayer")
	public String reportConfig(@PathVariable String mode, Model model) {
		// Only the "moreConfigDetail" mode has a view; any other mode returns a null view name.
		if (mode.equals("moreConfigDetail")) {
			model.addAttribute("systemCode", "pboc");
			return getBasePath() + "report-config";
		}
		return null;
	}

	@RequestMapping("configDatail")
	@ResponseBody	
	public Object getConfigDatail(@RequestParam Map<String, Object> params){
		OsrtReport example = new OsrtReport();
		example.setSystemCode("pboc");
		// Builds the same system/user code intersection as getSystemReportByUser, then adds
		// "codes", "nowDate" and the resolved reports to the request parameters used as the detail
		// query filter.
		List<String> sysReportCodes = 
				(List<String>)CollectionUtils.collect(osrtReportService.select(example), new Transformer() {
					      public Object transform(Object o) {
					            OsrtReport report = (OsrtReport)o;
					            return report.getReportCode();
				}
		});
		PortalService portalService = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
    	String userName = portalService.getPortalInfo("userName");
    	List<String> reportCodes = groupInfoService.getReportByUser(userName);
    	reportCodes.retainAll(sysReportCodes);
    	params.put("codes", reportCodes);
    	params.put("nowDate", DateUtils.getDate());
    	List<Report> reports = reportCodes.size() == 0? new ArrayList<Report>(): reportService.getReportsByCodes(params);
    	params.put("reports", reports);
		// The detail rows are serialized here, so the body is a JSON string rather than an object
		// converted by Spring.
		return JSONArray.toJSONString(reportConfigDetailService.selectConfigDetailByParams(params));
	}

	@RequestMapping("getReportConfig")
	@ResponseBody
	public Object getReportConfig(String code){
		//组建上报配置信息
		if(reportConfigService.selectByPrimaryKey(code) != null){
			return reportConfigService.selectByPrimaryKey(code).getConfigInfo();
		}else{
			return null;
		}
		
	}
	@RequestMapping("keepReportConfig")
	@ResponseBody
	public Object keepReportConfig(PbocBuilder newBuilder,String code,String name) {
		try {
			ReportConfig reportConfig = reportConfigService.selectByPrimaryKey(code);
			// The old config is parsed before it is overwritten so that addOrUpdateConfig can diff
			// against it.
			PbocBuilder oldBuilder = reportConfig == null ? null: JSONObject.parseObject(reportConfig.getConfigInfo(), PbocBuilder.class);
			if (oldBuilder != null) {
				// submitCell and submitTarget are not part of this form; copying them from the
				// stored config keeps values saved by keepSubmitTarget from being wiped.
				newBuilder.setSubmitCell(oldBuilder.getSubmitCell());
				newBuilder.setSubmitTarget(oldBuilder.getSubmitTarget());
				reportConfig.setConfigInfo(JSONObject.toJSONString(newBuilder));
				reportConfigService.updateByPrimaryKey(reportConfig);
			} else {
				reportConfig = new ReportConfig();
				reportConfig.setReportId(code);
				reportConfig.setConfigInfo(JSONObject.toJSONString(newBuilder));
				reportConfigService.insertSelective(reportConfig);
			}
			//详细配置信息
			addOrUpdateConfig(code,name,newBuilder,oldBuilder);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return Result.errorResult();
		}
		return Result.successResult();
	}

	/**
	 * Writes history rows for one config save: with no previous config, one row per non-empty
	 * property holding only the new value; otherwise contrastObj records only the changed ones.
	 * The same configDetail object is reused for each insert, with attribute, value and time
	 * overwritten each time.
	 */
	public void addOrUpdateConfig(String code, String name, PbocBuilder newBuilder, PbocBuilder oldBuilder) throws Exception{
		ReportConfigDetail configDetail = new ReportConfigDetail();
		PortalService portalService = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
		String userName = portalService.getPortalInfo("userName");
		configDetail.setUserName(userName);
		configDetail.setReportCode(code);
		configDetail.setReportName(name);
		if (oldBuilder == null) {
			Class clazz = newBuilder.getClass();
            //获得对象的所有属性
            Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				if(field.getName().equals("submitCell")||field.getName().equals("submitTarget"))continue;
				PropertyDescriptor pd = new PropertyDescriptor(field.getName(),clazz);
				//获得读方法
				Method getMethod = pd.getReadMethod();
				Object value = getMethod.invoke(newBuilder);
				// Null and empty strings are treated alike, so a property that is null or ""
				// produces no history row.
				String text = value == null ? "" : value.toString();
				if (!text.equals("")) {
						//插入
						configDetail.setCreateTime(DateUtils.getDateTime());
						configDetail.setAttribute(field.getName());
						configDetail.setAfterValue(text);
						// Example: a new builder with two non-empty properties and the rest null
						// inserts two rows, each with its own attribute name and afterValue.
						reportConfigDetailService.insertSelective(configDetail);
				}
			}
		} else {
			contrastObj(newBuilder,oldBuilder,configDetail);
		}
	}

	/**
	 * Diffs two configs property by property on their toString forms, skipping submitCell and
	 * submitTarget, and inserts a history row for each difference.
	 */
	public void contrastObj(PbocBuilder newConfig,PbocBuilder oldConfig,ReportConfigDetail configDetail) throws Exception {
		Class clazz = newConfig.getClass();
		// 获得对象的所有属性
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if(field.getName().equals("submitCell")||field.getName().equals("submitTarget"))continue;
			PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
			// 获得读方法
			Method getMethod = pd.getReadMethod();
			// 保留每次前新配置的值
			Object newValue = getMethod.invoke(newConfig);
			// 保留每次前旧配置的值
			Object oldValue = getMethod.invoke(oldConfig);
			String newText = newValue == null ? "" : newValue.toString();
			String oldText = oldValue == null ? "" : oldValue.toString();
			// Example: old null and new "A" gives a row with beforeValue null and afterValue "A";
			// old "A" and new null gives beforeValue "A" and afterValue "", since null is compared
			// as "".
			if (!newText.equals(oldText)) {
				configDetail.setCreateTime(DateUtils.getDateTime());
				configDetail.setAttribute(field.getName());
				if (oldText.equals("")) {
					// beforeValue is set in both branches, so a value from an earlier loop pass
					// never carries over into this row.
					configDetail.setBeforeValue(null);
					configDetail.setAfterValue(newText);
				} else {
					configDetail.setBeforeValue(oldText);
					configDetail.setAfterValue(newText);
				}
				reportConfigDetailService.insertSelective(configDetail);
			}
		}
	}
	@RequestMapping("getOrganRefer")
	@ResponseBody
	public Object getOrganRefer(String treeId,String organCode){
		if(organCode == null || organCode.equals("")){
			organCode =((PortalService)SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userOrgan");
		}
		List<Object> result = new ArrayList<Object>();
		// The result maps child organ codes to names, taken one level below organCode in the given
		// tree.
		Map<String, String> organs = treeCacheService.getChildrens(treeId, organCode, 1);
		List<OrganRefer> organRefers = organReferMapper.selectAll();
		// With no saved mappings, every child organ is returned as a plain code/name map.
		if(organRefers == null || organRefers.size() == 0){
			for(String key : organs.keySet()){
				Map<String,String> organ = new HashMap<String,String>();
				organ.put("code", key);
				organ.put("name", organs.get(key));
				result.add(organ);
			}
			return result;
		}
		// The result mixes types: organs with a saved mapping return their OrganRefer entity with
		// the tree name filled in, and the rest return a code/name map. Only the loaded objects
		// get the name, not the stored rows.
		for(String key : organs.keySet()){
			boolean found = false;
			for(OrganRefer organRefer : organRefers){
				if(key.equals(organRefer.getOrganId())){
					organRefer.setOrganName(organs.get(key));
					result.add(organRefer);
					found = true;
					break;
				}
			}
			if(!found){
				Map<String,String> organ = new HashMap<String,String>();
				organ.put("code", key);
				organ.put("name", organs.get(key));
				result.add(organ);
			}
		}
		return result;
	}
	/**
	 * Saves the posted list of organ mappings in one batch; rows with an empty referToAddress are
	 * skipped, and count is the number of rows queued for saving.
	 */
	@RequestMapping("keepOrganRefer")
	@ResponseBody
	public Object keepOrganRefer(OrganRefer organRefer){
		int count = 0;
		SqlSession session = null;
		try{
			// Autocommit is off, so nothing is stored until the commit below; on an exception the
			// session is closed without commit.
			session = sqlSessionTemplate.getSqlSessionFactory().openSession(ExecutorType.BATCH,false);
			OrganReferMapper organReferMapperBatch = session.getMapper(OrganReferMapper.class);
			for(OrganRefer refer : organRefer.getRefer()){
				if(refer.getReferToAddress() == null || refer.getReferToAddress().equals("")){
					continue;
				}
				if(refer.getReferToAddress() == null || refer.getReferToAddress().equals("")){
					continue;
				}
				if(refer.getReferToAddress() == null || refer.getReferToAddress().equals("")){
					continue;
				}
				// The existence check uses the normal mapper because statements queued on the
				// batch mapper are only sent at commit.
				if(organReferMapper.selectByPrimaryKey(refer.getOrganId()) != null){
					organReferMapperBatch.updateByPrimaryKeySelective(refer);
				}else{
					organReferMapperBatch.insertSelective(refer);
				}
				count++;
			}
			session.commit();
		}catch(Exception e){
			return Result.errorResult();
		}finally{
			if(session != null){
				session.close();
			}
		}
		return Result.successResult(count);
	}
	
	/**
	 * Keeps one "reporting" dictionary entry whose dicvalue is the reporting role id: the first
	 * existing entry is updated, otherwise a new one is inserted.
	 */
	@RequestMapping("addReporting")
	@ResponseBody
	public Object addReporting(String roleId){
		OsrtDictionary record = new OsrtDictionary();
		record.setDictype("reporting");
		List<OsrtDictionary> reportings = osrtDictionaryMapper.select(record);
		if(reportings != null && reportings.size() > 0){
			OsrtDictionary reporting = reportings.get(0);
			reporting.setDicvalue(roleId);
			osrtDictionaryMapper.updateByPrimaryKeySelective(reporting);
		}else{
			OsrtDictionary reporting = new OsrtDictionary();
			// No fields are set on reporting yet, so selectCount counts every dictionary row; with
			// 12 rows the new dicid is "13".
			reporting.setDicid(String.valueOf(osrtDictionaryMapper.selectCount(reporting)+1));
			reporting.setDicname("上报角色");
			reporting.setDicvalue(roleId);
			reporting.setDescription("上报角色");
			reporting.setStatus("1");
			reporting.setDictype("reporting");
			osrtDictionaryMapper.insertSelective(reporting);
		}
		return Result.successResult();
	}
	@RequestMapping("reportingFile")
	public String reportingFile(Model model){
		//上报文件
		List<String> reportCodes = getSystemReportByUser();
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("codes", reportCodes);
		model.addAttribute("reports", reportService.getReportsByCodes(params));
		return getBasePath() + "makePbocFile";
	}
	@RequestMapping("checkOrganRefer")
	@ResponseBody
	public Object checkOrganRefer(String organCodes,String treeId) throws Exception{
		// Valitation returns an empty string when both values pass, otherwise the message to show.
		String valitResult = Valitation.valit(new Object[][]{
				 {"null", organCodes, "","机构编号不能为null"}
				 ,{"null", treeId, "","机构树不能为null"}
			});
		if(!valitResult.equals("")){
			return Result.errorResult(valitResult);
		}
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/pbocService");
		in.put("__mdname", "checkOrganRefer");
		// Comma-separated codes go to the service as an array: "A01,A02" becomes ["A01","A02"].
		in.put("organCodes", organCodes.split(","));
		in.put("treeId", treeId);
		krmProcessService.doProcess(in, out);
		// Whatever the named service method put into out is wrapped as the JSON result.
		return Result.dtoResult(out);
	}
	
	@RequestMapping("checkReportConfig")
	@ResponseBody
	public Object checkReportConfig(String reportCodes) throws Exception{
		// Same pattern as checkOrganRefer, but it only checks the given report codes against their
		// stored config.
		String valitResult = Valitation.valit(new Object[][]{
				 {"null", reportCodes, "","报表编号不能为null"}
			});
		if(!valitResult.equals("")){
			return Result.errorResult(valitResult);
		}
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/pbocService");
		in.put("__mdname", "checkReportConfig");
		in.put("reportCodes", reportCodes.split(","));
		krmProcessService.doProcess(in, out);
		return Result.dtoResult(out);
	}
	
	@RequestMapping("makePbocReportingFile")
	public void makePbocReportingFile(
			String date,
			String organCodes,
			String reportCodes,
			HttpServletResponse response
			) throws Exception {
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		in.put("__processType", 0);
		in.put("__csname", "osrt/pbocService");
		in.put("__mdname", "makePbocReportingFile");
		in.put("organCodes", organCodes.split(","));
		in.put("reportCodes", reportCodes.split(","));
		in.put("response", response);
		// Hyphens are stripped, so a value in yyyy-MM-dd form reaches the service as yyyyMMdd.
		in.put("date", date.replace("-", ""));
		krmProcessService.doProcess(in, out);
	}
	
	@RequestMapping("submitTarget/{code}/{beginDate}/{endDate}")
	public String submitTarget(Model model,@PathVariable String code,@PathVariable String beginDate,@PathVariable String endDate){
		// Looks up the report layout valid for the code and date range; without one the request
		// fails with a RuntimeException.
		ReportFormat format = this.reportFormatService.findReportFormat(code, beginDate, endDate);
		if (null == format) {
			throw new RuntimeException("该维度[repCode:" + code + ",beginDate:" + beginDate + ",endDate" + endDate + "]的指标集对应的模板不存在!");
		}
		ReportEntry reportEntry = ReportEntryBuilder.deserializer(format.getReportFormat());
		// Only the first index set of the layout supplies the metric list; a layout with none
		// yields an empty list.
		String indexSetCode = reportEntry.getIndexSets().length > 0 ? reportEntry.getIndexSets()[0] :null ;
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("indexset_code", indexSetCode);
		List<MetricEntity> targetList = indexSetCode==null? new ArrayList<MetricEntity>():metricMapper.getMetricList(params);
		ReportConfig config = reportConfigService.selectByPrimaryKey(code);
		if(config != null){
			PbocBuilder pbocBuilder = JSONObject.parseObject(config.getConfigInfo(),PbocBuilder.class);
			List<PbocSubmitTarget> submitTarget = pbocBuilder.getSubmitTarget();
			if(submitTarget != null){
				for(PbocSubmitTarget pbocSubmitTarget : submitTarget){
					for(MetricEntity metric : targetList){
						// Saved submit targets are matched to metrics by target code, and their
						// attribute and currency fill the loaded metric objects for the page.
						if(pbocSubmitTarget.getCode().equals(metric.getTarget_code())){
							metric.setAttribute(pbocSubmitTarget.getAttribute());
							metric.setCurrency(pbocSubmitTarget.getCurrency());
						}
					}
				}
			}
		}
		Example example = new Example(OsrtDictionary.class);
		// The "targetAttr" dictionary entries supply the attribute choices for the page.
		example.createCriteria().andEqualTo("dictype", "targetAttr");
		model.addAttribute("targetList", JSONArray.toJSONString(targetList));
		model.addAttribute("targetAttrs", osrtDictionaryMapper.selectByExample(example));
		model.addAttribute("reportCode", code);
		return getBasePath() + "pbocSubmitTarget";
	}
	
	@RequestMapping("keepSubmitTarget")
	@ResponseBody
	public Object keepSubmitTarget(String reportCode,String[] code,String[] currency,String[] attribute){
		List<PbocSubmitTarget> submitTarget = new ArrayList<PbocSubmitTarget>();
		for(int i=0; i < code.length; i++){
			if(code[i].equals("") || currency[i].equals("") || attribute[i].equals("")) continue;
			submitTarget.add(new PbocSubmitTarget(code[i],currency[i],attribute[i]));
		}
		ReportConfig config = reportConfigService.selectByPrimaryKey(reportCode);
		if(config != null){
			PbocBuilder pbocBuilder = JSONObject.parseObject(config.getConfigInfo(),PbocBuilder.class);
			pbocBuilder.setSubmitTarget(submitTarget);
			config.setConfigInfo(JSONObject.toJSONString(pbocBuilder));
			reportConfigService.updateByPrimaryKey(config);
		}else{
			// A new config holds only submitTarget, so the other PbocBuilder properties parse as
			// null and customization lists this report as incomplete.
			config = new ReportConfig();
			Map<String, Object> json = new HashMap<String,Object>();
			json.put("submitTarget", submitTarget);
			config.setConfigInfo(JSONObject.toJSONString(json));
			config.setReportId(reportCode);
			reportConfigService.insertSelective(config);
		}
		return Result.successResult();
	}
	@RequestMapping("prevCheckResut")
	public String prevCheckResut(String data,Model model){
		// HTML entities in the posted data are turned back into characters, for example "&lt;"
		// into "<", before it reaches the view.
		data=StringEscapeUtils.unescapeHtml4(data);
		model.addAttribute("data", data);
		return getBasePath() + "filePrevCheckResult";
	}
	
	/**
	 * Returns the current user's report codes that are also registered for "pboc". retainAll keeps
	 * the user list's order and entries, so system [R1,R2] and user [R2,R3] give [R2].
	 */
	public List<String> getSystemReportByUser(){
		//根据系统获取所有的报表
		OsrtReport example = new OsrtReport();
		example.setSystemCode("pboc");
		List<String> sysReportCodes = 
				(List<String>)CollectionUtils.collect(osrtReportService.select(example), new Transformer() {
					      public Object transform(Object o) {
					            OsrtReport report = (OsrtReport)o;
					            return report.getReportCode();
				}
		});
		//根据当前用户得到用户权限内的报表
		PortalService portalService = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
		String userName = portalService.getPortalInfo("userName");
		List<String> reportCodes = groupInfoService.getReportByUser(userName);
		// retainAll changes the list returned by groupInfoService in place.
		reportCodes.retainAll(sysReportCodes);
		return reportCodes;
	}
}
