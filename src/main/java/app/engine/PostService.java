/*
 * Sends a stats query string to a server script over an HTTP GET, making up to five attempts. The
 * payload, prefixed with valid=true and the resolved host, is RC4-encrypted through Cipher.rc4 and
 * then turned into hex by Cipher.encode without padding, and sent as the data parameter. Response
 * lines are only written to the log; success just means the request and the read ended without an
 * exception.
 */
package app.engine;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;

class PostService {

    // members
    private final String key = "POST_KEY_PLACEHOLDER";

    private Engine console;

    private boolean devMode;

    private Cipher cipher = null;

    public PostService(Engine console) {
        this.console = console;

        devMode = console.hasParameter("JEG_DEVMODE", "1");

        cipher = new Cipher(console);
    } //end Constructor

    public void reset() {
    } //end Method

    /**
     * Every encrypted character becomes two hex digits, so the data value is twice the length of
     * the plain string.
     */
    private String encode(String str) {
        String buf = cipher.rc4(str, "CIPHER_KEY_PLACEHOLDER");
        return("data=" + cipher.encode(buf, false));
    } //end Method

    public boolean post(String stats) {
        boolean success = false;

        int tries = 0;
        DataInputStream in = null;
        while (tries < 5) {
            try {
                String dir = console.getParameter("JEG_SCRIPT_DIR");
                String file = console.getParameter("JEG_SCRIPT_NAME");

                if (console.isEmpty(dir)) dir = "";
                if (console.isEmpty(file)) file = "jegpost.php";

                String url = ("http://" + console.resolveHost(null) + dir + file + "?");

                String host = console.resolveHost(null);

                String data = "valid=true&host=" + host + "&" + stats;

                // encrypt/encode string
                data = encode(data);

                url += data;

                URL u = new URL(url);

                URLConnection c = u.openConnection();

                in = new DataInputStream(c.getInputStream());

                // The loop begins with an empty line, so the log always gets one empty read-back
                // entry before the real response lines.
                for (String line = ""; line != null; line = in.readLine())
                    console.appendLog("Post() read back : " + line);

                in.close();
                in = null;

                // if no exception, then succes was achieved
                success = true;
                // Leaving here skips tries++; on failure the loop pauses 100 via sleepFrame and
                // tries again.
                break;
            }
            catch(Exception ex) {
                console.logException(this, "Post", ex);

                // close the stream a failed read left open
                try { if (in != null) in.close(); } catch (Exception e) {}

                console.sleepFrame(100);
            } //end catch

            tries++;
        } //end while

        return(success);
    } //end Method

    public boolean postRollover(String file, String frame, String list) {
        // Returns post's result after building a cmd=rollover query from the config file, time
        // period and file list.
        return(post("cmd=rollover&cfgFile=" + file + "&" + "timePeriod=" + frame + "&" +
                    "fileList=" + list));
    } //end Method

} //end Class
