package com.renmefen.common.beetl.ext;

import java.io.File;

import javax.servlet.ServletContext;

import org.beetl.core.resource.WebAppResourceLoader;
import org.springframework.web.context.ServletContextAware;

/**
 * Beetl template loader of the web application: its root is the web application's folder as the
 * servlet container reports it, so the view resolver's prefix (/WEB-INF/views/) finds the templates
 * wherever the classes are loaded from.
 */
public class WebAppResourceLoaderEnhance extends WebAppResourceLoader implements ServletContextAware {

    @Override
    public void setServletContext(ServletContext servletContext) {
        // getRealPath returns null when the application is not expanded to a folder; the loader
        // then keeps its default root.
        String realPath = servletContext.getRealPath("/");
        if (realPath != null) {
            // The root always ends in a separator, whichever form the container returns.
            setRoot(realPath.endsWith(File.separator) ? realPath : realPath + File.separator);
        }
    }
}
