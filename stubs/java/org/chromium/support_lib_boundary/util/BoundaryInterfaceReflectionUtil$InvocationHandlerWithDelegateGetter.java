/*
 * Stand-in for org.chromium.support_lib_boundary (the WebView support-library boundary, shipped with
 * androidx.webkit, not served by Maven Central here). Only the members the app names.
 */
package org.chromium.support_lib_boundary.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Answers each call by calling the method of the same name and parameters on its delegate. */
public final class BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter implements InvocationHandler {
    private final Object delegate;

    public BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter(Object delegate) {
        this.delegate = delegate;
    }

    public Object getDelegate() {
        return delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Method target = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
        try {
            return target.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
