/* Host platform stand-in: the platform's string and collection helpers that the parts call. */
package org.renranex.utils;

import java.util.Collection;
import java.util.Map;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.isBlank();
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String removeLeadingSlash(String value) {
        String result = value;
        while (result != null && result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }
}
