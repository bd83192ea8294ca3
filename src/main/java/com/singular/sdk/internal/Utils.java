/*
 * Holds a static string check where null and "" both count as empty.
 */
package com.singular.sdk.internal;

final class Utils {

    private Utils() {
    }

    static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }
}
