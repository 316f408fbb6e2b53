/*
 * Holds static game text: a fixed table of display strings read by index, a shared Frame reference
 * that starts as null, and a pass-through to system properties.
 */
package app.engine;

import java.awt.Frame;
import java.util.Vector;

public final class GameText {

    public static Frame window = null;

    /**
     * Callers look strings up by position, so inserting or reordering entries shifts every later
     * index.
     */
    public static final String[] messages = {
        "LOADING",
        "PREPARING",
        "SOUND EFFECTS",
        "MUSIC",
        "ON",
        "OFF",
        "CONGRATULATIONS!",
        "You have a new high score",
        "Please enter your name",
        "RANK",
        "SCORE",
        "NAME",
        "PLAYER",
        "Click to visit :)Sunnyside !",
        "SAVING SCORE",
        "CHECKING SCORE",
        "PRESS SPACE",
        "TO PLAY",
        "HIGH SCORES",
        "TODAY'S BEST",
        "HISCORE",
        "LIVES",
        "PAUSED",
        "GAME OVER",
        "Initialising Game",
        "Loading High Scores"
    };

    private static final Vector buffer = new Vector();

    private GameText() {}

    /**
     * Returns null when the property is not set.
     */
    public static String systemProperty(String key) {
        return System.getProperty(key);
    }
}
