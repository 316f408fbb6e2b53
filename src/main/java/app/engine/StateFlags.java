/*
 * Holds three mutable boolean flags; construction sets down and clears enabled and consumed.
 */
package app.engine;

class StateFlags {

    public boolean enabled, consumed, down;

    public StateFlags(boolean down) {
        this.down = down;
        consumed = false;
        enabled = false;
    } //end Constructor

} //end Class
