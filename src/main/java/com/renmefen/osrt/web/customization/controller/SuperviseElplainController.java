/*
 * Exposes two endpoints that pass work to a named service through the generic process service: one
 * stores explanations read from an uploaded spreadsheet, and one looks up the explanation for a
 * single formula. Each handler first runs its input through Valitation. A non-empty validation
 * string goes straight back as an error Result. Otherwise the handler fills an input Dto with the
 * service name, the method name and the payload, then calls doProcess.
 */
package com.renmefen.osrt.web.customization.controller;

import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.utils.ImportExeclUtil;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("osrt/superviseElplain")
public class SuperviseElplainController extends BaseController {
	@Resource
	private KrmProcessService krmProcessService;
	
	/**
	 * 上传监管指标说明
	 * @param superviseFile
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("uploadFile")
	@ResponseBody
	public Object uploadFile(MultipartFile superviseFile) throws Exception {		
		
		//只能上传excel文件
		String suffix = superviseFile.getOriginalFilename().substring(superviseFile.getOriginalFilename().lastIndexOf(".")+1);
        // The suffix is everything after the last dot, so report.xlsx gives xlsx; a name with no
        // dot gives the whole name, because lastIndexOf returns -1 and substring(0) is taken.
        String valitResult = Valitation.valit(
        		new Object[][]{
        				{"equals",suffix,"xlsx","\u6587\u4ef6\u683c\u5f0f\u9519\u8bef"}
        		});
		// Valitation signals success with an empty string, so any other text is sent back as the
		// error message and the file is never read.
		if(!valitResult.equals("")){
			return Result.errorResult(valitResult);
		}	
		
		ImportExeclUtil importExeclUtil=new ImportExeclUtil();
		// The sheet comes back as rows of cell strings, and this list is handed to the service
		// unchanged as explains.
		List<List<String>> explains = importExeclUtil.read(superviseFile.getInputStream(), false);
		
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("__processType", 0);//服务调用方式标识  进行普通的服务调用
		in.put("__csname", "osrt/superviseElplainService");//服务调用,要调用的service
		in.put("__mdname", "batchAddSuperviseElplain");//要调用的service中相应的方法
		in.put("explains", explains);
		// Anything the service writes to out is ignored here, and the caller gets a plain success
		// Result.
		krmProcessService.doProcess(in, out);
	
		return Result.successResult();
	}
	
	/**
	 * 获得单个解析对象
	 * @param formula 指标编号.指标代码.属性
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("getFormulaSuperviseElplain")
	@ResponseBody
	public Object getFormulaSuperviseElplain(String formula) throws Exception {	
		// The formula is expected as code.code.attribute; a missing part fails its validation.
		String [] formulaArray=formula.split("\\.");
	
		// For a.b.c the three checks see a, b and c; for a.b the third check gets null and fails;
		// for a.b.c.d the last part d is taken as the attribute and c is not checked.
		String valitResult = Valitation.valit( new Object[][]{
			{"null",formulaArray[0],"","\u6307\u6807\u7f16\u53f7\u4e0d\u80fd\u4e3anull"},
			{"null",formulaArray.length > 1 ? formulaArray[1] : null,"","\u6307\u6807\u4ee3\u7801\u4e0d\u80fd\u4e3anull"},
			{"null",formulaArray.length > 2 ? formulaArray[formulaArray.length-1] : null,"","\u6307\u6807\u5c5e\u6027\u4e0d\u80fd\u4e3anull"}
		});
        if(!valitResult.equals("")){
			return Result.errorResult(valitResult);
		}
		DtoImpl in=new DtoImpl();
		DtoImpl out=new DtoImpl();
		in.put("__processType", 0);//服务调用方式标识  进行普通的服务调用
		in.put("__csname", "osrt/superviseElplainService");//服务调用,要调用的service
		in.put("__mdname", "getFormulaSuperviseElplain");//要调用的service中相应的方法
		// The split array, not the raw string, is passed as formula.
		in.put("formula", formulaArray);
		krmProcessService.doProcess(in, out);
		// Unlike the upload, this returns whatever the service placed in out.
		return Result.dtoResult(out);
	}
	
	@Override
	protected String getBasePath() {
		return null;
	}

	@Override
	protected String getBaseUrl() {
		return null;
	}
	
}
