package com.renmefen.common.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring context for code that is not itself a bean.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    /**
     * Volatile, so request threads see the context set while the container starts up.
     */
    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /** The bean registered under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        // Read once, so the null check and the lookup see the same context.
        ApplicationContext context = applicationContext;
        if (context == null) {
            // Reached when getBean is called before the context has set this bean.
            throw new IllegalStateException("The Spring context is not started: SpringContextHolder is not registered");
        }
        return (T) context.getBean(name);
    }
}
