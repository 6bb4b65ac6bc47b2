package com.solnetor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The base of every request: Gson turns an instance into the JSON object to which the screens
 * add their fields, and toBase64 encodes that JSON for the request's "data" parameter.
 */
public class API {

    public static String toBase64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
