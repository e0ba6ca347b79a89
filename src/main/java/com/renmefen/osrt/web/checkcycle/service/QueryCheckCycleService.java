/*
 * Runs cross-period checks on report cells and exports their results. getOneCheckResult turns
 * comma-separated report codes and organ ids into the JSON parameter shape that getCheckResult
 * reads. getCheckResult loads the check formulas and builds one row per formula with its selected
 * and earlier period dates; getValue then expands those rows per organ and fills both values.
 * startCheck computes each relative change and drops rows whose range expression evaluates false,
 * and the remaining rows go back as a JSON string under "checkResult", the same form
 * exportCheckResult parses into an xlsx download.
 */
package com.renmefen.osrt.web.checkcycle.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.utils.ExcelBean;
import com.renmefen.common.utils.ExportExcelUtil;
import com.renmefen.common.utils.ReportDateUtil;
import com.renmefen.osrt.web.checkcycle.model.CheckCycle;
import com.renmefen.osrt.web.checkcycle.utils.CodeConversion;
import com.renmefen.osrt.web.checkcycle.utils.DateUtils;
import com.renmefen.osrt.web.checkcycle.utils.JsonUtils;
import com.renmefen.osrt.web.fillreporting.builder.CheckFormulaBuilderInHook;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.dsmanager.service.FormulaService;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("osrt/queryCheckCycleService")
public class QueryCheckCycleService { 

    @Autowired
    private ReportDataService reportDataService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private FormulaService formulaService;
    
    @Autowired
    private CheckCycleService checkCycleService;
    /**
     * 导出跨期校验结果
     * @param in 参数
     * @param out 返回结果
     * @throws Exception 
     */
    @SuppressWarnings("resource")
	public void exportCheckResult(DtoImpl in, DtoImpl out) throws Exception {
    	//导出内容
        HttpServletResponse response = in.get("response");
        Map<Object, Object> params = in.getMap("params");

        // The check result arrives as a JSON string and is parsed into builder objects, so the
        // Excel utility can read their fields by the attribute names in the title list.
        List<CheckFormulaBuilderInHook> checkResult = JSONArray.parseArray(params.get("checkResult").toString(), CheckFormulaBuilderInHook.class);

        List<Map<String, Object>> titleList = JsonUtils.readListValue(params.get("title").toString());
        List<ExcelBean> header = new ArrayList<>();
        for (Map<String, Object> m : titleList) {
            // Each title entry must carry both titleName and attrName, because toString is called
            // on each value with no null check.
            header.add(new ExcelBean(m.get("titleName").toString(), m.get("attrName").toString(), 0));
        }
        //构造表头
        Map<Integer, List<ExcelBean>> headerMap = new HashMap<>();
        // All columns go into one header list stored under key 0.
        headerMap.put(0, header);

        // The file name is used for the workbook and, URL-encoded as UTF-8 with .xlsx appended,
        // for the Content-disposition header. The workbook is then written straight to the HTTP
        // response, and out is left untouched.
        XSSFWorkbook wb = ExportExcelUtil.createExcelFile(CheckFormulaBuilderInHook.class, checkResult, headerMap, params.get("fileName").toString());
        
        //设置响应导出文件名
        response.setHeader("Content-disposition", "attachment; filename="
                + URLEncoder.encode(params.get("fileName").toString(), "UTF-8") + ".xlsx");
        //写入文件
        wb.write(response.getOutputStream());
    }

	public void getOneCheckResult(DtoImpl in, DtoImpl out) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		List<Map<String, Object>> list =new ArrayList<Map<String, Object>>();
		String[] array = null;
		// reportCode is a comma-separated list. Each code is looked up to attach its frequency,
		// which getCheckResult needs to step dates back by whole periods.
		array=in.getString("reportCode").split(",");
		Integer frequency=0;
		for (int i = 0; i < array.length; i++) {
			map = new HashMap<String, Object>();
			map.put("code", array[i]);
			frequency = reportService.selectByPrimaryKey(array[i]).getFrequency();
			map.put("frequency", frequency);
			list.add(map);
		}
		paramsMap.put("reportList", JSON.toJSONString(list));
		// organId is also comma-separated, and each id becomes an {id} map, which is the shape
		// getValue reads.
		array=in.getString("organId").split(",");
		list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length; i++) {
			map = new HashMap<String, Object>();
			map.put("id", array[i]);
			list.add(map);
		}
		paramsMap.put("organList", JSON.toJSONString(list));
		String reportDate = in.getString("reportDate");
		// The request date comes in as yyyyMMdd and is stored as yyyy-MM-dd. getCheckResult
		// converts it back, so both ends must agree on these two patterns.
		reportDate=DateUtils.formatDate(reportDate, "yyyyMMdd", "yyyy-MM-dd");
		paramsMap.put("selectedDate", reportDate);
		// The report and organ lists are stored as JSON strings because getCheckResult parses them
		// from text, the same form it receives from its direct callers.
		in.put("params", paramsMap);
		getCheckResult(in, out);
	}
	
	 public void getCheckResult(DtoImpl in, DtoImpl out) throws Exception {
	        //获取启停状态，选中的机构,选中的期间
	        Map<Object, Object> params = in.getMap("params");
	        // reportList is parsed once and written back into params as a list. This way the
	        // mapper query reached through queryHistorical receives maps rather than a string.
	        List<Map<String, Object>> reportList = JsonUtils.readListValue(params.get("reportList").toString());
	        params.put("reportList",reportList);
	        in.put("params", params);
	        //查询跨期公式
	        checkCycleService.queryHistorical(in, out);
	        // queryHistorical writes the formulas into out, which is why out is cleared before
	        // checkResult is put. When there are no formulas, the answer is the literal string
	        // "[]".
	        List<CheckCycle> checkCycleList = out.get("result");
	        if(checkCycleList == null || checkCycleList.size() == 0){
	            out.getMap().clear();
	            out.put("checkResult", "[]");
	            return;
	        }
	        List<Map<String, Object>> organList = JsonUtils.readListValue(params.get("organList").toString());
	        Integer frequency = 0;
	        String date = DateUtils.formatDate(params.get("selectedDate").toString(),"yyyy-MM-dd", "yyyyMMdd");
	        Integer num = 0;
	        String oldDate = "";
	        List<Map<String, Object>> checkResult = new ArrayList<Map<String, Object>>();
	        Map<String, Object> row = null;
	        // Each formula becomes one row. Its report's frequency is found by matching the report
	        // code, and oldDate is the selected date moved back by the formula's cycle, counted in
	        // that frequency's periods.
	        for (CheckCycle checkCycle : checkCycleList) {
	            row = new HashMap<String, Object>();
	            for (Map<String, Object> report : reportList) {
                    if (checkCycle.getReportCode().equals(report.get("code").toString())) {
                        frequency=Integer.parseInt(report.get("frequency").toString());
                        row.put("report", report);
                        break;
                    }
                }
	            row.put("formula", checkCycle.getIndexSetCode() + "." + checkCycle.getRowCode() + "." + checkCycle.getColCode());
                num = checkCycle.getCycle();
	            row.put("cycle",  num);
	            // This negates the cycle, so a cycle of 3 becomes -3 and addReportDate steps
	            // backward from date.
	            num = num-2*num;
	            oldDate = ReportDateUtil.addReportDate(num, date, frequency);
	            row.put("oldDate", oldDate);
	            row.put("selectedDate", ReportDateUtil.getFreqDateFormat(frequency, date));
	            row.put("indexSetName", checkCycle.getIndexSetCode());
	            //将跨期公式传入hook,便于统一处理
	            row.put("checkFormula", checkCycle);
	            row.put("checkType", CheckFormulaBuilderInHook.CHECK_CYCLE);
	            checkResult.add(row);
	        }
	        // 根据条件，获取所有的校验公式数据结果
	        getValue(organList, checkResult);
	        //对校验公式进行初步校验
	        startCheck(checkResult);
	        //将结果返回
	        out.getMap().clear();
	        // DisableCircularReferenceDetect makes fastjson write the report and organ maps in
	        // full in every row, even though several rows share them, instead of writing reference
	        // markers.
	        out.put("checkResult", JSON.toJSONString(checkResult,SerializerFeature.DisableCircularReferenceDetect));
	    }

	    public void startCheck(List<Map<String, Object>> checkResult) throws Exception {
	        Double formulaValue = 0.0;
	        Double oldVal = 0.0;
	        CheckCycle checkCycle = null;
	        Double startRegion = 0.0;
	        Double endRegion = 0.0;
	        String startSymbol = "";
	        String endSymbol = "";
	        String logicalSymbol = "";
	        Double compareNum = 0.0;
	        String expression = "";
	        Map<String, Object> row = null;
	        for (int i = 0; i < checkResult.size(); i++) {
	            row = checkResult.get(i);
	            // Both values are filled in by getValue, so this method must run after it.
	            formulaValue = Double.parseDouble(row.get("formulaValue").toString());
	            oldVal = Double.parseDouble(row.get("oldVal").toString());
	            //比较值转换，
	            //判断旧值与新值的关系，如果旧值等于0，则不继续比对
	            if (oldVal == 0) {
	                row.put("compareNum","");
	                continue;
	            }else {//开始比较
	               checkCycle = (CheckCycle) row.get("checkFormula");
	               startRegion = Double.parseDouble(checkCycle.getStartRegion());
	               endRegion = Double.parseDouble(checkCycle.getEndRegion());
	               startSymbol = checkCycle.getStartSymbol();
	               endSymbol = checkCycle.getEndSymbol();
	               logicalSymbol = checkCycle.getLogicalSymbol();
	               //开始计算比对值
	               compareNum = (formulaValue - oldVal) / oldVal;
	               // Rounding goes through the "#.00" text pattern and back to a Double. For
	               // example, 125 against 100 gives 0.25, and a change of 0.256 formats as ".26"
	               // and parses to 0.26.
	               DecimalFormat dformat = new DecimalFormat("#.00");
	               String str = dformat.format(compareNum);
	               compareNum = Double.valueOf(str);
	               row.put("compareNum", compareNum);
	               //表达式转换
	               if(startSymbol.equals("≥") || startSymbol.equals("≤")){
	                   // Only ≥ and ≤ are rewritten, as >= and <=; any other symbol is used as
	                   // written.
	                   startSymbol = getSymbol(startSymbol);
	               }
	               if(endSymbol.equals("≥") || endSymbol.equals("≤")){
	                   endSymbol = getSymbol(endSymbol);
	               }
	               //连接组装
	               expression = startRegion + startSymbol + compareNum + logicalSymbol + compareNum + endSymbol
	                       + endRegion;
	               
	               // The expression places compareNum inside both bounds. For example, startRegion
	               // 0.1, ≤, compareNum 0.25, ≤ and endRegion 0.5 give "0.1<=0.25" + logicalSymbol
	               // + "0.25<=0.5". The result is judged as a boolean through its string form.
	               Object result = CodeConversion.executeExpression(expression);
	               //转换之后判断结果真伪并赋值
	               if(!Boolean.parseBoolean(result.toString())){
	                   // A row whose expression is false is removed from the list. The rows that
	                   // remain are those that satisfy their range, plus the rows with a zero old
	                   // value.
	                   checkResult.remove(i);
	                   // 删除后下一条移到当前位置
	                   i--;
	               }
	            }
	        }
	    }
	
	 //符号转换
	    public String getSymbol(String symbol){
	        // Maps ≥ to >= and ≤ to <=, and returns any other input unchanged.
	        switch (symbol){
	            case "≥" : symbol = ">=";break;
	            case "≤" : symbol = "<=";break;
	            default:
	                break;
	        }
	        return symbol;
	    }

	    public void getValue(List<Map<String, Object>> organList,List<Map<String, Object>> checkResult)throws Exception
	    {
	        //定义hook
	        Hook<ReportValue, String> hk = null;
	        Double val=0.000;
	        String organId = "";
	        String date = "";
	        String formula = "";
	        // 查询出每个机构的数据结果
	        // Each organ gets its own copy of every formula's row.
	        List<Map<String, Object>> formulaRows = new ArrayList<Map<String, Object>>(checkResult);
	        // The caller's list is emptied and refilled in place, so getCheckResult sees the
	        // expanded rows in the same list object. For example, 2 organs and 3 formula rows give
	        // 6 rows, with the first 3 belonging to the first organ.
	        checkResult.clear();
	        Map<String, Object> row = null;
            for (Map<String, Object> organ : organList) {
                organId = organ.get("id").toString();
                for (int i=0;i<formulaRows.size();i++) {
                    // The copy is shallow. The report map and the CheckCycle stay shared between
                    // copies, while organ, indexCode and both values are set on each copy
                    // separately.
                    row = new HashMap<String, Object>(formulaRows.get(i));
                    checkResult.add(row);
                    row.put("organ", organ);
                    formula = row.get("formula").toString();
                    row.put("formula", formula);
                    row.put("indexCode", formulaService.formulaExplain(formula));
                    date= row.get("oldDate").toString();
                    // Each row needs two lookups for the same organ and formula: oldVal is read at
                    // the earlier period and formulaValue at the selected period.
                    hk = reportDataService.getIndexValues(organId, date);
                    val = hk.process(formula).getDoubleValue();
                    row.put("oldVal",val);
                    date= row.get("selectedDate").toString();
                    hk = reportDataService.getIndexValues(organId, date);
                    val = hk.process(formula).getDoubleValue();
                    row.put("formulaValue",val);
                }
            }
	    }

}
