/*
 * Serves the query page for check cycles and two actions that go through KrmProcessService to
 * "osrt/queryCheckCycleService". startCheck validates its parameters and answers with a JSON
 * Result. exportCheckResult passes the servlet response into the process input and returns nothing
 * itself. The view lives in the same "osrt/checkcycle/" folder as CheckCycleController's view.
 */
package com.renmefen.osrt.web.checkcycle.controller;

import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/osrt/queryCheckCycle")
public class QueryCheckCycleController extends BaseController{
	
	@Resource
	private KrmProcessService krmProcessService;
	
	public static final String BASE_URL = "/osrt/queryCheckCycle";
	/**
	 * Same prefix as CheckCycleController, so "query_check_cycle" resolves to
	 * "osrt/checkcycle/query_check_cycle".
	 */
	public static final String BASE_PATH = "osrt/checkcycle/";
	

	@RequestMapping("/toQueryCheckCycle")
	public String toQueryCheckCycle(){
		return this.getBasePath() + "query_check_cycle";
	}
	
	/**
	 * @description 导出检核结果
	 * @param response
	 * @param map
	 * @throws Exception
	 */
	@RequestMapping(value = "/exportCheckResult")
    public void exportCheckResult(HttpServletResponse response, @RequestParam Map<String, Object> map) throws Exception {
		
		// No checkMap and no try/catch here: any exception from doProcess leaves through the
		// throws clause to Spring.
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		in.put("__processType", 0);
		in.put("__csname", "osrt/queryCheckCycleService");
		in.put("__mdname", "exportCheckResult");
		// The response object travels inside the input DtoImpl, so whatever the service writes to
		// it is all the client receives; the method has no @ResponseBody and returns void.
		in.put("response",response);
		in.put("params", map);
		
		krmProcessService.doProcess(in,out);
		
	}
	
	@RequestMapping("/startCheck")
	@ResponseBody
	public Object startCheck(@RequestParam Map<String, Object> map) {
		
		String valitRes = Valitation.checkMap(map);
		if(valitRes!=null) {
			return Result.errorResult(valitRes);
		}
		
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		try{
			
			in.put("params", map);
			in.put("__processType", 0);
			in.put("__csname", "osrt/queryCheckCycleService");
			// The URL is /startCheck but the process method string is "getCheckResult"; renaming
			// either side does not change the other.
			in.put("__mdname", "getCheckResult");
			krmProcessService.doProcess(in,out);
		}catch(Exception e){
			e.printStackTrace();
			return Result.errorResult();
		}
		return Result.dtoResult(out);
	}

	@Override
	protected String getBaseUrl() {
		return BASE_URL;
	}

	@Override
	protected String getBasePath() {
		return BASE_PATH;
	}
}
