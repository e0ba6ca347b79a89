package com.renmefen.report.web.util;

import java.util.Map;

import com.renmefen.common.service.PortalService;
import com.renmefen.common.utils.DateUtils;
import com.renmefen.common.utils.SpringContextHolder;
import com.renmefen.report.web.report.model.json.ReportEntry;

/**
 * Puts system parameters into a layout's params: sysDate (today, yyyyMMdd), sysDateTime
 * (yyyy-MM-dd HH:mm:ss) and, when a user is signed in, sysUserName and sysUserOrgan.
 */
public final class ReportEntrySystemParamsHelper {

    /**
     * Only static helpers; no instances.
     */
    private ReportEntrySystemParamsHelper() {
    }

    /**
     * Writes into the entry's own params map, replacing earlier values under the same keys.
     */
    public static void setSystemParams(ReportEntry entry) {
        Map<String, Object> params = entry.getParams();
        // Both dates are taken at call time, so each call refreshes them.
        params.put("sysDate", DateUtils.getDate());
        params.put("sysDateTime", DateUtils.getDateTime());
        PortalService portal = portal();
        // Without a portal (no application context) only the two date parameters are set.
        if (portal != null) {
            // A missing user value leaves its key untouched, so no parameter is ever set to null
            // here.
            putIfPresent(params, "sysUserName", portal.getPortalInfo("userName"));
            putIfPresent(params, "sysUserOrgan", portal.getPortalInfo("userOrgan"));
        }
    }

    /** Sets one parameter (e.g. reportFormatId = code/beginDate/endDate). */
    public static void setSystemParams(ReportEntry entry, String key, String value) {
        // Overwrites any earlier value of the key; a null value is stored as given.
        entry.getParams().put(key, value);
    }

    private static void putIfPresent(Map<String, Object> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /** The sign-in portal, or null outside a running application context. */
    private static PortalService portal() {
        try {
            // Same bean name that WorkFlowService injects; any runtime failure to get it counts as
            // no portal.
            return (PortalService) SpringContextHolder.getBean("portalServiceImpl");
        } catch (RuntimeException e) {
            return null;
        }
    }
}
