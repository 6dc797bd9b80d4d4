/*
 * Checks that CodeUtil.encode gives one fixed result for a short input and that decode undoes
 * encode. Both methods must throw NullPointerException on null or empty input.
 */
package com.welbera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CodeUtilTest {

    @Test
    void encodeShiftsThenBase64AndDecodeReverses() throws Exception {
        assertEquals("Y2Rl", CodeUtil.encode("abc"));
        // Non-ASCII characters and the & and = separators must come back unchanged through the
        // round trip.
        String text = "OrgName=示例机构&UID=admin";
        assertEquals(text, CodeUtil.decode(CodeUtil.encode(text)));
    }

    @Test
    void nullOrEmptyIsRefused() {
        assertThrows(NullPointerException.class, () -> CodeUtil.encode(null));
        assertThrows(NullPointerException.class, () -> CodeUtil.encode(""));
        assertThrows(NullPointerException.class, () -> CodeUtil.decode(null));
        assertThrows(NullPointerException.class, () -> CodeUtil.decode(""));
    }
}
