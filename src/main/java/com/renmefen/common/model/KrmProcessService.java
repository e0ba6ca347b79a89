package com.renmefen.common.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Runs a service call described by the input Dto. {@code __processType} 0 is a plain service call:
 * {@code __csname} names a Spring bean and {@code __mdname} a public method of it taking two
 * parameters, called with the same in and out objects; results are read back from out. The bean is
 * taken from the context as registered (its proxy), so transactions declared on the method apply.
 * An exception thrown by the method is rethrown unchanged.
 */
@Service
public class KrmProcessService {

    @Autowired
    private ApplicationContext applicationContext;

    public void doProcess(DtoImpl in, DtoImpl out) throws Exception {
        // getInt also accepts the text "0", the form a request parameter arrives in.
        Integer processType = in.getInt("__processType");
        if (processType == null || processType.intValue() != 0) {
            throw new IllegalArgumentException("Unsupported __processType: " + processType);
        }
        String beanName = in.getString("__csname");
        String methodName = in.getString("__mdname");
        Object bean = applicationContext.getBean(beanName);
        // getMethods lists public methods only, inherited ones included; the first match in the
        // reflection's order is the one called.
        for (Method method : bean.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // isInstance lets the parameters be declared as Dto, DtoImpl or any supertype of them.
            if (method.getName().equals(methodName) && types.length == 2
                    && types[0].isInstance(in) && types[1].isInstance(out)) {
                try {
                    method.invoke(bean, in, out);
                } catch (InvocationTargetException e) {
                    // The reflection wrapper is removed, so callers see the method's own
                    // exception.
                    Throwable cause = e.getTargetException();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw (Error) cause;
                }
                // Only the first matching method runs.
                return;
            }
        }
        throw new NoSuchMethodException(beanName + "." + methodName + "(in, out)");
    }
}
