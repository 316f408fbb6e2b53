package app.engine;

/**
 * Repaints a console at a fixed interval.
 */
class RepaintThread extends Thread {

    // members
    private long interval;

    private Engine console;

    // methods

    public RepaintThread(Engine console, long interval) {
        this.console = console;
        this.interval = interval;
    } //end Constructor

    /*
     * Method name: run
     * Parameters: nil
     * Returns: nil
     * Description: Calls present() in specified interval.
     */
    public void run() {
        // Only an interrupt during sleep ends the thread. Other exceptions from present() are
        // swallowed so repainting continues.
        while (true)
            try {
                console.present();
                sleep(interval);
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {}
    } //end Method

} //end Class
