package com.renmefen.common.beetl.ext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.beetl.core.Resource;
import org.beetl.core.exception.BeetlException;
import org.beetl.core.misc.BeetlUtil;
import org.beetl.core.resource.WebAppResourceLoader;
import org.springframework.web.context.ServletContextAware;

/**
 * Beetl template loader of the web application.
 * <ul>
 * <li>Without an explicit root, the root is the web application's own folder as the servlet
 * container reports it (so it also works where Beetl cannot guess the web root, e.g. when the
 * classes are not under WEB-INF/classes).</li>
 * <li>A template that is not a file under the root is looked up on the classpath, so templates
 * can also ship inside jars.</li>
 * </ul>
 */
public class WebAppResourceLoaderEnhance extends WebAppResourceLoader implements ServletContextAware {

    private static final String DEFAULT_CHARSET = "UTF-8";

    private boolean explicitRoot;

    public WebAppResourceLoaderEnhance() {
        super(guessWebRoot());
    }

    public WebAppResourceLoaderEnhance(String root) {
        super(root == null ? guessWebRoot() : root);
        this.explicitRoot = root != null;
    }

    public WebAppResourceLoaderEnhance(String root, String charset) {
        super(root == null ? guessWebRoot() : root, charset);
        this.explicitRoot = root != null;
    }

    /** Beetl's own guess from the location of the classes; "" when it cannot tell. */
    private static String guessWebRoot() {
        try {
            return BeetlUtil.getWebRoot() + File.separator;
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        if (explicitRoot || servletContext == null) {
            return;
        }
        String realPath = servletContext.getRealPath("/");
        if (realPath != null) {
            setRoot(realPath.endsWith(File.separator) ? realPath : realPath + File.separator);
        }
    }

    @Override
    public Resource getResource(String key) {
        if (!fileExists(key)) {
            String path = classpathPath(key);
            if (classLoader().getResource(path) != null) {
                Resource resource = new ClasspathTemplate(key, path);
                resource.setResourceLoader(this);
                return resource;
            }
        }
        return super.getResource(key);
    }

    @Override
    public boolean exist(String key) {
        return fileExists(key) || classLoader().getResource(classpathPath(key)) != null;
    }

    @Override
    public String getInfo() {
        return "WebAppResourceLoaderEnhance,Root=" + getRoot() + ",then classpath";
    }

    private boolean fileExists(String key) {
        return super.exist(key);
    }

    private static String classpathPath(String key) {
        String path = key.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : WebAppResourceLoaderEnhance.class.getClassLoader();
    }

    /** A template read from the classpath; it counts as unchanged once loaded. */
    private class ClasspathTemplate extends Resource {

        private final String path;

        ClasspathTemplate(String id, String path) {
            super(id, WebAppResourceLoaderEnhance.this);
            this.path = path;
        }

        @Override
        public Reader openReader() {
            URL url = classLoader().getResource(path);
            if (url == null) {
                BeetlException exception = new BeetlException(BeetlException.TEMPLATE_LOAD_ERROR);
                exception.pushResource(this);
                throw exception;
            }
            try {
                InputStream in = url.openStream();
                String charset = getCharset() == null ? DEFAULT_CHARSET : getCharset();
                try {
                    return new BufferedReader(new InputStreamReader(in, charset));
                } catch (UnsupportedEncodingException e) {
                    in.close();
                    throw e;
                }
            } catch (IOException e) {
                BeetlException exception = new BeetlException(BeetlException.TEMPLATE_LOAD_ERROR, e);
                exception.pushResource(this);
                throw exception;
            }
        }

        @Override
        public boolean isModified() {
            return false;
        }
    }
}
