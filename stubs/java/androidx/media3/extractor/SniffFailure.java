/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. Only a type
 * (the app's StageBuffer implements it).
 */
package androidx.media3.extractor;

public interface SniffFailure {
}
