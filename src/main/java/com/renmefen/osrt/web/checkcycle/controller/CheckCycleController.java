/*
 * Exposes JSON endpoints under /osrt/checkcycle that hand each request to KrmProcessService, plus
 * one page view. Every JSON endpoint fills an input DtoImpl with "params", "__processType" 0 and
 * the target strings "__csname" and "__mdname", lets doProcess fill an output DtoImpl, and wraps
 * that output with Result.dtoResult. The three map-based endpoints first run Valitation.checkMap;
 * addCheckCycle takes a JSON list body and skips that check. An exception from doProcess is
 * printed and turned into the generic Result.errorResult().
 */
package com.renmefen.osrt.web.checkcycle.controller;

import com.alibaba.fastjson.JSON;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.osrt.web.checkcycle.model.CheckCycle;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/osrt/checkcycle")
public class CheckCycleController extends BaseController{
	
	@Resource
	private KrmProcessService krmProcessService;
	
	public static final String BASE_URL = "/osrt/checkcycle";
	/**
	 * The trailing slash matters because view names are built by appending to it, e.g.
	 * "osrt/checkcycle/" + "check_cycle" gives "osrt/checkcycle/check_cycle".
	 */
	public static final String BASE_PATH = "osrt/checkcycle/";
	
	@RequestMapping(value = "/toCheckCycle")
	public String toCheckCycle(){
		return this.getBasePath() + "check_cycle";
	}
	
	@RequestMapping(value="/getCheckCycleCode")
	@ResponseBody
	public Object getCheckCycleCode(@RequestParam Map<String, Object> params){
		
		// A null result means the map passed; any other string becomes the error message and
		// doProcess is never reached.
		String valitRes = Valitation.checkMap(params);
		if(valitRes!=null) {
			return Result.errorResult(valitRes);
		}
		
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		try{
			
			in.put("params", params);
			in.put("__processType", 0);
			// The service and method are named only by these strings, so the compiler cannot catch
			// a misspelt name here.
			in.put("__csname", "osrt/checkCycleService");
			in.put("__mdname", "getCheckCycleCode");
			
			// The result is read back only from out, which doProcess is expected to have filled
			// before Result.dtoResult wraps it.
			krmProcessService.doProcess(in, out);
		}catch(Exception e){
			// Only the stack trace is printed; the caller gets the generic error without the
			// exception message.
			e.printStackTrace();
			return Result.errorResult();
		}
		
		return Result.dtoResult(out);					
	}

	@RequestMapping(value="/delHistorical")
	@ResponseBody
	public Object delHistorical(@RequestParam Map<String, Object> params){
		
		String valitRes = Valitation.checkMap(params);
		if(valitRes!=null) {
			return Result.errorResult(valitRes);
		}
		
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		try{
			
			in.put("params", params);
			in.put("__processType", 0);
			in.put("__csname", "osrt/checkCycleService");
			in.put("__mdname", "delHistorical");
			
			krmProcessService.doProcess(in, out);
		}catch(Exception e){
			e.printStackTrace();
			return Result.errorResult();
		}
		
		return Result.dtoResult(out);					
	}
	
	@RequestMapping(value="/queryHistorical")
	@ResponseBody
	public Object queryHistorical(@RequestParam Map<String, Object> params){
		
		String valitRes = Valitation.checkMap(params);
		if(valitRes!=null) {
			return Result.errorResult(valitRes);
		}
		
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		try{
			
			in.put("params", params);
			in.put("__processType", 0);
			in.put("__csname", "osrt/checkCycleService");
			in.put("__mdname", "queryHistorical");
			
			krmProcessService.doProcess(in, out);
		}catch(Exception e){
			e.printStackTrace();
			return Result.errorResult();
		}
		
		return Result.dtoResult(out);					
	}
	
	
	@RequestMapping(value="/addCheckCycle")
	@ResponseBody
	public Object addCheckCycle(@RequestBody List<CheckCycle> list){
		
		// Serialising the bound list back to JSON and parsing it with CheckCycle.class as the
		// element type makes fastjson build every element as a CheckCycle before it is passed on;
		// an empty list stays empty.
		list = JSON.parseArray(JSON.toJSONString(list), CheckCycle.class);
		DtoImpl in = new DtoImpl();
		DtoImpl out = new DtoImpl();
		
		try{
			
			in.put("params", list);
			in.put("__processType", 0);
			in.put("__csname", "osrt/checkCycleService");
			in.put("__mdname", "addCheckCycle");
			
			krmProcessService.doProcess(in, out);
		}catch(Exception e){
			e.printStackTrace();
			return Result.errorResult();
		}
		
		return Result.dtoResult(out);					
	}
	/**
	 * BaseController calls these overrides; getBasePath also prefixes the view name in
	 * toCheckCycle.
	 */
	@Override
	protected String getBaseUrl() {
		return BASE_URL;
	}
	@Override
	protected String getBasePath() {
		return BASE_PATH;
	}
}
