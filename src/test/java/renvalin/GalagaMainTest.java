/*
 * Runs the galagamain applet in an AppletHost over the shipped codebase and checks it from
 * outside: loading, the licence check, flight, shots and scoring, the pause, music and sound keys,
 * cheat keys, high-score entry with its server posts, and stopping. Keys arrive as posted AWT
 * events. Private fields and methods are reached by reflection, and await polls a condition while
 * the game thread runs. Each test starts its own game, which close() stops afterwards.
 */
package renvalin;

import static org.junit.jupiter.api.Assertions.*;

import app.engine.AppletHost;
import app.engine.Engine;
import app.engine.ScoreTable;
import java.awt.Color;
import java.awt.Event;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The game's jobs, through galagamain as an applet host runs it. */
class GalagaMainTest {

    private galagamain game;
    private AppletHost host;

    /** Starts the game as its host does and waits until it has loaded. */
    private void start(String... parameters) throws Exception {
        // init and start are called by hand, as a browser would call them, after show() has
        // attached the stub.
        game = new galagamain();
        host = new AppletHost(game, AppletHost.shippedCodeBase(), parameters).show();
        game.init();
        game.start();
        await("loading", () -> (Boolean) get("loadingDone"));
    }

    /** Starts a game from attract mode, behind the licence check. */
    private void play(String... parameters) throws Exception {
        start(parameters);
        set("LICENSED", true);
        set("processingPaint", false);
        // LICENSED is forced on and processingPaint is cleared before the space press that leaves
        // attract mode.
        press(' ');
        await("a game", () -> !(Boolean) get("attractMode"));
    }

    @AfterEach
    void close() {
        if (game != null) game.stop();
        if (host != null) host.close();
    }

    private void press(int key) {
        // A key press at the current time, with no position or modifiers.
        game.postEvent(new Event(game, System.currentTimeMillis(), Event.KEY_PRESS, 0, 0, key, 0));
    }

    private void release(int key) {
        game.postEvent(new Event(game, System.currentTimeMillis(), Event.KEY_RELEASE, 0, 0, key, 0));
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) { press(key); release(key); }
    }

    private static Object field(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private Object get(String name) throws Exception {
        return field(galagamain.class, game, name);
    }

    private void set(String name, Object value) throws Exception {
        Field field = galagamain.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    interface Condition { boolean holds() throws Exception; }

    private static void await(String what, Condition condition) throws Exception {
        // Polls every 10 ms and fails, naming what it waited for, once 30 seconds have passed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    private static void assertTableHolds(ScoreTable table, String file) throws Exception {
        // The path is relative to the working directory. Each of the file's first ten lines, score
        // then name, must match the table row at the same index.
        BufferedReader reader = new BufferedReader(new FileReader(new File("htdocs/studiogames/renvalin", file)));
        String[] names = (String[]) field(ScoreTable.class, table, "names");
        for (int i = 0; i < 10; i++) {
            String[] line = reader.readLine().split(",");
            assertEquals(Long.parseLong(line[0]), table.scoreAt(i));
            assertEquals(line[1], names[i]);
        }
        reader.close();
    }

    @Test
    void startLoadsTheGameAndLeavesAnUnlistedHostUnlicensed() throws Exception {
        start("HI_HOST", "localhost");
        Image[][] sprites = (Image[][]) get("dgalagasprites");
        assertNotNull(sprites[0][6]);
        assertNotNull(sprites[4][7]);
        for (Image glyph : (Image[]) get("fontImages")) assertNotNull(glyph);
        assertTableHolds((ScoreTable) get("ats"), "renvalin.hi");
        assertTableHolds((ScoreTable) get("ths"), "renvalin_today.hi");
        assertFalse((Boolean) get("LICENSED"));

        // the loading screen centres the logo, 110 wide, across the 336 wide frame
        set("loadingDone", false);
        // With loadingDone cleared, paint draws the loading screen again. The logo spans (336 -
        // 110) / 2 = 113 to 223, so x 120 and 215 must be non-black and x 100 and 235 black.
        BufferedImage frame = (BufferedImage) get("frameImage");
        await("the centred logo", () -> {
            game.paint(game.getGraphics());
            return frame.getRGB(120, 100) != Color.black.getRGB() && frame.getRGB(215, 100) != Color.black.getRGB()
                    && frame.getRGB(100, 100) == Color.black.getRGB() && frame.getRGB(235, 100) == Color.black.getRGB();
        });
    }

    @Test
    void playFliesEnemiesFiresAndScoresHits() throws Exception {
        play("HI_HOST", "localhost");
        // Releasing the starting space makes later presses count as new.
        release(' ');
        assertEquals(3, get("currentLIVES"));
        await("enemies in flight", () -> {
            for (int status : (int[]) get("astatus")) if (status == 3) return true;
            return false;
        });
        // Space is pressed on each poll until shot slot 0 is active. Its y must then fall as the
        // shot rises.
        await("a shot", () -> { press(' '); return ((int[]) get("weapon1active"))[0] == 1; });
        release(' ');
        int shotY = ((int[]) get("weapon1Y"))[0];
        await("the shot to rise", () -> ((int[]) get("weapon1Y"))[0] < shotY);

        type("p");
        await("pause", () -> (Boolean) get("paused"));
        int[] status = (int[]) get("astatus"), kind = (int[]) get("atype");
        int[] x = (int[]) get("enx"), y = (int[]) get("eny");
        int[] shot = (int[]) get("weapon1active"), shotX = (int[]) get("weapon1X"), shotYs = (int[]) get("weapon1Y");
        Method updateShots = galagamain.class.getDeclaredMethod("updateShots");
        updateShots.setAccessible(true);
        // type, status (1 in formation, 3 diving), points
        int[][] hits = {{1, 1, 50}, {2, 1, 80}, {3, 1, 100}, {4, 1, 150}, {2, 3, 130}};
        for (int[] hit : hits) {
            // Each round leaves only enemy 0 alive, puts shot slot 0 on it at (100, 150) and turns
            // slot 1 off. The score must then rise by that row's points, and the shot must be
            // spent.
            status[0] = hit[1];
            for (int i = 1; i < status.length; i++) status[i] = 0;
            kind[0] = hit[0];
            x[0] = shotX[0] = 100;
            y[0] = shotYs[0] = 150;
            shot[0] = 1;
            shot[1] = 0;
            long before = (Long) get("sessionplayerScore");
            updateShots.invoke(game);
            assertEquals(hit[2], (Long) get("sessionplayerScore") - before, "type " + hit[0]);
            assertEquals(0, shot[0]);
        }

        set("sessionplayerScore", 29950L);
        // The positions stay at (100, 150) from the last round. A type 3 enemy in formation is
        // worth 100, taking the score from 29950 to 30050, and one extra life is expected.
        int lives = (Integer) get("currentLIVES");
        status[0] = 1;
        kind[0] = 3;
        shot[0] = 1;
        updateShots.invoke(game);
        assertEquals(lives + 1, get("currentLIVES"));

        // an enemy 4 to 7 pixels below its slot moves up half a step
        Method moveEnemyToward = galagamain.class.getDeclaredMethod("moveEnemyToward", int.class, int.class, int.class);
        moveEnemyToward.setAccessible(true);
        x[0] = 100;
        y[0] = 106;
        // The slot is at (100, 100), so the enemy, 6 pixels below it, reaches y 102 and the call
        // returns false.
        assertFalse((Boolean) moveEnemyToward.invoke(game, 0, 100, 100));
        assertEquals(102, y[0]);
    }

    @Test
    void pauseMusicAndSoundKeysToggle() throws Exception {
        play("HI_HOST", "localhost");
        release(' ');
        type("p");
        await("pause", () -> (Boolean) get("paused"));
        // Either case toggles: p pauses and P resumes, m turns music off and M back on.
        type("P");
        await("unpause", () -> !(Boolean) get("paused"));
        type("m");
        assertTrue((Boolean) get("musicOff"));
        type("M");
        assertFalse((Boolean) get("musicOff"));
        type("s");
        assertTrue((Boolean) get("soundEffectsOff"));
    }

    @Test
    void cheatKeysToggleShieldAndSecondaryInCheatMode() throws Exception {
        // With CHEATMODE 1, each key is released before its next press. So d turns the shield on,
        // i turns the secondary weapon on, and d again turns the shield off.
        play("HI_HOST", "localhost", "CHEATMODE", "1");
        release(' ');
        press('d');
        await("the shield", () -> (Boolean) get("shieldEnabled"));
        release('d');
        press('i');
        await("the secondary weapon", () -> (Boolean) get("secondaryEnabled"));
        release('i');
        press('d');
        await("the shield off", () -> !(Boolean) get("shieldEnabled"));
        release('d');
    }

    @Test
    void cheatKeysDoNothingWithoutCheatMode() throws Exception {
        play("HI_HOST", "localhost");
        release(' ');
        press('d');
        press('i');
        // With no condition to await, a fixed half second lets the game thread handle both keys
        // before the flags are checked.
        Thread.sleep(500);
        assertFalse((Boolean) get("shieldEnabled"));
        assertFalse((Boolean) get("secondaryEnabled"));
    }

    @Test
    void newHighScoreTakesTheNameAndPostsBothTables() throws Exception {
        // A Vector is used because the listener thread adds to it while the test thread reads and
        // clears it.
        final List<String> requests = new Vector<String>();
        final ServerSocket server = new ServerSocket(80, 10, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(() -> {
            try {
                for (;;) {
                    Socket socket = server.accept();
                    requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nOK\n".getBytes("US-ASCII"));
                    socket.close();
                }
            } catch (Exception closed) { }
        });
        listener.start();
        try {
            play("SKIPGAME", "1", "FORCESCORE", "5000", "HI_HOST", "localhost");
            String path = "../htdocs/studiogames/renvalin/";
            for (String name : new String[] {"ANN", ""}) {
                await("name entry", () -> (Boolean) get("ENTER_NAME_MODE"));
                release(' ');
                // Eight backspaces clear the field. Then the name is typed plus an X that a
                // backspace removes, then Enter. The second round submits a blank name.
                type("\b\b\b\b\b\b\b\b" + (name.isEmpty() ? "" : name + "X\b") + "\n");
                for (String file : new String[] {"renvalin_today.hi", "renvalin.hi"})
                    await("the post of " + file, () -> requests.contains(
                            "GET /cgi-bin/jeghitable.pl?" + path + file + ",5000,desc," + name + " HTTP/1.1"));
                // The blank name ties ANN's 5000 from the first round and ranks below it, at index
                // 1.
                int rank = name.isEmpty() ? 1 : 0;
                for (String table : new String[] {"ats", "ths"}) {
                    ScoreTable scores = (ScoreTable) get(table);
                    assertEquals(5000, scores.scoreAt(rank));
                    assertEquals(name, ((String[]) field(ScoreTable.class, scores, "names"))[rank]);
                }
                requests.clear();
                press(' ');
            }
        } finally {
            server.close();
        }
    }

    @Test
    void stopEndsTheGameThreadAndShutsTheConsoleDown() throws Exception {
        start("HI_HOST", "localhost");
        // The thread and console are read before stop(), which must end the thread within five
        // seconds, null gameThread and clear the console's images.
        Thread thread = (Thread) get("gameThread");
        Engine console = game.console;
        game.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(get("gameThread"));
        assertNull(console.images);
    }
}
