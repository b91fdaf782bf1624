/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * The stand-in player does its work itself; this only holds what the app's merged code reads: the
 * analytics collector, a handler and the renderers.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class ExoPlayerImplInternal {
    public final DefaultAnalyticsCollector analyticsCollector;
    public final SystemHandlerWrapper handler;
    public final RendererHolder[] renderers;

    public ExoPlayerImplInternal(DefaultAnalyticsCollector analyticsCollector, SystemHandlerWrapper handler, BaseRenderer[] renderers) {
        this.analyticsCollector = analyticsCollector;
        this.handler = handler;
        this.renderers = new RendererHolder[renderers.length];
        for (int i = 0; i < renderers.length; i++) this.renderers[i] = new RendererHolder(renderers[i]);
    }
}
