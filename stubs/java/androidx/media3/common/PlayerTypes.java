/*
 * Part of the androidx.media3 stand-in (not served by Maven Central here): gives Player its nested
 * name Listener without a second class file named Player$Listener (which the app also imports).
 */
package androidx.media3.common;

public interface PlayerTypes {
    interface Listener extends Player$Listener {
    }
}
