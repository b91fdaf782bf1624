/*
 * Stand-in for a kotlin-stdlib class: the app calls ResultKt.toUpperCase (a helper the shrinker merged
 * there), which the published kotlin-stdlib does not have.
 */
package kotlin;

import java.util.Locale;

public final class ResultKt {
    private ResultKt() {}

    public static String toUpperCase(String text) {
        return text.toUpperCase(Locale.US);
    }
}
