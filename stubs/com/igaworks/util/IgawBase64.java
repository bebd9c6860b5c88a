// Stand-in for the IGAWorks SDK's Base64 helper (com.igaworks.util.IgawBase64).
package com.igaworks.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class IgawBase64 {
    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
