/*
 * MyBatis mapper for GroupInfo rows. It inherits the generic CRUD methods of the tk.mybatis Mapper
 * and adds queries over group membership, group reports and per-user report grants. The @Param
 * names are the names the SQL statements use to bind the list and code arguments.
 */
package com.renmefen.osrt.web.group.mapper;

import com.renmefen.osrt.web.group.model.GroupInfo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface GroupInfoMapper extends Mapper<GroupInfo> {
    List<GroupInfo> getGroupInfoByParams(Map<String, Object> params);

    List<String> getGroupUsers(String groupCode);

    /**
     * The int results follow MyBatis, which returns the number of rows the statement changed.
     */
    int addGroupUser(@Param("userNames") List<String> newUserIds, @Param("groupCode") String groupCode);

    int delGroupUser(@Param("groupCode") String groupCode, @Param("userNames") List<String> userIds);

    List<String> getGroupReports(String groupCode);

    int addReportToUser(@Param("userName") String userName, @Param("reports") List<String> newReports);

    int delReportToUser(@Param("userName") String userName, @Param("reports") List<String> oldReports);

    int addGroupReport(@Param("reportCodes") List<String> newReports, @Param("groupCode") String groupCode);

    List<String> getReportByUser(String userName);

    List<String> getGroupReportsByUser(String userName);

    int delGroupReport(@Param("groupCode") String groupCode, @Param("reportCodes") List<String> oldReports);
}
