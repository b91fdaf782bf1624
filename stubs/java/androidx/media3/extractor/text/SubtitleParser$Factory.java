/*
 * Stand-in for androidx.media3 (media3-extractor) SubtitleParser.Factory: not served by Maven Central
 * here; top-level under the binary name the app imports. Only a type.
 */
package androidx.media3.extractor.text;

public interface SubtitleParser$Factory {
}
