package app.engine;

import java.applet.Applet;
import java.awt.Graphics;

public class JegConsoleApplet extends Applet implements Runnable {

    // methods

    /*
     * Method name: drawConsole
     * Parameters: console-console to draw, g-Graphics context to draw in, elapsed-elapsed time
     * Returns: nil
     */
    public synchronized void drawConsole(Engine console, Graphics g, float elapsed) {
    } //end Method

    /*
     * Method name: setPaused
     * Parameters: val-value to set the paused state to
     * Returns: nil
     */
    public void setPaused(boolean val) {
    } //end Method

    /*
     * Method name: run
     * Parameters: nil
     * Returns: nil
     * Description: Task method for the applet's thread.
     */
    public void run() {
    } //end Method

    // members

    public ConsoleRegistry registry = new ConsoleRegistry();

    public Engine console = null;

    private TimerThread timer = null;

    private int mode = 0;

    public boolean paused = false;

    public String message = null;

    // methods

    /*
     * Method name: setMode
     * Parameters: newMode-desired mode
     * Returns: nil
     * Description: Sets the current operating mode.
     */
    public void setMode(int newMode) {
        mode = newMode;
    } //end Method

    /*
     * Method name: isIdle
     * Parameters: nil
     * Returns: TRUE if in mode 0 (idle)
     * Description: Returns whether or not the applet is in mode 0.
     */
    public boolean isIdle() {
        return(mode == 0);
    } //end Method

} //end Class
