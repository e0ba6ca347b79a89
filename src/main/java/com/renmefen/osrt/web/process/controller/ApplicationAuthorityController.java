/*
 * Web endpoints for authority applications: submitting one, updating existing ones, listing those
 * the current user can act on, and rendering the submission page. Each JSON endpoint first runs
 * Valitation.checkMap on the request parameters. It then converts JSON-string fields and adds the
 * logged-in user taken from the portalServiceImpl bean. Next it wraps the map in a DtoImpl aimed
 * at a method of osrt/applicationAuthorityService and runs it through krmProcessService.doProcess.
 * The page method builds the report choices from the user's reports via GroupInfoService and
 * ReportService.
 */
package com.renmefen.osrt.web.process.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.common.model.KrmProcessService;
import com.renmefen.common.model.Valitation;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/osrt/applicationAuthority")
public class ApplicationAuthorityController {
    @Autowired
    private KrmProcessService krmProcessService;
    @Autowired
    private GroupInfoService groupInfoService;
    @Autowired
    private ReportService reportService;
    @Resource
    private TreeCacheService treeCacheService;

    /**
     * 提交权限申请
     * @param params 申请参数 remarks 申请人备注，申请人取当前登录用户
     * @return Object
     */
    @RequestMapping(value = "/applicationAuthority")
    @ResponseBody
    public Object applicationAuthority(@RequestParam Map<String, Object> params) {
        {
            // A non-null message from Valitation.checkMap ends the request with that error before
            // anything else runs. The check sees only client fields, since userName is added
            // later.
            String resultMsg = Valitation.checkMap(params);
            if (resultMsg != null) {
                return Result.errorResult(resultMsg);
            }
        }
        List<Map<String, Object>> authorityList = new ArrayList<>();
        // The applicant is the logged-in user from the portal; it overwrites any userName the
        // client sent.
        String userName = ((PortalService) SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
        String remarks = params.get("remarks") == null ? "" : params.get("remarks").toString();
        params.put("remarks", remarks);
        params.put("userName", userName);
        // The request map becomes the only entry of authorityList, and that list is then stored
        // back in the same map, so the called method receives a one-element list of applications.
        authorityList.add(params);
        params.put("authorityList", authorityList);
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("params", params);
        // __csname and __mdname carry the service and method names handed to krmProcessService. An
        // exception is printed and answered with a generic error; otherwise out is returned.
        in.put("__processType", 0);
        in.put("__csname", "osrt/applicationAuthorityService");
        in.put("__mdname", "applicationAuthority");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

    /**
     * 跳转进入提交页面
     */
    @RequestMapping(value = "/toApplicationAuthorityHtml")
    public String toApplicationAuthorityHtml(Model model) {
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        String organId = ps.getPortalInfo("userOrgan");
        // The organ name is looked up by id in the map getChildrens returns, so it is null when
        // the id is absent.
        String organName = treeCacheService.getChildrens("", organId, 1).get(organId);
        String frequency = "0";
        // 获取当前登录用户
        String userName = ((PortalService) SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
        // 查询该用户的所有权限报表
        List<String> reportCodes = groupInfoService.getReportByUser(userName);
        List<CommonEntity> reportTree = reportService.getReportTreeByCodes(reportCodes, frequency);
        List<String> reportList = new ArrayList<String>();
        for (CommonEntity node : reportTree) {
            // Nodes whose parentid is "0" are skipped, so only non-top-level tree nodes are
            // offered as reports.
            if (node.get("parentid").equals("0")) {
                continue;
            }
            reportList.add(node.get("nodeid").toString());
        }
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> reportMap = null;
        for (String reportCode : reportList) {
            reportMap = new HashMap<String, String>();
            reportMap.put("reportCode", reportCode);
            // Each report name costs one selectByPrimaryKey lookup, so the page runs one query per
            // listed report.
            reportMap.put("reportName", reportService.selectByPrimaryKey(reportCode).getName());
            list.add(reportMap);
        }
        model.addAttribute("organId", organId);
        model.addAttribute("organName", organName);
        // The list reaches the view as a JSON string of objects, each holding reportCode and
        // reportName.
        model.addAttribute("list", JSON.toJSONString(list));
        return "osrt/process/application_authority";
    }

    /**
     * 更新权限
     * @param params aaidList 需要更新的权限集合 operatorRemarks 操作人备注
     * @return Object
     */
    @RequestMapping(value = "/updateAuthority")
    @ResponseBody
    public Object updateAuthority(@RequestParam Map<String, Object> params) {
        String operatorRemarks = "";
        if (params.get("operatorRemarks") != null) {
            operatorRemarks = params.get("operatorRemarks").toString();
        }
        // operatorRemarks is optional. It is taken out before Valitation.checkMap so it is not
        // validated, then put back afterwards, as an empty string when it was missing.
        params.remove("operatorRemarks");
        String resultMsg = Valitation.checkMap(params);
        if (resultMsg != null) {
            return Result.errorResult(resultMsg);
        }
        // aaidList arrives as a JSON array string, for example ["a1","a2"], and is replaced in
        // params by the parsed List.
        List<String> aaidList = JSON.parseObject(params.get("aaidList").toString(), new TypeReference<List<String>>() {
        });
        String userName = ((PortalService) SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userName");
        params.put("aaidList", aaidList);
        // The operator is the logged-in user, overwriting any value the client sent.
        params.put("operator", userName);
        params.put("operatorRemarks", operatorRemarks);
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("params", params);
        in.put("__processType", 0);
        in.put("__csname", "osrt/applicationAuthorityService");
        in.put("__mdname", "updateAuthority");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

    /**
     * 查询可操作的（需要自己处理）的权限申请列表
     * @param params state 权限状态（为 0 时不按状态过滤） reportList 报表编码集合 organList 机构编码集合
     *               reportdate 报表日期
     * @return Object
     */
    @RequestMapping(value = "/getOperableList")
    @ResponseBody
    public Object getOperableList(@RequestParam Map<String, Object> params) {
        {
            String resultMsg = Valitation.checkMap(params);
            if (resultMsg != null) {
                return Result.errorResult(resultMsg);
            }
        }
        String state = params.get("state").toString();
        // A state of "0" removes the key so the query is not filtered by state.
        if (state.equals("0")) {
            params.remove("state");
        }
        // reportList and organList arrive as JSON array strings and are replaced by parsed Lists.
        // reportdate is also copied to the key date, with the original key left in place.
        List<String> reportList = JSON.parseObject(params.get("reportList").toString(), new TypeReference<List<String>>() {
        });
        List<String> organList = JSON.parseObject(params.get("organList").toString(), new TypeReference<List<String>>() {
        });
        String date = params.get("reportdate").toString();
        params.put("reportList", reportList);
        params.put("organList", organList);
        params.put("date", date);
        DtoImpl in = new DtoImpl();
        DtoImpl out = new DtoImpl();
        in.put("params", params);
        in.put("__processType", 0);
        in.put("__csname", "osrt/applicationAuthorityService");
        in.put("__mdname", "queryPagingOperableList");
        try {
            krmProcessService.doProcess(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.errorResult();
        }
        return Result.dtoResult(out);
    }

}
