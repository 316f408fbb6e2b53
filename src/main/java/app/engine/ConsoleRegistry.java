package app.engine;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks every Engine it creates so they can be shut down singly or all together.
 */
public class ConsoleRegistry {

    // members
    private boolean first = true;

    private Vector consoles = new Vector(1, 1);

    // methods

    /**
     * Creates a new Engine instance.
     * @param applet                      the controlling applet
     * @param handler                     the console's dedicated thread
     * @param bounds                      the console's output area
     * @return		                      the newly created console
     */
    public Engine create(JegConsoleApplet applet, int hIn, int wIn,
                         int linesIn, String cmds, long delayIn, Thread handler, Rectangle bounds) {
        Engine console = new Engine(applet, hIn, wIn,
                                    linesIn, cmds, delayIn, handler, bounds);

        consoles.addElement(console);

        // Only the first console created by this registry prints the about text.
        if (first) {
            console.printMessage(console.getAboutText());
            first = false;
        }

        return(console);
    } //end Method

    /**
     * Creates a new Engine instance without an output area.
     * @param applet                      the controlling applet
     * @param handler                     the console's dedicated thread
     * @return		                        the newly created console
     */
    public Engine create(JegConsoleApplet applet, int hIn, int wIn,
                         int linesIn, String cmds, long delayIn, Thread handler) {
        // Same as the full overload, with a null output area.
        return(create(applet, hIn, wIn, linesIn, cmds, delayIn, handler, null));
    } //end Method

    /**
     * Destroys a Engine instance and releases all constituent members.
     * @param console                     the console to destroy
     */
    public void destroy(Engine console) {
        // Consoles not created here, or already destroyed, are ignored, so a second destroy does
        // nothing.
        if (consoles.contains(console)) {
            // shut down console
            console.shutdown();
            // remove console from vector
            consoles.removeElement(console);
            console = null;
        }
    } //end Method

    /**
     * Destroys all Engine instances in vector.
     */
    public void destroyAll() {
        // destroy all console instances
        for(Enumeration e = ((Vector)consoles.clone()).elements(); e.hasMoreElements();)
            destroy((Engine)(e.nextElement()));

        // The loop above walks a clone, because destroy removes each console from the vector while
        // it is being enumerated.
        consoles.removeAllElements();
    } //end Method

} //end Class
