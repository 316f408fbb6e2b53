/*
 * Holds parallel per-item x, y, width and visibility arrays; release drops all four.
 */
package app.engine;

public class ColorBuffers {

    public int[] xs, ys, widths;

    public boolean[] visible;

    // methods

    public void release() {
        xs = null;
        ys = null;
        widths = null;
        visible = null;
    } //end Method

} //end Class
