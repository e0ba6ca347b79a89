package com.renmefen.common.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Runs a service call described by the input Dto.
 * <ul>
 * <li>{@code __processType} 0: plain service call. {@code __csname} names a Spring bean,
 * {@code __mdname} a public method of it taking two parameters; the method is called with the
 * same in and out objects, and its results are read back from out.</li>
 * </ul>
 * The bean is taken from the Spring context as it is registered (its proxy), so transactions
 * declared on the method apply. An exception thrown by the method is rethrown unchanged.
 */
@Service
public class KrmProcessService {

    public static final String PROCESS_TYPE = "__processType";
    public static final String SERVICE_NAME = "__csname";
    public static final String METHOD_NAME = "__mdname";

    /** Plain service call. */
    public static final int PROCESS_TYPE_SERVICE = 0;

    @Autowired
    private ApplicationContext applicationContext;

    public void doProcess(DtoImpl in, DtoImpl out) throws Exception {
        if (in == null || out == null) {
            throw new IllegalArgumentException("in/out must not be null");
        }
        Integer processType = in.getInt(PROCESS_TYPE);
        if (processType == null || processType.intValue() != PROCESS_TYPE_SERVICE) {
            throw new IllegalArgumentException("Unsupported " + PROCESS_TYPE + ": " + processType);
        }
        String beanName = in.getString(SERVICE_NAME);
        String methodName = in.getString(METHOD_NAME);
        if (beanName == null || beanName.trim().isEmpty() || methodName == null || methodName.trim().isEmpty()) {
            throw new IllegalArgumentException(SERVICE_NAME + " and " + METHOD_NAME + " are required");
        }
        Object bean = applicationContext.getBean(beanName);
        Object target = bean;
        Method method = findMethod(bean.getClass(), methodName, in, out);
        if (method == null && AopUtils.isJdkDynamicProxy(bean) && bean instanceof Advised) {
            // An interface-based proxy hides methods its interfaces do not declare: call the
            // target object directly.
            target = ((Advised) bean).getTargetSource().getTarget();
            if (target != null) {
                method = findMethod(target.getClass(), methodName, in, out);
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(beanName + "." + methodName + "(in, out)");
        }
        try {
            method.invoke(target, in, out);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /** The public method of that name with two parameters that accept in and out. */
    private static Method findMethod(Class<?> type, String name, DtoImpl in, DtoImpl out) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == 2 && parameterTypes[0].isInstance(in) && parameterTypes[1].isInstance(out)) {
                return method;
            }
        }
        return null;
    }
}
