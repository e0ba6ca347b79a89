/*
 * Stand-in for the sign-in portal, which is outside this application and is not rebuilt here.
 * It answers the portal questions (logged-in user, users per organ, roles, menu) from the small
 * classpath file portal.json (stubs/portal.json).
 */
package com.renmefen.common.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.renmefen.common.base.CommonEntity;
import com.renmefen.common.service.PortalService;

/**
 * Answers every portal question from a snapshot of the classpath data file taken once in the
 * constructor, so later edits to the file show only in a new instance; a missing loginUser, users,
 * roles or menu section counts as empty. Users are matched on their organ field, and the login
 * user is left out of the second user query unless needLoginUser reads as the text true.
 */
@Service("portalServiceImpl")
public class PortalServiceImpl implements PortalService {

    /** Classpath location of the portal data. */
    public static final String DATA_FILE = "portal.json";

    private final JSONObject loginUser;
    private final JSONArray users;
    private final JSONObject roles;
    private final String menuJson;

    public PortalServiceImpl() {
        JSONObject data = JSON.parseObject(readDataFile());
        this.loginUser = data.getJSONObject("loginUser") == null ? new JSONObject() : data.getJSONObject("loginUser");
        this.users = data.getJSONArray("users") == null ? new JSONArray() : data.getJSONArray("users");
        this.roles = data.getJSONObject("roles") == null ? new JSONObject() : data.getJSONObject("roles");
        this.menuJson = data.getJSONArray("menu") == null ? "[]" : data.getJSONArray("menu").toJSONString();
    }

    private static String readDataFile() {
        try (InputStream in = PortalServiceImpl.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    @Override
    public String getPortalInfo(String key) {
        return loginUser.getString(key);
    }

    @Override
    public List<Map<String, Object>> getUsersByOrganId(String organId) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < users.size(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (organId != null && organId.equals(user.getString("organ"))) {
                result.add(userMap(user));
            }
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getUsersExceptLoginUser(Map<String, Object> params) {
        Set<String> organs = new LinkedHashSet<String>();
        Object organList = params == null ? null : params.get("organs");
        if (organList instanceof List) {
            for (Object item : (List<?>) organList) {
                if (item instanceof String[]) {
                    for (String organ : (String[]) item) {
                        if (organ != null) {
                            organs.add(organ);
                        }
                    }
                } else if (item != null) {
                    organs.add(item.toString());
                }
            }
        }
        boolean needLoginUser = params != null && "true".equals(String.valueOf(params.get("needLoginUser")));
        String loginName = loginUser.getString("userName");
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < users.size(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!organs.contains(user.getString("organ"))) {
                continue;
            }
            if (!needLoginUser && loginName != null && loginName.equals(user.getString("username"))) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("id", user.getString("id"));
            map.put("username", user.getString("username"));
            result.add(map);
        }
        return result;
    }

    @Override
    public List<CommonEntity> getUserMenu() {
        // A fresh copy on every call, so callers may change it freely.
        return JSON.parseObject(menuJson, new TypeReference<List<CommonEntity>>() {
        });
    }

    @Override
    public String[] getRoles(String userName) {
        JSONArray list = userName == null ? null : roles.getJSONArray(userName);
        if (list == null) {
            return new String[0];
        }
        return list.toJavaList(String.class).toArray(new String[0]);
    }

    private static Map<String, Object> userMap(JSONObject user) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", user.getString("id"));
        map.put("username", user.getString("username"));
        map.put("organ", user.getString("organ"));
        return map;
    }
}
