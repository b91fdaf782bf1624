/*
 * Static helpers that share no state: an unsigned decimal 64-bit parser, two lookups from integer
 * codes 1 to 20 to fixed upper-case labels, and small wrappers that build strings, log warnings
 * through the media3 logger, or fill a map or a builder. None depends on another, so they can be
 * called in any order.
 */
package app.dalnevia.sports;

import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class Checks$$ExternalSyntheticOutline6 {
    /** Parses a decimal unsigned 64-bit value, optionally prefixed by '+'. */
    public static long parseUnsignedLong(String s) {
        int length = s.length();
        if (length == 0) {
            throw new NumberFormatException("empty string");
        }
        // With radix 10 the else branch sets maxSafe to floor((2^64 - 1) / 10) =
        // 1844674407370955161 using signed arithmetic. Long.MAX_VALUE / 10 shifted left gives
        // 1844674407370955160, the wrapped remainder is 15, and because 15 is at least 10, one is
        // added.
        long radix = 10;
        int i = 0;
        long maxSafe;
        if (radix < 0L) {
            if (Long.MAX_VALUE < (radix ^ 0x8000000000000000L)) {
                maxSafe = 0L;
            } else {
                maxSafe = 1L;
            }
        } else {
            long quotient = Long.MAX_VALUE / radix << 1;
            maxSafe = quotient + ((-1L - quotient * radix ^ 0x8000000000000000L) >= (radix ^ 0x8000000000000000L) ? 1 : 0);
        }
        // A leading '+' is skipped only when more characters follow, so "+" on its own reaches the
        // digit loop and throws, because '+' is not a digit.
        if (s.charAt(0) == '+' && length > 1) {
            i = 1;
        }
        long value = 0L;
        while (i < length) {
            int digit = Character.digit(s.charAt(i), 10);
            if (digit == -1) {
                throw new NumberFormatException(s.toString());
            }
            // Any value up to maxSafe - 1 can take one more digit, since 1844674407370955160 * 10
            // + 9 still fits in 64 unsigned bits. A product above Long.MAX_VALUE wraps negative,
            // so a negative value here means the number already exceeds maxSafe, and a further
            // digit throws.
            if (value >= 0L && value <= maxSafe) {
                if (value != maxSafe) {
                    value = value * radix + digit;
                    i++;
                    continue;
                }
                long maxDigit;
                if (radix < 0L) {
                    maxDigit = Long.MAX_VALUE < (radix ^ 0x8000000000000000L) ? -1L : -1L - radix;
                } else {
                    // At exactly maxSafe, the last digit may be at most 5, because 2^64 - 1 =
                    // 18446744073709551615. The wrapped remainder 15 minus the radix gives 5, so
                    // "18446744073709551615" parses and "18446744073709551616" throws.
                    long remainder = -1L - (Long.MAX_VALUE / radix << 1) * radix;
                    maxDigit = remainder - ((remainder ^ 0x8000000000000000L) >= (radix ^ 0x8000000000000000L) ? radix : 0L);
                }
                if (digit <= (int) maxDigit) {
                    value = value * radix + digit;
                    i++;
                    continue;
                }
            }
            throw new NumberFormatException("Too large for unsigned long: ".concat(s.toString()));
        }
        // The unsigned bits are returned in a signed long, so inputs above Long.MAX_VALUE come
        // back negative; for example, "18446744073709551615" returns -1.
        return value;
    }

    /**
     * Codes outside 1 to 20 raise a NullPointerException, because throw null throws one.
     */
    public static String name(int i) {
        switch (i) {
            case 1:
                return "DIRECT";
            case 2:
                return "GIDEO";
            case 3:
                return "TIMSTREAMS";
            case 4:
                return "PITSPORT";
            case 5:
                return "YOUTUBE";
            case 6:
                return "COMBAT";
            case 7:
                return "EMBED";
            case 8:
                return "TVAPP";
            case 9:
                return "FAWA";
            case 10:
                return "STREAMFREE";
            case 11:
                return "WIDE";
            case 12:
                return "CENTER";
            case 13:
                return "ROXIE";
            case 14:
                return "WEBCAST";
            case 15:
                return "FUTBOLX";
            case 16:
                return "DADDY";
            case 17:
                return "CLEARSTREAM_EVENT";
            case 18:
                return "TIMSTREAMS_EVENT";
            case 19:
                return "VIPSTREAMS_EVENT";
            case 20:
                return "TVAPP_EVENT";
            default:
                throw null;
        }
    }

    /**
     * Same table as name(), but an unknown code yields the four-letter string "null" instead of
     * throwing.
     */
    public static String stringValueOf(int i) {
        switch (i) {
            case 1:
                return "DIRECT";
            case 2:
                return "GIDEO";
            case 3:
                return "TIMSTREAMS";
            case 4:
                return "PITSPORT";
            case 5:
                return "YOUTUBE";
            case 6:
                return "COMBAT";
            case 7:
                return "EMBED";
            case 8:
                return "TVAPP";
            case 9:
                return "FAWA";
            case 10:
                return "STREAMFREE";
            case 11:
                return "WIDE";
            case 12:
                return "CENTER";
            case 13:
                return "ROXIE";
            case 14:
                return "WEBCAST";
            case 15:
                return "FUTBOLX";
            case 16:
                return "DADDY";
            case 17:
                return "CLEARSTREAM_EVENT";
            case 18:
                return "TIMSTREAMS_EVENT";
            case 19:
                return "VIPSTREAMS_EVENT";
            case 20:
                return "TVAPP_EVENT";
            default:
                return "null";
        }
    }

    /**
     * The prefix comes first despite the argument order, so (7, "id") gives "id7". A null prefix
     * throws from the StringBuilder constructor.
     */
    public static String concatIntSuffix(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * A null first argument throws NullPointerException, while a null second argument is appended
     * as the text "null".
     */
    public static String concatStrings(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatThreeStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Appends to the caller's builder, which keeps the added text after the call, and returns the
     * builder's whole content, not just the two strings.
     */
    public static String appendTwoStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder newBuilderWith(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static void touchRadixStrings(int first, int second, int third, int fourth, int fifth) {
        Util.intToStringMaxRadix(first);
        Util.intToStringMaxRadix(second);
        Util.intToStringMaxRadix(third);
        Util.intToStringMaxRadix(fourth);
        Util.intToStringMaxRadix(fifth);
    }

    /**
     * The code follows the message with no separator, so ("retry ", 3) logs "retry 3". The tag is
     * the last parameter.
     */
    public static void warnWithCode(int code, String message, String tag) {
        Log.w(tag, new StringBuilder(message).append(code).toString());
    }

    /**
     * Both ints are boxed to Integer values. If the two keys are equal, the second put replaces
     * the first value.
     */
    public static void putIntPair(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    /**
     * Any non-null value throws ClassCastException; null returns normally.
     */
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The message and detail are joined with no separator, and the tag is taken from the last
     * parameter.
     */
    public static void warnConcatenated(String message, String detail, String tag) {
        Log.w(tag, new StringBuilder(message).append(detail).toString());
    }

    /**
     * optInt yields 0 when the key is absent or its value cannot be read as a number, so a missing
     * field writes "0" between prefix and suffix.
     */
    public static void appendOptInt(StringBuilder builder, String prefix, JSONObject object, String key, String suffix) {
        builder.append(prefix);
        builder.append(object.optInt(key));
        builder.append(suffix);
    }
}
