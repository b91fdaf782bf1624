/*
 * Part of the androidx.media3 stand-in (not served by Maven Central here): gives ListenerSet its
 * nested name Event without a second class file named ListenerSet$Event.
 */
package androidx.media3.common.util;

public interface ListenerSetTypes {
    interface Event extends ListenerSet$Event {
    }
}
