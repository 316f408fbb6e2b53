/*
 * Reads a text resource resolved against a base URL and turns its lines into a hashtable keyed by
 * section header, an underscore and an index, which getValue then serves. load gathers every line
 * first, hands them to parseLines, and on any failure clears the whole table and returns false.
 * The table survives between loads until clear is called, so a second load adds to the entries
 * already present.
 */
package app.engine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class ConfigLoader {

    // members

    private Hashtable table = null;

    private Engine console;

    /**
     * Holds the last failure text; it is set for a missing section header or a read exception.
     */
    public String error = null;

    public ConfigLoader(Engine console) {
        this.table = null;
        this.console = console;
    }

    // methods

    public void clear() {
        if (table != null) {
            table.clear();
            table = null;
            console.collectGarbage();
        }
    } //end Method

    /**
     * The section must be passed as stored, bracketed and upper-cased, e.g. "[GAME]" with index 0
     * looks up "[GAME]_0".
     */
    public String getValue(String section, int index) {
        if (table == null)
            return(null);

        return((String)(table.get(section + "_" + index)));
    } //end Method

    /**
     * Returns true on error, the opposite of load's result. Stopping at a bad line keeps whatever
     * entries were already stored.
     */
    private boolean parseLines(String[] lines) {
        String key, section, line;
        boolean error = false;

        section = null;

        if (table == null) table = new Hashtable(8, 0.75f);
        
        for (int i = 0; i < lines.length; i++) {
            line = lines[i].trim();
            if (!line.equals("") && !line.startsWith("//")) {
                if (line.startsWith("[") && line.endsWith("]")) {
                    // The brackets stay in the stored section, so "[game]" yields keys beginning
                    // "[GAME]_".
                    section = line.toUpperCase();
                }

                else {
                    if (section == null) {
                        error = true;
                        this.error = "Missing section header on : " + line;
                        break;
                    }

                    // Get index of comma delimiter
                    int pos = line.indexOf(",");
                    key = null;

                    // labeled items: "#<index>,<value>"
                    if (line.startsWith("#") && line.length() > 1) {
                        // A line starting with "##" is never taken as labeled, so it is stored
                        // whole under the next free index.
                        if (line.substring(1,2).equals("#"));
                        else if (pos > 1 && pos < line.length() - 1) {
                            String label = line.substring(1, pos);

                            if (console.isInteger(label)) {
                                String labeledKey = section + "_" + label;

                                // If the labeled key is taken or the label is not an integer, the
                                // whole line, "#" included, falls through to auto-indexing.
                                if (table.get(labeledKey) == null) {
                                    key = labeledKey;
                                    line = line.substring(pos + 1);
                                }
                            }
                        }
                    }

                    if (key == null) {
                        int count = 0;

                        // Takes the lowest unused index from 0 up, so with "#0" and "#2" already
                        // stored the next plain line lands at index 1.
                        for (;;) {
                            key = section + "_" + (count++);
                            if (table.get(key) == null)
                                break;
                        }
                    }

                    table.put(key, line);                    
                } //end if
            } //end if
        } //end for

        return(error);
    } //end Method

    /**
     * Loads a configuration file to an internal lookup table.
     * @param file														the local name of the file
     * @return																true if load ran correctly, false otherwise
     */
    public boolean load(URL hostURL, String file) {
        Vector v = new Vector();
        String line;
        boolean error = false;
        InputStream is = null;

        try {
            // Read in data from file
            is = new URL(hostURL, file).openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            line = "";

            while (line != null) {
                line = br.readLine();

                if (line != null)
                    v.addElement(line);
            } //end while

            br.close();
            is.close();

            // Copies the collected lines into an array for parseLines.
            String[] result = new String[v.size()];

            for (int j = 0; j < v.size(); j++)
                result[j] = (String)(v.elementAt(j));

            error = parseLines(result);

            result = null;
            br = null;
            console.collectGarbage();
        } //end try
        catch(Exception ex) {
            console.logException(this, "load", ex);
            error = true;

            this.error = ex.toString();

            // close the stream a failed read left open
            try { if (is != null) is.close(); } catch (Exception e) {}
        } //end catch

        v.removeAllElements();
        v = null;
        line = null;

        // Clearing drops entries from earlier successful loads as well, not just this file's.
        if (error)
            clear();

        return(!error);
    } //end Method

} //end Class
