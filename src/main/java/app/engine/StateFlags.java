package app.engine;

class StateFlags {

    public boolean enabled, loaded, active;

    public StateFlags(boolean active) {
        this.active = active;
        loaded = false;
        enabled = false;
    } //end Constructor

} //end Class
