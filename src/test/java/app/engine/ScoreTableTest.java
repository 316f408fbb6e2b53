/*
 * Tests a three-row ScoreTable that the console builds from a saved table of score|name pairs: 30
 * X, 20 Y, 10 Z. Each test builds a fresh table. The class first writes a scores.hi file into the
 * temporary codebase, and the private names array is read by reflection.
 */
package app.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreTableTest {

    @TempDir
    static File codeBase;

    private static Engine console;

    @BeforeAll
    static void showEngine() throws Exception {
        FileWriter scores = new FileWriter(new File(codeBase, "scores.hi"));
        scores.write("300,Bobc0032c0099\n200,Ann\n100,Zed\n");
        scores.close();
        console = AppletHost.engine(codeBase.toURI().toURL());
    }

    private static ScoreTable table() {
        return console.createWidget(3, true, 8, "30|X|20|Y|10|Z");
    }

    private static String name(ScoreTable table, int index) throws Exception {
        Field names = ScoreTable.class.getDeclaredField("names");
        names.setAccessible(true);
        return ((String[]) names.get(table))[index];
    }

    @Test
    void insertScoreKeepsHigherScoresFirst() throws Exception {
        ScoreTable table = table();
        // 25 lands at index 1 and pushes Z off the three rows. 5 is below every row, so the insert
        // returns -1.
        assertEquals(1, table.insertScore(25, "New"));
        assertEquals(30, table.scoreAt(0));
        assertEquals(25, table.scoreAt(1));
        assertEquals(20, table.scoreAt(2));
        assertEquals(-1, table.insertScore(5, "Low"));
        assertEquals(20, table.scoreAt(2));
        // replace overwrites the same player's entry where it stands
        assertEquals(2, table.insertScore(50, "Y", true));
        // Y keeps index 2 although 50 now beats the rows above it. A name not in the table returns
        // -1 and changes nothing.
        assertEquals(50, table.scoreAt(2));
        assertEquals("Y", name(table, 2));
        assertEquals(-1, table.insertScore(60, "Nobody", true));
        assertEquals(50, table.scoreAt(2));
    }

    @Test
    void aTableWithoutSavedScoresPaintsAndReplacesNothing() {
        ScoreTable table = console.createWidget(3, true, 8, "");
        table.paintTable(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).getGraphics(), 200, 200);
        // With no saved rows, painting does not fail and replace finds no row to change.
        assertEquals(-1, table.insertScore(5, "Ann", true));
    }

    @Test
    void qualifiesOnlyAboveTheLowestScore() {
        ScoreTable table = table();
        // The lowest row holds 10, so only a score above 10 qualifies, and a tie does not.
        assertTrue(table.qualifies(11));
        assertFalse(table.qualifies(10));
    }

    @Test
    void handleKeyEditsTheNameAndEnterEndsEntryCensored() {
        ScoreTable table = table();
        table.input = "";
        console.acceptingInput = true;
        for (char key : "fuckx".toCharArray()) table.handleKey(key);
        // Key 8 removes the last character.
        table.handleKey(8);
        assertEquals("fuck", table.input);
        // Input stops at eight characters, so E is dropped. Enter ends entry, clears
        // acceptingInput and masks the word.
        for (char key : "ABCDE".toCharArray()) table.handleKey(key);
        assertEquals("fuckABCD", table.input);
        assertTrue(console.acceptingInput);
        table.handleKey('\n');
        assertFalse(console.acceptingInput);
        assertEquals("f**kABCD", table.input);
        // with the menu open, the console hands a released key to the table
        table.input = "";
        console.menuOpen = true;
        console.keyUp('Q');
        console.menuOpen = false;
        assertEquals("Q", table.input);
    }

    @Test
    void loadReadsTheScoreFileOrFallsBackToTheSavedTable() throws Exception {
        ScoreTable table = table();
        assertTrue(table.load("scores.hi"));
        assertEquals(300, table.scoreAt(0));
        // The file's escaped name reads back as Bob c. A missing file makes load return false, and
        // the rows fall back to the saved table.
        assertEquals("Bob c", name(table, 0));
        assertEquals(100, table.scoreAt(2));
        assertFalse(table.load("missing.hi"));
        assertEquals(30, table.scoreAt(0));
        assertEquals("X", name(table, 0));
    }
}
