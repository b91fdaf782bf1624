/*
 * Stand-in for org.chromium.support_lib_boundary (the WebView support-library boundary, shipped with
 * androidx.webkit, not served by Maven Central here). Made only by the app's merged webkit start-up
 * code (SyncStore), which nothing starts here: it answers nothing.
 */
package org.chromium.support_lib_boundary.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter implements InvocationHandler {
    public BoundaryInterfaceReflectionUtil$InvocationHandlerWithDelegateGetter(Object delegate) {
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
    }
}
