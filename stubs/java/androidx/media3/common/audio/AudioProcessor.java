/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. The app only makes
 * an empty array of it.
 */
package androidx.media3.common.audio;

public interface AudioProcessor {
}
