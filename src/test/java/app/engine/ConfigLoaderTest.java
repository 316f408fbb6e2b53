/*
 * Writes an ini text into a temporary codebase, loads it with a ConfigLoader tied to a console
 * shown once for the class, and checks what each section holds.
 */
package app.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

    @TempDir
    static File codeBase;

    private static Engine console;

    @BeforeAll
    static void showEngine() throws Exception {
        console = AppletHost.engine(codeBase.toURI().toURL());
    }

    /**
     * Each call overwrites test.ini and asserts load's result.
     */
    private static ConfigLoader load(String text, boolean loads) throws Exception {
        FileWriter file = new FileWriter(new File(codeBase, "test.ini"));
        file.write(text);
        file.close();
        ConfigLoader loader = new ConfigLoader(console);
        assertEquals(loads, loader.load(codeBase.toURI().toURL(), "test.ini"));
        return loader;
    }

    @Test
    void sectionsHoldNumberedAndLabelledValues() throws Exception {
        // Comment and blank lines are skipped, and unnumbered lines are trimmed and take indices 0
        // and 1. #5 stores at 5, while #x is no number and is kept whole at index 0; sections are
        // looked up upper-case in brackets.
        ConfigLoader loader = load("// comment\n[Main]\nfirst\n#5,fifth\n second \n\n[Other]\n#x,unlabelled\n", true);
        assertEquals("first", loader.getValue("[MAIN]", 0));
        assertEquals("second", loader.getValue("[MAIN]", 1));
        assertEquals("fifth", loader.getValue("[MAIN]", 5));
        assertEquals("#x,unlabelled", loader.getValue("[OTHER]", 0));
        assertNull(loader.getValue("[MAIN]", 2));
    }

    @Test
    void aValueBeforeAnySectionIsAnError() throws Exception {
        // Loading stops at the error, so the later value under [Main] is never stored.
        ConfigLoader loader = load("orphan\n[Main]\nfirst\n", false);
        assertEquals("Missing section header on : orphan", loader.error);
        assertNull(loader.getValue("[MAIN]", 0));
    }
}
