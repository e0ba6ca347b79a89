/*
 * Web endpoints for request-and-reply records on authority applications. Each JSON endpoint runs
 * Valitation.checkMap first and reshapes or enriches params. It then passes them in a DtoImpl to
 * krmProcessService.doProcess, aimed at osrt/applyRejectService with a method name per endpoint.
 * It returns Result.dtoResult(out), or a generic error when an exception is thrown.
 * queryApplyReject only renders a view.
 */
package com.renmefen.osrt.web.process.controller;

import com.alibaba.fastjson.JSON;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.SpringContextHolder;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/osrt/applyReject")
public class ApplyRejectController {
    @Autowired
    private KrmProcessService krmProcessService;

    /**
     * 更新互动记录状态
     * @param params arIdList 需要更新的互动编码
     * @return Object
     */
    @RequestMapping(value = "/updateNewsState")
    @ResponseBody
    public Object updateNewsState(@RequestParam Map<String, Object> params) {
        {
            // A non-null message from checkMap ends the request with that error before anything is
            // dispatched.
            String resultMsg = Valitation.checkMap(params);
            if (resultMsg != null) {
                return Result.errorResult(resultMsg);
            }
        }
        // arIdList arrives as a JSON array string, for example ["1","2"], and is replaced by the
        // parsed List of Strings before dispatch.
        List<String> arIdList = JSON.parseArray(params.get("arIdList").toString(), String.class);
        params.put("arIdList", arIdList);
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("params", params);
        // The service and method are chosen by __csname and __mdname. An exception is printed and
        // turned into a generic error result.
        in.put("__processType", 0);
        in.put("__csname", "osrt/applyRejectService");
        in.put("__mdname", "updateNewsState");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

    /**
     * Skips validation and passes the raw request parameters to the history-task-list view under
     * the name params.
     */
    @RequestMapping(value = "/queryApplyReject")
    public ModelAndView queryApplyReject(@RequestParam Map<String, Object> params) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.addObject("params", params);
        modelAndView.setViewName("osrt/process/history-task-list");
        return modelAndView;
    }

    /**
     * 提交新的对话，申请人 applyForPerson 取当前登录用户
     * @param params 对话参数
     * @return Object
     */
    @RequestMapping(value = "/addApplyReject")
    @ResponseBody
    public Object addApplyReject(@RequestParam Map<String, Object> params) {
        {
            String resultMsg = Valitation.checkMap(params);
            if (resultMsg != null) {
                return Result.errorResult(resultMsg);
            }
        }
        String userName = ((PortalService) SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
        // Set after validation, so the applicant is the logged-in user and any applyForPerson sent
        // by the client is overwritten.
        params.put("applyForPerson", userName);
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("params", params);
        in.put("__processType", 0);
        in.put("__csname", "osrt/applyRejectService");
        in.put("__mdname", "addApplyReject");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

    /**
     * 查询指定条件下权限交互信息
     */
    @RequestMapping(value = "/queryApplyRejectList")
    @ResponseBody
    public Object queryApplyRejectList(@RequestParam Map<String, Object> params) {
        {
            String resultMsg = Valitation.checkMap(params);
            if (resultMsg != null) {
                return Result.errorResult(resultMsg);
            }
        }
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        // Once validated, the parameters go through unchanged; no keys are added or converted
        // here, unlike the other endpoints.
        in.put("params", params);
        in.put("__processType", 0);
        in.put("__csname", "osrt/applyRejectService");
        in.put("__mdname", "queryApplyRejectList");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

}
