/*
 * Stand-in for a shrunk androidx.media3-ui class (not served by Maven Central here). The shrinker
 * merged androidx.webkit's boundary cast into it: an invocation handler seen through an interface.
 */
package androidx.media3.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class HtmlUtils {
    private HtmlUtils() {}

    public static <T> T castToSuppLibClass(Class<T> type, InvocationHandler handler) {
        if (handler == null) return null;
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
