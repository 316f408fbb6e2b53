package app.engine;

/**
 * Repaints a console at a fixed interval.
 */
class RepaintThread extends Thread {

    // members
    private long interval;

    private Engine console;

    // methods

    /*
     * Method name: run
     * Parameters: nil
     * Returns: nil
     * Description: Calls present() in specified interval.
     */
    public void run() {
        while (true)
            try {
                console.present();
                sleep(interval);
            } catch (Exception ex) {}
    } //end Method

} //end Class
