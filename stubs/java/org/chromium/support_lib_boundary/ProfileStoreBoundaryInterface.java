/*
 * Stand-in for org.chromium.support_lib_boundary (the WebView support-library boundary, shipped with
 * androidx.webkit, not served by Maven Central here). Only the members the app names.
 */
package org.chromium.support_lib_boundary;

public interface ProfileStoreBoundaryInterface {
}
