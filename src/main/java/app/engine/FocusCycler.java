/*
 * Keeps one focused InputLine from a table of entries. dispatch sends key ids to it, and
 * advanceFocus moves focus to the next entry with zero size.x, in the table's enumeration order.
 */
package app.engine;

import java.util.Enumeration;
import java.util.Hashtable;

class FocusCycler {

    public Hashtable entries;
    public int count;
    private InputLine current;

    public void dispatch(int id) {
        if (current != null)
            current.handleKey(id);
    }

    // Key 9 (Tab) moves focus to the next eligible entry, wrapping to the first one.
    public void advanceFocus(int key) {
        if (key == 9 && current != null) {
            InputLine prev = null;
            InputLine result = null;
            InputLine candidate = null;
            Enumeration e = entries.elements();
            while (e.hasMoreElements()) {
                InputLine focusable = (InputLine) e.nextElement();
                // Only entries with zero size.x can take focus. With eligible A, B (current) and
                // C, focus goes to C; from C it wraps to A.
                if (focusable.size.x == 0) {
                    if (prev == null) {
                        if (result == null) result = focusable;
                    } else if (prev != null && candidate == null) {
                        candidate = focusable;
                    }
                    if (focusable == current) prev = focusable;
                }
            }
            if (candidate != null) result = candidate;
            // If no entry is eligible, focus becomes null and later dispatch calls do nothing.
            current = result;
        }
    }
}
