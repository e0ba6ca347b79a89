/*
 * Thin service over GroupInfoMapper for groups, the users and reports linked to them, and reports
 * granted to single users. Most methods pass their arguments straight to the mapper and return its
 * result. getGroupByParams adds paging, and delGroupReportToUser filters its list before deleting.
 */
package com.renmefen.osrt.web.group.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.osrt.web.group.mapper.GroupInfoMapper;
import com.renmefen.osrt.web.group.model.GroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service(value="osrt/groupInfoService")
public class GroupInfoService extends ServiceMybatis<GroupInfo> {

    @Resource
    private GroupInfoMapper groupInfoMapper;

    /**返回分页对象方法*/
    public PageInfo<GroupInfo> getGroupByParams(Map<String, Object> params) {
        // PageHelper.startPage reads the paging values from params and applies them to the next
        // query run on this thread, so the mapper call must come right after it with nothing in
        // between.
        PageHelper.startPage(params);
        return new PageInfo<GroupInfo>(groupInfoMapper.getGroupInfoByParams(params));
    }

    /** 查询群组的用户 */
    public List<String> getGroupUsers(String groupCode) {
        return groupInfoMapper.getGroupUsers(groupCode);
    }

    /** 为群组添加用户 */
    public int addGroupUser(List<String> userIds, String groupCode) {
        return groupInfoMapper.addGroupUser(userIds,groupCode);
    }

    /** 为群组删除用户 */
    public int delGroupUser(String groupCode, List<String> userIds) {
        return groupInfoMapper.delGroupUser(groupCode,userIds);
    }

    /** 查询群组下面的报表 */
    public List<String> getGroupReports(String groupCode) {
        return groupInfoMapper.getGroupReports(groupCode);
    }

    /** 为用户添加报表 */
    public int addReportToUser(String userName, List<String> reports) {
        return groupInfoMapper.addReportToUser(userName,reports);
    }

    /** 为用户删除报表 */
    public int delReportToUser(String userName, List<String> reports) {
        return groupInfoMapper.delReportToUser(userName,reports);
    }

    /** 给群组关联报表 */
    public int addGroupReport(List<String> reportCodes, String groupCode) {
        return groupInfoMapper.addGroupReport(reportCodes, groupCode);
    }

    /** 查询用户拥有权限的报表 */
    public List<String> getReportByUser(String userName) {
        return groupInfoMapper.getReportByUser(userName);
    }

    /** 为用户删除群组的报表(用户所在的其他群组里也有的报表保留) */
    public int delGroupReportToUser(String userName, List<String> reports) {
        // Works on a copy so the caller's list is left unchanged. Reports the user still holds
        // through a group are dropped before deleting. For example, reports [A, B, C] with group
        // reports [B] deletes only A and C. If every report is covered, an empty list reaches
        // delReportToUser.
        List<String> reportsTemp = new ArrayList<>(reports);
        reportsTemp.removeAll(groupInfoMapper.getGroupReportsByUser(userName));
        return groupInfoMapper.delReportToUser(userName, reportsTemp);
    }

    /** 给群组删除报表 */
    public int delGroupReport(String groupCode, List<String> reportCodes) {
        return groupInfoMapper.delGroupReport(groupCode, reportCodes);
    }

}
