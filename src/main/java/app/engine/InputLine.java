package app.engine;

import java.awt.Point;

/**
 * A single line of user input in a console.<br>
 *
 * @see							Engine
 */
class InputLine {

    // members
    private Engine console;

    // this line's id
    public int id;

    // input line settings
    public int x, y, elementId, padding;

    public String text;

    public Point size, offset;

    private FocusCycler cycler;

    // methods

    /*
     * Method name: handleKey
     * Parameters: key-The key code to handle
     * Returns: nil
     * Description: Handles keyboard input.
     */
    public void handleKey(int key) {
        // check for a valid key
        if (key == 127 || key == 8) {
            if (text.length() > 1)
                text = text.substring(0, text.length()-1);
            else if (text.length() == 1)
                text = "";
        }
        else if (key > 31 && key < 256) {
            // valid
            char[] buf = new char[1];
            buf[0] = (char)key;
            if (console.stringWidth(text + (new String(buf))) <= size.x - padding*2 - offset.x)
                // less than width of input line
                text += (new String(buf));
        }

        redraw();
    } //end Method

    /*
     * Method name: redraw
     * Parameters: nil
     * Returns: nil
     * Description: Redraws this input line.
     */
    private void redraw() {
        // delete old line
        console.deleteSprite(elementId);
        // calculate input line coordinates
        int fontAscent = console.fontAscent();
        int fontDescent = console.fontDescent();
        int fontHeight = fontAscent + fontDescent;
        int lineX = x + padding + (console.stringWidth(text))/2;
        int lineY = y + (size.y + fontHeight)/2 - fontDescent;
        // create input line
        elementId = console.createSprite("__input__", lineX, lineY, "@"+text, false);
        // raise to top layer
        console.setSpritePriority(elementId, cycler.count+1);
    } //end Method

} //end Class
