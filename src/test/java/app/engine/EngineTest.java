/*
 * Runs one console, shown once in a temporary codebase, through its string escaping, token
 * helpers, key tracking, server call, shutdown and licence check.
 */
package app.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

    @TempDir
    static File codeBase;

    private static Engine console;

    @BeforeAll
    static void showEngine() throws Exception {
        console = AppletHost.engine(codeBase.toURI().toURL());
    }

    @Test
    void encodeStringEscapesAllButLettersAndDigits() {
        // Letters and digits pass through except c, which is escaped like the space as c plus a
        // four-digit character code: space is c0032 and c is c0099. Null encodes to an empty
        // string.
        assertEquals("Abc0032c00991", console.encodeString("Ab c1"));
        assertEquals("Ab c1", console.decodeString("Abc0032c00991"));
        assertEquals("", console.encodeString(null));
    }

    @Test
    void tokenHelpersSkipEmptyFieldsAndDefaultToZero() {
        // The empty field between the commas is skipped, so there are three tokens and index 2 is
        // 7. A missing index gives null, or 0 from nthInt.
        assertEquals(3, console.countTokens("5,a,,7", ","));
        assertEquals("7", console.nthToken("5,a,,7", ",", 2));
        assertEquals(7, console.nthInt("5,a,,7", ",", 2));
        assertEquals(12345678901L, console.nthLong("1|12345678901", "|", 1));
        assertNull(console.nthToken("5,a", ",", 2));
        assertEquals(0, console.nthInt("5,a", ",", 2));
    }

    @Test
    void anEnabledKeyIsReportedOncePerPress() {
        // Case is ignored. A press is reported once, and a repeat press while held or a release
        // reports nothing. A fresh press of D is found in the set XD.
        console.setKeysEnabled("D", true);
        console.keyDown('d');
        assertTrue(console.isAnyKeyDown("D"));
        assertFalse(console.isAnyKeyDown("D"));
        console.keyDown('d');
        assertFalse(console.isAnyKeyDown("D"));
        console.keyUp('d');
        assertFalse(console.isAnyKeyDown("D"));
        console.keyDown('D');
        assertTrue(console.isAnyKeyDown("XD"));
    }

    @Test
    void callServerReportsARefusedConnectionAsAFailure() {
        // nothing listens on port 80 of this loopback address
        assertFalse(console.callServer("127.0.0.2", "/cgi-bin/jeghitable.pl?scores.hi,1,desc,Ann"));
    }

    @Test
    void destroyAllShutsEveryConsoleDown() throws Exception {
        Engine first = AppletHost.engine(codeBase.toURI().toURL());
        // A second console made through the same registry is shut down too, and the images of both
        // are cleared.
        Engine second = first.applet.registry.create(first.applet, 16, 16, 16, "Second", 20L, Thread.currentThread());
        first.applet.registry.destroyAll();
        assertNull(first.images);
        assertNull(second.images);
    }

    @Test
    void checkLicenseMarksAnUnlistedDocumentBaseUnlicensed() {
        // Listing the temporary codebase folder's lower-case name licenses the console, and a list
        // without it does not.
        String folder = codeBase.getName().toLowerCase();
        console.checkLicense("test", "studio.example," + folder);
        assertTrue(console.isLicensed());
        console.checkLicense("test", "studio.example,studiogames.example");
        assertFalse(console.isLicensed());
    }
}
