/*
 * Stand-in for androidx.media3 (media3-common) ListenerSet.Event: not served by Maven Central here.
 * Top-level under its binary name because the app imports it as ListenerSet$Event; ListenerSet.Event
 * (inherited from ListenerSetTypes) extends it, so both names work.
 */
package androidx.media3.common.util;

public interface ListenerSet$Event {
    void invoke(Object listener);
}
