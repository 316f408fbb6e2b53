package app.engine;

/**
 * Executes a basic timer thread for an applet.
 */
class TimerThread extends Thread {

    // members
    private JegConsoleApplet applet;

    private long startTime;

    private long intervalMs;

    private long ticks;

    private boolean running;

    // methods

    public TimerThread(JegConsoleApplet applet, long intervalMs) {
        this.applet = applet;
        this.intervalMs = intervalMs;
        startTime = System.currentTimeMillis();
        running = true;
    } //end Constructor

    public void run() {
        long idle = intervalMs, delta;
        boolean wait;

        // main loop
        for (;;) {
            // reset variables; a running timer only yields unless it is ahead
            idle = running ? 1 : intervalMs;
            wait = false;
            delta = 0;

            // perform operating mode switch
            if (running && applet.isIdle()) {
                // increment tick counter
                ticks++;
                // calculate time
                long elapsed = System.currentTimeMillis() - startTime;
                // intervalMs must be positive. A negative elapsed time, from a clock stepped back,
                // counts as 0. E.g. intervalMs 20 and elapsed 105 give count 5, so at ticks 6
                // delta is -1 and wait is true.
                long count = Math.max(0, elapsed) / intervalMs;
                // calculate difference in timer ticks
                delta = count - ticks;
                wait = ticks >= count;

                applet.showStatus("" + ticks + " / " + count + " / " + delta + " / " + wait);

                applet.setMode(1);

                // The applet is paused exactly on the passes where the timer is ahead of wall
                // time.
                applet.setPaused(wait);

                applet.setMode(0);

                if (wait) idle = intervalMs;

            } //end if

            try {
                // An idle value of 1 means yield, so an intervalMs of 1 also yields instead of
                // sleeping.
                if (idle != 1)
                    sleep(idle);
                else
                    yield();
            }
            catch(InterruptedException ex) {
                return;
            }
            catch(Exception ex) {}
        } //end for
    } //end Method

} //end Class
