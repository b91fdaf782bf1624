package app.dalnevia.sports;

import androidx.webkit.WebViewStartUpConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Kind 1: the webkit start-up config as the boundary sees it (WebViewStartUpConfigBoundaryInterface
 * through an InvocationHandler): its background executor, no profiles to load, UI-thread tasks run.
 */
public final /* synthetic */ class Bridge$$ExternalSyntheticLambda5 implements InvocationHandler {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ WebViewStartUpConfig f$0;

    public /* synthetic */ Bridge$$ExternalSyntheticLambda5(int classId, WebViewStartUpConfig config) {
        this.$r8$classId = classId;
        this.f$0 = config;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        switch (this.$r8$classId) {
            case 1:
                switch (method.getName()) {
                    case "getBackgroundExecutor": return f$0.mExecutor;
                    case "getProfileNamesToLoad": return null;
                    case "shouldRunUiThreadStartUpTasks": return true;
                    default: return null;
                }
            default:
                throw new IllegalArgumentException("kind " + $r8$classId);
        }
    }
}
