/*
 * Appends the first 16 hex digits of a random UUID, upper-cased, to prefix.
 */
package com.solnetor.util;

import java.util.UUID;

public class RandomIdGenerator {

    public static String generateRandomId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }
}
