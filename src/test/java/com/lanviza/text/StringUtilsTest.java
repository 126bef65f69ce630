/*
 * Pins down StringUtils' helpers with fixed inputs. These cover joining with a default comma, with
 * no separator or with a given one, and hex output with and without colons. They also cover URL
 * encoding and the decoding of \x escapes, both through UTF-8 bytes, an email check, and a
 * substring that clamps instead of throwing.
 */
package com.lanviza.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void joinsEncodesAndChecksStrings() {
        assertEquals("a,b,c", StringUtils.join(Arrays.asList("a", "b", "c")));
        // A null separator joins with nothing in between.
        assertEquals("abc", StringUtils.joinArrayWith(new String[] {"a", "b", "c"}, null));
        assertEquals("a;b", StringUtils.joinArrayWith(new String[] {"a", "b"}, ';'));
        assertEquals("1,2", StringUtils.joinList(Arrays.asList(1, 2)));

        // 0xab needs a cast as it is above 127; it must print as "ab", not as a sign-extended
        // value.
        byte[] bytes = {0x01, (byte) 0xab, 0x0a};
        assertEquals("01ab0a", StringUtils.toHex(bytes));
        assertEquals("01:ab:0a", StringUtils.toColonHex(bytes));

        // The space becomes "+", and é becomes its two UTF-8 bytes, %C3%A9.
        assertEquals("a+b%26c%C3%A9", StringUtils.urlEncode("a b&cé"));
        // The three escapes are decoded as the bytes 41 C3 A9 and read as UTF-8, giving two
        // characters.
        assertEquals("Aé", StringUtils.unescapeHex("\\x41\\xc3\\xa9"));

        assertFalse(StringUtils.isValidEmail(""));
        assertTrue(StringUtils.isValidEmail("user@example.com"));

        // An end of 10 past the length of 5 is clamped, giving "llo"; a null input gives "".
        assertEquals("llo", StringUtils.safeSubstring("hello", 2, 10));
        assertEquals("", StringUtils.safeSubstring(null, 0, 3));
    }
}
