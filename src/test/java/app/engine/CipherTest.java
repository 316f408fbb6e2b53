/*
 * Checks that Cipher's rc4 undoes itself when run twice with the same key, and that decode undoes
 * encode with padding on.
 */
package app.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CipherTest {

    private final Cipher cipher = new Cipher(null);

    @Test
    void rc4AppliedTwiceGivesTheTextBack() {
        String text = "valid=true&host=localhost";
        String secret = cipher.rc4(text, "key");
        assertNotEquals(text, secret);
        assertEquals(text, cipher.rc4(secret, "key"));
    }

    @Test
    void decodeUndoesEncodeWithPadding() {
        String text = "studio.example,Games 42";
        String encoded = cipher.encode(text, true);
        // The encoded text holds only upper-case hex digits.
        assertTrue(encoded.matches("[0-9A-F]+"));
        assertEquals(text, cipher.decode(encoded, true));
    }
}
