/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. The app only
 * creates one (WebFix.Fixes) and never fills it.
 */
package androidx.media3.common.util;

public final class TimedValueQueue {
}
