package com.renmefen.common.base;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Base of the page controllers: a logger, the URL and view prefixes of the subclass, and the
 * request parameters offered to every handler as the model attribute "params".
 */
public abstract class BaseController {

    /**
     * getClass() is the runtime subclass, so each controller logs under its own class name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /** URL prefix of the controller, e.g. "osrt/dataPool". */
    protected abstract String getBaseUrl();

    /** View folder prefix of the controller, ending in "/". */
    protected abstract String getBasePath();

    /**
     * The request parameters as a mutable map: a parameter sent once is a String, one sent
     * several times is a String[].
     */
    @ModelAttribute("params")
    public Map<String, Object> params(HttpServletRequest request) {
        // A new map on every call, so a handler may add or remove entries without touching the
        // request.
        Map<String, Object> params = new HashMap<String, Object>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            if (values == null) {
                params.put(entry.getKey(), null);
            } else if (values.length == 1) {
                params.put(entry.getKey(), values[0]);
            } else {
                // The array is cloned, so changing it in the map leaves the request's parameter
                // array as it was.
                params.put(entry.getKey(), values.clone());
            }
        }
        return params;
    }
}
