/*
 * Serves the pages and JSON data for maintaining report formulas in the osrt system. Each handler
 * fetches the portal service from the Spring context to read the logged-in user's name and organ.
 * The listing query is limited to the reports returned for the current user's groups. toFormula
 * fills the page model and can preload one formula, serialized in a single-quoted literal style.
 * getReportFormula deserializes the report format for the report's date range. In "left" mode it
 * turns each cell that has a persisted formula reference into a dropdown of the matching formulas,
 * and returns those formulas keyed by cell.
 */
package com.renmefen.osrt.web.reportingformula.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.model.Report;
import com.renmefen.report.web.design.model.ReportFormat;
import com.renmefen.report.web.design.service.ReportFormatService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.model.FormulaEntity;
import com.renmefen.report.web.dsmanager.service.FormulaService;
import com.renmefen.report.web.report.model.json.Cell;
import com.renmefen.report.web.report.model.json.EntityNode;
import com.renmefen.report.web.report.model.json.OptionMapEntity;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import com.renmefen.report.web.util.DsmanagerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value={"osrt/reportingFormula"})
public class ReportingFormulaController extends BaseController
{

	// Services are injected by Spring, and the controller keeps no per-request state in fields.
	@Resource
	private GroupInfoService groupInfoService; 
	@Resource
	private FormulaService formulaService;
	@Resource
	private ReportService reportService;
	@Resource
	private ReportFormatService reportFormatService;
	@Autowired
	private DsmanagerUtil dsmanager;
    // Handles the bare base path by rendering the listing page with the dataset list and the
    // logged-in user name.
    @RequestMapping
	    public String reportingFormula(Model model)
	    {
	        model.addAttribute("systemId","osrt");
	        model.addAttribute("datasetlist",this.dsmanager.getDataSetList());
	        // The portal service is looked up by bean name on every call rather than injected.
	        PortalService portalinfo = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
	       //获取用户登录ID
	        model.addAttribute("loginUser",portalinfo.getPortalInfo("userName"));
	        return "/report/dsmanager/formula/formula-listing";
	    }
	@RequestMapping(value={"getFormulaListting"})
	@ResponseBody
	public Object getFormulaListting(@RequestParam Map<String, Object> params)
	 {
        	//获取用户ID
        	PortalService portalinfo = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
        	// The portal's userName value serves as the user ID for the group lookup.
        	String userId=portalinfo.getPortalInfo("userName");
        	//通过用户ID查询出对应报表
        	List<String> reportCodes =  groupInfoService.getReportByUser(userId);
        	//如果没有报表,直接返回一个空的分页对象
        	if(reportCodes.size()==0){
        		// This empty case returns a PageInfo object, while the normal path returns an
        		// already serialized JSON string.
        		return  new PageInfo(Collections.emptyList());
            }
            //查询条件
        	params.put("formulaBelong","report");
            // These keys overwrite any request parameters with the same names before params goes
            // to the service.
            params.put("reportCodes",reportCodes);
            //返回查询结果
	        return JSONArray.toJSONString(this.formulaService.getFormulaListting(params));
	 }
	    // A formula is preloaded only when both reportCode and formulaId are present; formula_type
	    // must always be present because its toString is called unguarded.
	    @RequestMapping(value={"toFormula"}) 
	    public String toFormula(Model model,@ModelAttribute("params") Map<String, Object> params)
	    {
	        logger.info("跳转生成公式维护页面!");
	        //判断如果参数报表编号和公式ID都不为空,直接跳转到特定公式维护页面
	        if((params.get("reportCode")!=null)&&(params.get("formulaId")!=null)){
	            //查询参数
	            Map<String,Object> selectparams = new HashMap<>();
	            //将前台传过来的报表编号,通过主键获取完整的报表实体
				Report report = this.reportService.selectByPrimaryKey(params.get("reportCode"));
				//将报表编号放入查询参数中
	           selectparams.put("reportCode",params.get("reportCode"));
	            //将报表编号和报表名,放入model中
	            model.addAttribute("reportCode",report.getCode());
	            model.addAttribute("reportName",report.getName());
	            // Rewrites strict JSON into a literal with unquoted keys: {"reportCode":"R01"}
	            // becomes {'reportCode':'R01'}, then {reportCode':'R01'}, then {reportCode:'R01'};
	            // the ",'" rule strips the quote before each later key.
	            String json = JSONObject.toJSONString(selectparams).replaceAll("\"","'").replaceAll("\\{'","\\{").replaceAll("':",":").replaceAll(",'",",");
	            //查询条件存入model
	            model.addAttribute("selectparams",json);
	            //通过公式ID获取公式对象
	            FormulaEntity formula = formulaService.selectByPrimaryKey(Integer.valueOf(params.get("formulaId").toString()));
	            // The formula entity goes through the same quote-rewriting chain as selectparams.
	            model.addAttribute("formulaInfo",JSONObject.toJSONString(formula).replaceAll("\"","'").replaceAll("\\{'","\\{").replaceAll("':",":").replaceAll(",'",","));
	        }  
	        PortalService portalinfo = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
	        //获取用户登录ID
	        model.addAttribute("loginUser",portalinfo.getPortalInfo("userName"));
	        //获取用户登录部门
	        model.addAttribute("loginUserOrgan",portalinfo.getPortalInfo("userOrgan"));
	        model.addAttribute("systemId","osrt");
	        //判断由哪个菜单进来的公式维护
	        if(params.get("formula_type").toString().equals("makeformula")||params.get("formula_type").toString().equals("make")){
	            return "report/dsmanager/formula/formula-manage";
	        }else if(params.get("formula_type").toString().equals("checkformula")||params.get("formula_type").toString().equals("check")){
	            return "report/dsmanager/formula/formula-check";
	        }else if(params.get("formula_type").toString().equals("poolformula")||params.get("formula_type").toString().equals("pool")){
	            return "report/dsmanager/formula/formula-pool";
	        }
	        return "report/dsmanager/formula/formula-manage";
	    }
	    // Always returns "report" and "report_data"; only the left-mode path with formula cells
	    // adds "formulaMap".
	    @RequestMapping(value={"getReportFormula"})
	    @ResponseBody
	    public Object getReportFormula(@RequestParam Map<String, Object> params, String[] organs)
	    {
	    	//查询结果集合
	        Map<String,Object> result = new HashMap<>();
	        Map<String, String> formulaMap = new HashMap<>();
	        Map<String, OptionMapEntity> optionMap = new HashMap<>();
	        //get报表编号
	        String repCode = params.get("reportCode").toString();
	        //获取用户所在部门
	        PortalService portalinfo = (PortalService)SpringContextHolder.getBean("portalServiceImpl");
	        String organCode = portalinfo.getPortalInfo("userOrgan");
	        //根据编号,查询出报表对象
	        Report report = this.reportService.selectByPrimaryKey(repCode);
	        result.put("report",report);
	        //根据报表对象+期间,查询出对应的格式实体
	        ReportFormat format = this.reportFormatService.findReportFormat(repCode, report.getBeginDate(),report.getEndDate());
	        //实体化报表格式
	        ReportEntry entity = ReportEntryBuilder.deserializer(format.getReportFormat());
	        //判断填报公式,是左边生成还是右边填报
            if((params.get("load_report")!=null)&&params.get("load_report").toString().equals("left")){
                //加载报表格式,查询left
                List<List<CellDataMetaable>> rows = entity.getDataMeta().getCellDataMetas();
                List<Cell> persistFormatCells = new ArrayList<Cell>();
                for(List<CellDataMetaable> row:rows){
                    // collect is used only for its side effect of filling persistFormatCells; the
                    // transformer returns each cell unchanged and the result is discarded; every
                    // element is cast to Cell.
                    CollectionUtils.collect(row,new Transformer() {
                        @Override
                        public Object transform(Object o) {
                            Cell cell = (Cell)o;
                            if(cell.getPersistFormat()!=null&&!cell.getPersistFormat().equals("")){
                                persistFormatCells.add(cell);
                                return cell;
                            }
                            return cell;
                        }
                    });
                }
                //没有自定义公式直接返回
                if(persistFormatCells.size()==0){
                    // Without formula-bearing cells the format is returned as stored, with no
                    // option map or formulaMap.
                    result.put("report_data",ReportEntryBuilder.serialize(entity));
                    return result;
                }
                //如果没有机构参数,默认赋值为用户机构
                if((organs==null||organs.length==0)){
                    // With no organs supplied, the query falls back to the single organ of the
                    // logged-in user.
                    organs = new String[1];
                    organs[0]=organCode;
                }
                params.put("organs",organs);
                // Formulas are fetched once and then matched against each cell in memory.
                List<FormulaEntity> formulas = formulaService.getReportFormula(params);
                //加载公式、
                for(Cell cell:persistFormatCells){
                	//查询依据：根据自定义公式序号查找公式
                    int count=0;
                    OptionMapEntity option=null;
                    for(FormulaEntity formulaEntity:formulas){
                        // The reference is dot-separated, e.g. "R1.I2.USD.VAL": report R1, item
                        // I2, currency USD, field VAL; a three-part "R1.I2.VAL" matches only
                        // formulas with null or empty currency.
                        String[] formula = cell.getPersistFormat().split("\\.");
                        if(formulaEntity.getReport_id().equals(formula[0])&&formulaEntity.getField_name().equals(formula[formula.length-1])&&
                            formulaEntity.getItem_id().equals(formula[1])&&(formula.length==4?formula[2].equals(formulaEntity.getCurrency()):(formulaEntity.getCurrency()==null||formulaEntity.getCurrency().equals("")))){
                            // The first match creates a type-0 option list whose index 0 is a
                            // placeholder, replaced by the count entry after the loop.
                            if(option==null){
                                option = new OptionMapEntity();
                                option.setType(0);
                                //占位对象,之后替换为公式计数
                                option.addOption(new EntityNode());
                            }
                            count++;
                            // For the second match at row 3, col 5, this adds option 2 labelled
                            // "F2", and formulaMap gets key "3_5_F2" holding that formula's JSON.
                            EntityNode child = new EntityNode();
                            //公式计数
                            child.setKey(count+"");
                            //公式名
                            child.setValue("F"+count);
                            //将公式以下标:公式名作为key存入
                            formulaMap.put(cell.getRow()+"_"+cell.getCol()+"_F"+count, JSONObject.toJSONString(formulaEntity));
                            //添加一个对象:
                            option.addOption(child);
                        }
                    }
                    // With two matches the options become [count:{2}, 1:F1, 2:F2, new:new], the
                    // cell shows "{2}", and its option key is "3_5".
                    if(count>0){
                        //设置单元格类型
                        cell.setDataType(Cell.getDateType("DROPDOWN"));
                        //设置新增选项
                        EntityNode newFormula = new EntityNode();
                        newFormula.setKey("new");
                        newFormula.setValue("new");
                        option.addOption(newFormula);
                        EntityNode formulaCount = new EntityNode();
                        formulaCount.setKey("count");
                        formulaCount.setValue("{"+count+"}");
                        option.getOption().set(0,formulaCount);
                        optionMap.put(cell.getRow()+"_"+cell.getCol(),option);
                        cell.setData("{"+count+"}"); 
                        cell.setMutiOptionItemKey(cell.getRow()+"_"+cell.getCol());
                    }else{
                        // Cells whose reference matches no formula are shown empty instead of
                        // their stored data.
                        cell.setData("");
                    }
                }
                // The option map is attached only after all cells are processed, so serialization
                // includes every dropdown.
                entity.setOptionMap(optionMap);
                result.put("report_data",ReportEntryBuilder.serialize(entity));
                // formulaMap is stored as a JSON string inside the result map, not as a nested
                // object.
                result.put("formulaMap", JSONObject.toJSONString(formulaMap));
                return result;
            }else{
                //返回整个数据集
                result.put("report_data",ReportEntryBuilder.serialize(entity));
                // Any load_report other than "left", including none, returns the format unchanged.
                return result;
            }
	    }
	@Override
	protected String getBaseUrl() {
		// Matches the class-level request mapping.
		return "osrt/reportingFormula";
	}

	@Override
	protected String getBasePath() {
		// Lowercase path with a trailing slash, unlike the base URL.
		return "osrt/reportingformula/";
	}
}
