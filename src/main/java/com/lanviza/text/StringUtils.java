/*
 * Joins strings with a separator, renders bytes as lowercase hex with or without colons,
 * URL-encodes text and decodes \xNN escapes. It also checks email syntax and takes substrings of
 * text that may be null.
 */
package com.lanviza.text;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {

    public static String join(Collection<String> values) {
        return joinWith(values, ',');
    }

    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so each
            // byte becomes two zero-padded digits. 0x0a gives 266, "10a", then "0a"; the byte -1
            // gives 511, "1ff", then "ff".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * UTF-8 URL encoding.
     * @param s string to be encoded
     * @return encoded string, or null on failure
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    public static String joinWith(Collection<String> values, Character separator) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (String s : values) {
            // A null separator joins the values with nothing between them, and an empty collection
            // gives "".
            if (!isFirst && separator != null) {
                sb.append(separator);
            }
            isFirst = false;
            sb.append(s);
        }

        return sb.toString();
    }

    public static String joinArray(String[] values) {
        return join(Arrays.asList(values));
    }

    public static String joinArrayWith(String[] values, Character separator) {
        return joinWith(Arrays.asList(values), separator);
    }

    public static String unescapeHex(String text) {
        try {
            Pattern p = Pattern.compile("\\\\x([0-9a-fA-F][0-9a-fA-F])");
            // Each \xNN becomes %NN for URLDecoder, so "\xc3\xa9" decodes as a UTF-8 pair to "é".
            // The decoder also turns "+" into a space. On failure, the text after this replacement
            // is returned, not the original input.
            text = p.matcher(text).replaceAll("%$1");
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            return text;
        }
    }

    public static String toColonHex(byte[] bytes) {
        String hex = toHex(bytes);

        // Each byte takes three characters and the final colon is cut off, so {0x0a, 0xff} gives
        // "0a:ff".
        char[] newStr = new char[hex.length() + hex.length()/2];

        int offset = 0;
        for (int i = 0; i < hex.length(); i+=2) {
            newStr[offset++] = hex.charAt(i);
            newStr[offset++] = hex.charAt(i+1);
            newStr[offset++] = ':';
        }

        return new String(newStr, 0, newStr.length - 1);
    }

    public static String joinList(List values) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (Object item : values) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // Items are appended through String.valueOf, so a null item appears as "null".
            sb.append(item);
        }
        return sb.toString();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String safeSubstring(final String str, final int start, final int end) {
        // Null is read as "", and only end is clamped to the length. start must still lie between
        // 0 and that clamped end.
        return nullToEmpty(str).substring(start, Math.min(nullToEmpty(str).length(), end));
    }

    public static String nullToEmpty(final String s) {
        return s == null ? "" : s;
    }

}
