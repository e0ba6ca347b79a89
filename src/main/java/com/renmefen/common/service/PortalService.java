package com.renmefen.common.service;

import java.util.List;
import java.util.Map;

import com.renmefen.common.base.CommonEntity;

/**
 * What the sign-in portal tells the application: the logged-in user, users, roles and menu.
 */
public interface PortalService {

    /** Info about the logged-in user: "userName", "userOrgan" (organ code), "userType" ("1" = admin). */
    String getPortalInfo(String key);

    /** The users of an organ, each a map with "id" and "username". */
    List<Map<String, Object>> getUsersByOrganId(String organId);

    /**
     * The users of the organs in params "organs" (a List of String[] organ codes), without the
     * logged-in user unless params "needLoginUser" is "true"; each a map with "id" and "username".
     */
    List<Map<String, Object>> getUsersExceptLoginUser(Map<String, Object> params);

    /** The menu tree of the logged-in user: entries with "id", "name" and "children". */
    List<CommonEntity> getUserMenu();

    /** The roles of a user as "id,code" strings; an empty array when it has none. */
    String[] getRoles(String userName);
}
