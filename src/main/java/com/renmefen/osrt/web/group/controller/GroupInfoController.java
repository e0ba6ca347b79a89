/*
 * Serves the group management page and its dialogs and AJAX endpoints. A group links a set of
 * users to a set of report codes, and each user also holds report grants of their own. The keep*
 * endpoints compare the submitted selection with what is stored, then add the new entries and
 * remove the dropped ones. Changing a group's users or reports also copies the group's reports
 * into, or removes them from, the member users' own grants. The portal service is looked up by
 * bean name from the Spring context inside each method that needs it.
 */
package com.renmefen.osrt.web.group.controller;

import com.alibaba.fastjson.JSONArray;
import com.renmefen.common.base.BaseController;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.base.Result;
import com.renmefen.common.model.SysUser;
import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.osrt.web.customization.model.OsrtReport;
import com.renmefen.osrt.web.customization.service.OsrtReportService;
import com.renmefen.osrt.web.group.model.GroupInfo;
import com.renmefen.osrt.web.group.service.GroupInfoService;
import com.renmefen.report.web.design.service.ReportService;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;
import com.renmefen.report.web.report.model.RepDict;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("osrt/group")
public class GroupInfoController extends BaseController {
    @Resource
    private GroupInfoService groupInfoService;
    @Resource
    private TreeCacheService treeCacheService;
    @Resource
    private OsrtReportService osrtReportService;
    @Resource
    private ReportService reportService;

    /**
     * Chooses the source used by getAllUserExceptLoginUserInOrgan: when true, users come from the
     * portal's per-organ list; otherwise they come from getUsersExceptLoginUser with a params map.
     */
    @Value("${PORTAL.SYSUSERVIEW.ABLE}")
    private Boolean isUserView;

    /**
     * 指导基页面
     * @return
     */
    @Override
    protected String getBaseUrl() {
        return "osrt/group/";
    }

    /**
     * 指导基页面的路径
     * @return
     */
    @Override
    protected String getBasePath() {
        return "osrt/group/";
    }

    /**
     * 跳转到查询页面
     *
     * @return
     */
    @RequestMapping
    public String groupInfo(Model model) {
        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        // isAdmin is true only when the portal reports userType "1"; the view can use it to adjust
        // what the page shows.
        model.addAttribute("isAdmin", ps.getPortalInfo("userType").equals("1"));
        return getBasePath() + "groupInfo";
    }

    /**
     * 获取列表
     */
    @RequestMapping("list")
    @ResponseBody
    public Object groupLists(@RequestParam Map<String,Object> params){
        return JSONArray.toJSONString(groupInfoService.getGroupByParams(params));
    }

    /**
     * 检查组代码是否存在
     */
    @RequestMapping("check")
    @ResponseBody
    public Boolean checkGroupCode(String groupCode) {
        // The result is inverted, so true means no group has this code yet and the code is free
        // for a new group.
        GroupInfo groupInfo = groupInfoService.selectByPrimaryKey(groupCode);
        if (groupInfo == null) {
            return true;
        }

        return false;
    }

    /**
     * 跳转到各种弹出框界面
     * mode:add
     * mode:update
     * mode:addUserToGroup
     * mode:addReportToGroup
     * mode:addReportToUser
     */
    @RequestMapping("{mode}/showlayer")
    public String showlayer(@PathVariable String mode, Model model, String groupCode, String username) {
        //添加
        if (mode.equals("add")) {
            model.addAttribute("type", "add");

            return getBasePath() + "groupInfo-addOrUpdate";
        }

        //修改
        else if (mode.equals("update")) {
            model.addAttribute("type", "update");
            model.addAttribute("group", groupInfoService.selectByPrimaryKey(groupCode));

            return getBasePath() + "groupInfo-addOrUpdate";
        }

        //组里添加用户
        else if (mode.equals("addUserToGroup")) {
            //封装存放用户的结构树的结构
            RepDict dic = treeCacheService.getDefaultDic("11");
            String organId=((PortalService)SpringContextHolder.getBean("portalServiceImpl")).getPortalInfo("userOrgan");
            // The tree JSON is wrapped in brackets so the page receives a JSON array holding the
            // organ tree for the current user's organ.
            model.addAttribute("userOrgan", "[" + treeCacheService.getOrganTreeJson(dic.getKey() + "",organId) + "]");
            //获取已经在组中的用户
            List<String> users = groupInfoService.getGroupUsers(groupCode);
            model.addAttribute("users", users);
            model.addAttribute("groupCode", groupCode);
            PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
            model.addAttribute("isAdmin", ps.getPortalInfo("userType").equals("1"));

            return getBasePath() + "group-user";
        }

        //组里添加报表权限
        else if (mode.equals("addReportToGroup")) {
            //获取所有的系统名称封装到模型里
            List<CommonEntity> systems = osrtReportService.getAllSystem();
            model.addAttribute("systemList", JSONArray.toJSONString(systems));
            //获取已经在组中的报表
            List<String> reports = groupInfoService.getGroupReports(groupCode);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("codes", reports);
            // A group with no reports gets an empty list, so getReportsByCodes is never called
            // with an empty codes list.
            model.addAttribute("reports", reports.size() == 0 ? new ArrayList<>() : reportService.getReportsByCodes(params));
            model.addAttribute("groupCode", groupCode);

            return getBasePath() + "group-report";
        }

        //用户添加权限
        else if (mode.equals("addReportToUser")) {
            //获取所有的系统名称封装到模型里
            List<CommonEntity> systems = osrtReportService.getAllSystem();
            model.addAttribute("systemList", JSONArray.toJSONString(systems));
            //获取用户的报表权限
            List<String> userReports = groupInfoService.getReportByUser(username);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("codes", userReports);
            // Same empty-list shortcut as for groups, here applied to the reports granted directly
            // to the user.
            model.addAttribute("reports", userReports.size() == 0 ? new ArrayList<>() : reportService.getReportsByCodes(params));
            model.addAttribute("userName", username);

            return getBasePath() + "report-user";
        }

        // An unknown mode returns an empty view name.
        return "";
    }

    /**
     * 新增或更新组
     */
    @RequestMapping("addOrUpdate")
    @ResponseBody
    public Object addOrUpdate(GroupInfo groupInfo, String type) {
        try {
            // Any type other than "add" is treated as an update. Any exception from either call
            // becomes an error result instead of reaching the caller.
            if (type.equals("add")) {
                groupInfoService.insertSelective(groupInfo);
            } else {
                groupInfoService.updateByPrimaryKeySelective(groupInfo);
            }
        } catch (Exception e) {
            return Result.errorResult();
        }
        return Result.successResult();
    }

    /**
     * 获取组织下除登录用户外的所有用户
     * @param organId
     * @param needLoginUser 是否需要包含登录名 true
     * @return
     */
    @RequestMapping("getAllUserExceptLoginUserInOrgan")
    @ResponseBody
    public Object getAllUserExceptLoginUserInOrgan(String organId, String needLoginUser) {
        // In this branch each portal user map becomes a SysUser with name taken from "username"
        // and id taken from "id", and needLoginUser is ignored.
        if (isUserView) {
            PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");
            List<SysUser> results = new ArrayList<>();
            List<Map<String, Object>> users = ps.getUsersByOrganId(organId);
            if (users != null && users.size() > 0) {
                for (Map<String, Object> map : users) {
                    SysUser u = new SysUser();
                    u.setName(map.get("username").toString());
                    u.setId(map.get("id").toString());
                    results.add(u);
                }
            }

            return results;
        }

        PortalService ps = (PortalService) SpringContextHolder.getBean("portalServiceImpl");

        List<String[]> organs = new ArrayList<String[]>();
        // The portal query expects "organs" as a list of string arrays, so the single organ id is
        // wrapped as a one-element array.
        organs.add(new String[]{organId});

        Map<String,Object> params = new HashMap<>();
        params.put("organs", organs);
        // needLoginUser reaches the portal only when it is exactly "true"; any other value, or
        // none, leaves the key out of params.
        if (needLoginUser != null && needLoginUser.equals("true")) {
            params.put("needLoginUser",needLoginUser);
        }

        return ps.getUsersExceptLoginUser(params);
    }

    /**
     * 维护一个组的用户(新增或者删除组用户)
     * @param groupCode
     * @param userIds
     * @return
     */
    @RequestMapping("keepGroupUsers")
    @ResponseBody
    public Object keepGroupUsers(String groupCode, String[] userIds) {
        //没有勾选用户时不传userIds
        userIds = userIds == null ? new String[0] : userIds;
        //原来组的用户
        List<String> oldUserIds = groupInfoService.getGroupUsers(groupCode);
        //需要新增的组用户
        List<String> newUserIds = new ArrayList<>(Arrays.asList(userIds));
        // Example: stored {a,b} and submitted {b,c} give newUserIds {c}, and the next line cuts
        // oldUserIds to {a}; b is left untouched.
        newUserIds.removeAll(oldUserIds);
        //需要删除的组用户
        oldUserIds.removeAll(Arrays.asList(userIds));
        // Additions run before removals. Each helper returns early on an empty list, so a
        // submission that matches what is stored changes nothing.
        addGroupUser(groupCode, newUserIds);
        delGroupUser(groupCode, oldUserIds);

        return Result.successResult();
    }
    /**
     * 组里添加用户(可以批量添加)
     * @param groupCode
     * @param newUserIds
     */
    public void addGroupUser(String groupCode, List<String> newUserIds) {
        // After the users join the group, each of them is granted every report the group holds.
        // addReportToUser is called without first checking what the user already has.
        if (newUserIds != null && newUserIds.size() > 0) {
            //新增到组中
            groupInfoService.addGroupUser(newUserIds, groupCode);
            List<String> reports = groupInfoService.getGroupReports(groupCode);
            if (reports == null || reports.size() == 0) {
                return;
            }
            //在组中的报表也应该给用户添加
            for (String userName : newUserIds) {
                groupInfoService.addReportToUser(userName, reports);
            }
        }
    }

    /**
     * 组里删除用户(可以批量删除)
     * @param groupCode
     * @param userIds
     */
    public void delGroupUser(String groupCode, List<String> userIds) {
        // Membership is removed first, then the group's reports are withdrawn from each removed
        // user through delGroupReportToUser. The comment on that call below says reports the user
        // also gets from another group are kept.
        if (userIds == null || userIds.size() == 0) {
            return;
        }
        //从组里删除
        groupInfoService.delGroupUser(groupCode, userIds);
        //获取组里的报表
        List<String> reports = groupInfoService.getGroupReports(groupCode);
        if (reports == null || reports.size() == 0) {
            return;
        }
        //用户删除组里的报表(其他组里也有的报表保留)
        for (String userName : userIds) {
            groupInfoService.delGroupReportToUser(userName, reports);
        }
    }

    /**
     * 根据系统名称获取系统的所有报表
     * @param osrtReport
     * @return
     */
    @RequestMapping("getSystemReport")
    @ResponseBody
    public Object getSystemReport(OsrtReport osrtReport) {
        //先取出所有的报表代码
        List<String> reportCodes = (List<String>) CollectionUtils.collect(osrtReportService.select(osrtReport),
                new Transformer() {
                    // Maps each OsrtReport returned by select to its report code, so the list
                    // holds only codes.
                    @Override
                    public Object transform(Object o) {
                        OsrtReport report = (OsrtReport) o;
                        return report.getReportCode();
                    }
                });
        // When no report matches, null is returned and the response body is empty.
        if (reportCodes == null || reportCodes.size() == 0) {
            return null;
        }
        //根据报表代码从新平台中获取对应的报表
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("codes", reportCodes);
        return reportService.getReportsByCodes(params);
    }

    /**
     * 维护组的权限
     * @param groupCode
     * @param reportCodes
     * @return
     */
    @RequestMapping("keepGroupReports")
    @ResponseBody
    public Object keepGroupReports(String groupCode, String[] reportCodes) {
        //没有勾选报表时不传reportCodes
        reportCodes = reportCodes == null ? new String[0] : reportCodes;
        //原来组的报表
        List<String> oldReports = groupInfoService.getGroupReports(groupCode);
        //需要新增的组报表
        List<String> newReports = new ArrayList<>(Arrays.asList(reportCodes));
        // Same comparison as keepGroupUsers: newReports keeps the codes not yet in the group, and
        // oldReports is cut down to the codes that were unticked.
        newReports.removeAll(oldReports);
        //需要删除的组报表
        oldReports.removeAll(Arrays.asList(reportCodes));

        // The group's own report set is updated first inside each helper, then the grants of its
        // members.
        addGroupReport(groupCode, newReports);
        delGroupReport(groupCode, oldReports);

        return Result.successResult();
    }

    /**
     * 给组添加报表权限(一个组的用户中没有这些报表权限的)
     * @param groupCode
     * @param newReports
     */
    public void addGroupReport(String groupCode, List<String> newReports) {
        if (newReports != null && newReports.size() > 0) {
            //给组添加报表权限
            groupInfoService.addGroupReport(newReports, groupCode);
            List<String> userNames = groupInfoService.getGroupUsers(groupCode);
            //给组中用户添加其尚未拥有的报表
            for (String userName : userNames) {
                // Only reports the user does not already hold are granted. Example: new {r1,r2}
                // and a user holding {r2} gives {r1}; a user who holds all of them is skipped.
                List<String> reportsTemp = new ArrayList<>(newReports);
                reportsTemp.removeAll(groupInfoService.getReportByUser(userName));
                if (reportsTemp == null || reportsTemp.size() <= 0) {
                    continue;
                }
                groupInfoService.addReportToUser(userName, reportsTemp);
            }
        }
    }

    /**
     * 给组删除报表权限(如果有些报表在该组的用户中有权限但是已删除就给这些用户删除掉报表,用户其他组里也有的报表保留)
     * @param groupCode
     * @param oldReports
     */
    public void delGroupReport(String groupCode, List<String> oldReports) {
        if (oldReports != null && oldReports.size() > 0) {
            //从组中删除报表
            groupInfoService.delGroupReport(groupCode, oldReports);
            List<String> userNames = groupInfoService.getGroupUsers(groupCode);
            //在组中需要删除权限的用户
            for (String userName : userNames) {
                // retainAll keeps only the removed reports this user currently holds. Example:
                // removed {r1,r2} and a user holding {r2,r3} gives {r2}, which goes to
                // delGroupReportToUser.
                List<String> reportsTemp = new ArrayList<>(oldReports);
                reportsTemp.retainAll(groupInfoService.getReportByUser(userName));
                if (reportsTemp == null || reportsTemp.size() <= 0) {
                    continue;
                }
                groupInfoService.delGroupReportToUser(userName, reportsTemp);
            }
        }
    }

    /**
     * 维护一个用户的报表权限(新增或者删除)
     * @param userName
     * @return
     */
    @RequestMapping("keepUserReport")
    @ResponseBody
    public Object keepUserReport(String userName, String[] reportCodes) {
        //没有勾选报表时不传reportCodes
        reportCodes = reportCodes == null ? new String[0] : reportCodes;
        //用户原有的报表
        List<String> oldReports = groupInfoService.getReportByUser(userName);
        //需要新增的用户报表
        List<String> newReports = new ArrayList<>(Arrays.asList(reportCodes));
        // Same comparison, applied to the user's own grants. Removal below uses delReportToUser,
        // not the group-aware delGroupReportToUser used elsewhere.
        newReports.removeAll(oldReports);
        //需要删除的用户报表
        oldReports.removeAll(Arrays.asList(reportCodes));
        if (newReports != null && newReports.size() != 0) {
            groupInfoService.addReportToUser(userName, newReports);
        }
        if (oldReports != null && oldReports.size() != 0) {
            groupInfoService.delReportToUser(userName, oldReports);
        }

        return Result.successResult();
    }

    /**
     * 删除一个报表管理的组
     * @param groupCode
     * @return
     */
    @RequestMapping("delGroupInfo")
    @ResponseBody
    public Object delGroupInfo(String groupCode) {
        //原来组的报表
        List<String> reports = groupInfoService.getGroupReports(groupCode);
        //原来组的用户
        List<String> users = groupInfoService.getGroupUsers(groupCode);
        //清除组和组报表以及组用户和用户的报表的关系
        groupInfoService.delGroupReport(groupCode, reports);
        // Both lists were read before any deletion, because the group queries would come back
        // empty once the links are gone.
        groupInfoService.delGroupUser(groupCode, users);
        // Each former member loses the group's reports through delGroupReportToUser.
        for (String userName : users) {
            groupInfoService.delGroupReportToUser(userName, reports);
        }
        // The group row is deleted last, after its report and user links are cleared.
        groupInfoService.deleteByPrimaryKey(groupCode);

        return Result.successResult();
    }
}
