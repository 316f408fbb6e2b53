package app.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Handles viewing and submitting scores to a game's leaderboard.<br>
 *
 * @see							Engine
 */
public class ScoreTable {

    // members
    private Engine console;

    private String logPrefix = "JegScoreTable::";

    //  the number of scores in the table
    private int scoreCount;

    // header and footer item names
    private String headerNames, trailerNames;

    // score formatting settings
    private int fontSize = 14, leading = 3, colSpace = 16, itemSpace = 4,
    lineHeight, maxChars, itemCount, numberWidth, scoreWidth, nameWidth;

    private Color textColor = Color.white;

    // handlers to other objects
    private long[] scores = null;
    private String[] names = null;
    private String[] truncNames = null;
    private String[] scoreTexts, rankTexts;
    private String[] headerText;

    // saved scores string
    private String saveBuffer;

    // scroll mode members
    private boolean inScroll = false;

    // input name string
    public String input;

    // local copy of console's ascending setting
    private boolean isRankedAscending;

    // server rollover members
    private String rolloverCfg = null, rolloverFiles = null;

    // server rollover script arguments
    private String rolloverConfigFile, rolloverTimePeriod;

    private String lastURL = null;

    // blink toggle
    private boolean toggleBlink = true;

    // profanity filter members
    private boolean profanityFilter = true;
    /**
     * filterProfanity matches these as case-insensitive substrings anywhere in the name.
     */
    private String[] profanities = {"shit", "cunt", "piss", "fuck", "twat",
        "cock", "tits", "bollock", "bollox", "tosser", "dick", "bastard", "bugger",
        "wank", "arse", "fanny", "knob", "nigga", "nigger", "dick", "whore", "slut",
        "bitch", "pussy", "penis", "spunk"};

    // rollover mode setting
    public int rolloverMode = 0;

    // label mode properties
    private boolean useLabels = false;
    private String[] labels;

    // custom position settings
    private Point customPosition = null;

    // width and height caches
    private int[] cachedWidthHeight = new int[2];

    /**
     * Leaves every array null; only the full constructor makes the table usable.
     */
    public ScoreTable() {
    }

    /*
     * Method name: constructor
     * Parameters: console-local reference to supplying Jeg Console
     * scoreCount-number of scores in the table
     * normAscending-determines if high score table is ascending or not
     * maxChars-maximum number of characters a name can have
     * scoreBuffer-saved scores, '|' delimited
     * Returns: nil
     * Description: Constructor for class.
     */
    public ScoreTable(Engine console, int scoreCount, boolean normAscending,
                      int maxChars, String scoreBuffer) {
        this.console = console;
        this.scoreCount = scoreCount;
        this.saveBuffer = scoreBuffer;
        this.isRankedAscending = normAscending;
        this.maxChars = maxChars;

        // allocate score arrays
        scores = new long[scoreCount];
        names = new String[scoreCount];
        // until scores are loaded, every name is empty
        for (int i = 0; i < scoreCount; i++) names[i] = "";
        // truncNames is filled by measure, so drawTable needs a measure first.
        truncNames = new String[scoreCount];
        scoreTexts = new String[scoreCount];
        rankTexts = new String[scoreCount];

        // read in strings from resource file
        headerNames = console.getText(6)+"|"+console.getText(7)+"|"+
                      console.getText(8);
        // Texts 6..8 become the input labels through parseNames, and texts 9..11 become the column
        // headers through parseHeaders.
        trailerNames = console.getText(9)+"|"+console.getText(10)+"|"+
                       console.getText(11);
        // The input line starts with text 12, not empty.
        input = console.getText(12);

        // load scores
        loadSaved();

        // parse header and footer item names
        parseNames(headerNames);
        // parse item names to arrays
        parseHeaders(trailerNames);

        // turn off scroll mode
        inScroll = false;

        // set unlimited (-1) display length for name
        maxNameWidth = -1;
    }

    /*
     * Method name: release
     * Parameters: nil
     * Returns: nil
     * Description: Cleans up the high score object and releases memory
     * resources.
     */
    public void release() {
        // Only these arrays are dropped. Any later draw or insert needs the table rebuilt.
        scores = null;
        names = null;
        truncNames = null;
        labels = null;
        headerText = null;
    } //end Method

    /**
     * Checks to see if a score is in the list of high scores.
     * @param score													the score to check
     * @return															true if score qualifies for table
     */
    public boolean qualifies(long score) {
        // Requires scoreCount >= 1. It compares only with the last slot, so a tie does not
        // qualify. With isRankedAscending, higher scores come first.
        return isRankedAscending ?
               score > scores[scoreCount-1] : score < scores[scoreCount-1];
    } //end Method

    /**
     * Returns the score at the given index.
     * @param index													the index of the score to return
     * @return															the score
     */
    public long scoreAt(int index) {
        // No bounds check: an index outside 0..scoreCount-1 throws.
        return(scores[index]);
    } //end Method

    /**
     * Sets the score and name at the given index in the high scores table.
     * @param index												the location in the table to store the given values
     * @param score												the score value
     * @param name												the user's name
     */
    public void setEntry(int index, long score, String name) {
        // Out-of-range indexes are ignored silently.
        if (RandomUtil.inRange(index, 0, scoreCount - 1)) {
            scores[index] = score;
            names[index] = name;
        } //end if
    } //end Method

    /**
     * Inserts a score into the table.
     * @param score												the score value
     * @param name												the user's name
     * @param replace											true to overwrite scores
     * @return														the index of the score in the leaderboard, -1 if not placed
     */
    public int insertScore(long score, String name, boolean replace) {
        // Replace mode starts at -1, meaning not found. Insert mode starts just below the last
        // slot and climbs.
        int i, idx = replace ? -1 : scoreCount;

        // add score to table
        if (replace) {
            // replace any existing score from the same user
            for (i = scoreCount - 1; i >= 0; i--)
                if (names[i].equals(name)) {
                    // Overwrites in place without re-sorting, even if the new score is worse. A
                    // name not in the table yields -1, and nothing is inserted.
                    setEntry(i, score, name);
                    idx = i;
                    break;
                }
        }
        else {
            // insert like normal
            while (idx > 0 && (isRankedAscending ? scores[idx-1] < score : scores[idx-1] > score))
                idx--;

            // acquire index
            if (idx == scoreCount) {
                // Nothing was beaten. Example with isRankedAscending and scores [50,30,30]: 40
                // climbs past both 30s to idx 1, while 30 climbs past none and is not placed.
                // Equal scores therefore go below existing ones.
                idx = -1;
            }
            else {
                // Shifts entries from the bottom up so nothing is overwritten before it is copied.
                // The last entry falls off.
                for (i = scoreCount-1; i > idx; i--)
                    setEntry(i, scores[i-1], names[i-1]);

                // done looping, set new score and user name
                setEntry(idx, score, name);
            } //end if
        } //end if

        return(idx);
    } //end Method

    /**
     * Inserts a score into the table without replacing existing entries.
     * @param score												the score value
     * @param name												the user's name
     * @return														the index of the score in the leaderboard, -1 if not placed
     */
    public int insertScore(long score, String name) {
        return(insertScore(score, name, false));
    } //end Method

    /**
     * Draws the item labels and the name input line to the screen.
     * @param g														the Graphics context to draw in
     * @param dx                          the width of the allotted draw rectangle
     * @param dy                          the height of the allotted draw rectangle
     */
    public void draw(Graphics g, int dx, int dy) {
        int x, y, coordx;
        Font font = console.getFont();
        // Saved so the caller's font and color come back after applyFont changes them.
        Color prev = g.getColor();

        // set table font
        applyFont();

        // calculate initial draw coordinates
        y = (dy - ((itemCount + 1) * lineHeight + (itemCount * itemSpace)))/2;

        // loop to draw all labels
        for (int i = 0; i < itemCount; i++) {
            // y centers itemCount labels plus the input line, e.g. itemCount 3, lineHeight 20,
            // itemSpace 4, dy 200 gives y = (200 - 92)/2 = 54.
            drawField(g, labels[i], 0, y + (lineHeight + itemSpace) * i, dx);
        } //end for

        // calculate the width of the input string
        coordx = console.stringWidth(input);
        String trunc = input;

        // check for name scroll mode
        if (inScroll) {
            // truncate the number of characters to display
            if (maxNameWidth > 0) {
                // Drops characters from the front until the rest fits, keeping the newest typed
                // text visible. maxNameWidth <= 0 disables this.
                while (coordx > maxNameWidth) {
                    trunc = trunc.substring(1);
                    coordx = console.stringWidth(trunc);
                } //end while
            } //end if

            // coordx now holds the width of the shown text, so the cursor lands at its end.
            x = drawField(g, trunc, 0, y + (lineHeight + itemSpace) * itemCount, dx);
        }
        else {
            // use a centered name field
            x = drawField(g, input, 0,
                          y + (lineHeight + itemSpace) * itemCount, dx);
        } //end if

        // draw the blinking light for the input end
        if (toggleBlink)
            g.drawString("_", x + coordx, y + (lineHeight + itemSpace) *
                         itemCount + console.fontAscent());
        // The cursor flips on every draw call, so its blink rate follows the repaint rate.
        toggleBlink = !toggleBlink;

        // reset font
        console.setFontObject(font, prev);
    } //end Method

    /*
     * Method name: handleKey
     * Parameters: key-The key code to handle
     * Returns: nil
     * Description: Handles keyboard input.
     */
    public void handleKey(int key) {
        // Only printable ASCII 32..126 is appended: at most 128 characters in scroll mode,
        // otherwise maxChars. Keys other than those handled below are ignored.
        int len = input.length();

        // check for a valid key
        if (key >= 32 && key <= 126) {
            // manage scroll mode
            if (inScroll) {
                // even if we are truncating the input line for display
                // purposes, we let the accumulate without a limit
                // to create a feeling of 'endless input'
                if (len < 128)
                    input += (char)key;
            }
            else {
                if (len < maxChars)
                    input += (char)key;
            } //end if
        }
        else {
            switch (key) {
            // Backspace (8) and delete (127) both remove the last character.
            case 8:
            case 127:
                if (len > 0) {
                    input = input.substring(0, len-1);
                } //end if
                break;
            // Enter censors the name and ends input by clearing acceptingInput.
            case '\n':
                filterProfanity();
                console.acceptingInput = false;
                break;
            } //end switch
        } //end if
    } //end Method

    /**
     * Draws the high score table to the screen.
     * @param g														the Graphics context to draw in
     * @param dx                          the width of the allotted draw rectangle
     * @param dy                          the height of the allotted draw rectangle
     */
    public void drawTable(Graphics g, int dx, int dy) {
        int x, y, coordx, coordy, rowY;

        // calculate initial draw coordinates
        x = (dx - cachedWidthHeight[0])/2;
        y = (dy - cachedWidthHeight[1])/2;

        // customPosition is the table's center and overrides auto-centering.
        if (customPosition != null) {
            x = customPosition.x - cachedWidthHeight[0]/2;
            y = customPosition.y - cachedWidthHeight[1]/2;
        }

        // draw all constant header items
        coordx = x + numberWidth + colSpace;
        // Columns run left to right: number at x, score after numberWidth + colSpace, name after
        // scoreWidth + colSpace more. The widths come from the last measure.
        coordy = coordx + colSpace + scoreWidth;

        drawField(g, headerText[0], x, y, numberWidth);
        drawField(g, headerText[1], coordx, y, scoreWidth);
        drawField(g, headerText[2], coordy, y, nameWidth);

        // loop to draw all scores and ranks
        for (int i = 0; i < scoreCount; i++) {
            // Rows start below the header, e.g. with lineHeight 20 and itemSpace 4, row 0 is at
            // y+24 and row 1 at y+48.
            rowY = y + lineHeight + itemSpace + i * (lineHeight + itemSpace);

            // rankTexts and scoreTexts are used only in label mode; otherwise rank and score are
            // formatted from numbers.
            drawField(g, useLabels ? rankTexts[i] : "" + (i+1) + ".", x, rowY, numberWidth);
            drawField(g, useLabels ? scoreTexts[i] : "" + scores[i], coordx, rowY, scoreWidth);
            drawField(g, truncNames[i], coordy, rowY, nameWidth);
        } //end for
    } //end Method

    /**
     * Paints the high score table to the screen.
     */
    public void paintTable(Graphics g, int dx, int dy) {
        // if using labels, do not call measure()
        if (!useLabels) {
            // In label mode the cache and column widths keep whatever the last measure produced.
            cachedWidthHeight = null;
            cachedWidthHeight = measure();
        }

        drawTable(g, dx, dy);
    } //end Method

    /*
     * Method name: parseHeaders
     * Parameters: headers-the string to parse; fields should be delimited
     * with the pipe char '|'
     * Returns: nil
     * Description: Parses a pipe-delimited string into the headerText
     * array.
     */
    public void parseHeaders(String header) {
        try {
            // measure and drawTable read entries 0..2, so at least three tokens are needed.
            int count = console.countTokens(header, "|");

            headerText = null;

            // parse names to array
            headerText = new String[count];

            // copy tokens in
            for (int i = 0; i < count; i++)
                headerText[i] = console.nthToken(header, "|", i);
        } //end try
        catch (Exception e) {
            parseHeaders(trailerNames);
        } //end catch
    } //end Method

    /*
     * Method name: truncateNames
     * Parameters: index
     * Returns: nil
     * Description: Truncates a name according to the maximum number of
     * characters allowed.
     */
    private void truncateNames(int index) {
        // check length of name
        if (names[index].length() <= maxChars)
            // name will fit
            truncNames[index] = names[index];

        else // name doesn't fit, truncate it
            truncNames[index] = names[index].substring(0, maxChars);
    } //end Method

    /*
     * Method name: measure
     * Parameters: nil
     * Returns: integer array - first position contains the width
     * second posiiton contains the height
     * Description: Measures and returns the width and height of the current
     * table with the current font settings.
     */
    public int[] measure() {
        // Widths restart at zero on each call, so columns shrink when entries do. Each column is
        // as wide as its widest entry or header.
        int width = 0, height = 0;

        // pre-condition: a score table has parsed its headers and scores
        numberWidth = 0;
        scoreWidth = 0;
        nameWidth = 0;

        // set font and size for table
        applyFont();

        // truncateNames here is what fills truncNames for drawTable.
        for (int i = 0; i < scoreCount; i++) {
            // calculate width of index number and dot
            numberWidth = widest(numberWidth, "" + (i+1) + ".");

            // calculate width of the score number
            scoreWidth = widest(scoreWidth, "" + scores[i]);

            // calculate width of the truncated name
            truncateNames(i);
            // calculate width of name
            nameWidth = widest(nameWidth, truncNames[i]);
        } //end foreach

        // re-calculate
        numberWidth = widest(numberWidth, headerText[0]);
        scoreWidth = widest(scoreWidth, headerText[1]);
        nameWidth = widest(nameWidth, headerText[2]);

        // store the width of the table
        width = (colSpace * 2) + numberWidth + scoreWidth + nameWidth;

        // store the height of the table
        height = (lineHeight) * (scoreCount + 1) + (itemSpace * scoreCount);

        // Width example: colSpace 16 and column widths 30, 60, 90 give 32 + 180 = 212. Height is
        // the header row plus one row per score, with spacing between rows, e.g. 10 scores with
        // lineHeight 20 and itemSpace 4 give 220 + 40 = 260.
        return(new int[] {width, height});
    } //end Method

    /*
     * Method name: drawField
     * Parameters: g-Graphics context to draw in
     * text-String of text to draw
     * x-the x coordinate of the text
     * y-the y coordinate of the text
     * width-the width of the text
     * Returns: The x coordinate at which the text was drawn
     * Description: Draws the passed in text centered in the given width.
     */
    private int drawField(Graphics g, String text, int x, int y,
                          int width) {
        // center the given bounding string in the bounding rectangle
        int coordx = x + ((width - console.stringWidth(text))/2);

        // y is the top of the line; adding the ascent moves it to the baseline. Text wider than
        // width starts left of x.
        g.drawString(text, coordx, y + console.fontAscent());

        // The returned left edge lets callers place a cursor after the text.
        return(coordx);
    } //end Method

    /*
     * Method name: widest
     * Parameters: width-the number to compare
     * text-the string to measure
     * Returns: The widest value
     * Description: Measures the given font and returns the widest in
     * relation to the passed-in width parameter.
     */
    public int widest(int width, String text) {
        // reset width to the widest of the two values
        return(Math.max(width, console.stringWidth(text)));
    } //end Method

    /*
     * Method name: loadSaved
     * Parameters: nil
     * Returns: nil
     * Description: Loads saved scores from the given string buffer, if any
     */
    private void loadSaved() {
        // load any saved scores by the supplying console
        String buffer = saveBuffer;

        // The buffer must hold "score|name" pairs, e.g. "100|AAA|50|BBB" for two scores. Any other
        // token count leaves the table unchanged.
        if (!(buffer == null || buffer.equals("")) &&
                console.countTokens(buffer, "|") == scoreCount * 2) {
            for (int i = 0; i < scoreCount; i++)
                setEntry(i, console.nthLong(buffer, "|", i*2),
                         console.nthToken(buffer, "|", i*2+1));
        }
    } //end Method

    /*
     * Method name: applyFont
     * Parameters: nil
     * Returns: nil
     * Description: Sets the font for the high score table.
     */
    private void applyFont() {
        console.setFontSize(fontSize);
        console.setFontColor(textColor);
        console.setSpacing(leading);
        // lineHeight is re-read after every font change, so layout follows the current font.
        lineHeight = console.fontHeight();
    } //end Method

    // locals

    private int mode = 0;

    /**
     * Input-line width limit for scroll mode; -1 disables truncation.
     */
    private int maxNameWidth;

    /*
     * Method name: parseNames
     * Parameters: names-the string to parse; fields should be delimited
     * with the pipe char '|'
     * Returns: nil
     * Description: Parses a pipe-delimited string into the labels array.
     */
    public void parseNames(String names) {
        try {
            // itemCount must equal labels.length, because draw loops over itemCount.
            itemCount = console.countTokens(names, "|");

            labels = null;

            // parse names to array
            labels = new String[itemCount];

            // copy tokens in
            for (int i = 0; i < itemCount; i++)
                labels[i] = console.nthToken(names, "|", i);

        } //end try
        catch (Exception e) {
            parseNames(headerNames);
        } //end catch
    } //end Method

    /*
     * Method name: setPosition
     * Parameters: x, y-the new center of the table
     * Returns: nil
     * Description: Moves the position of the table to override the auto-
     * centering feature.
     */
    public void setPosition(int x, int y) {
        // Stays in effect until replaced by another call.
        customPosition = new Point(x, y);
    } //end Method

    /*
     * Method name: setScrollMode
     * Parameters: enabled-boolean value to set input scrolling to
     * Returns: nil
     * Description: Sets the scrollable input mode for the high score.
     */
    public void setScrollMode(boolean enabled) {
        inScroll = enabled;
    } //end Method

    /*
     * Method name: setMaxWidth
     * Parameters: width-the maximum width of the input line
     * Returns: nil
     * Description: Sets the maximum width of the input line.  The value
     * is used only in scrolling mode.
     */
    public void setMaxWidth(int width) {
        maxNameWidth = width;
    } //end Method

    /*
     * Method name: filterProfanity
     * Parameters: nil
     * Returns: nil
     * Description: Checks the current input string against a list of
     * profanities.  If the name contains profanity, it is censored.
     */
    private void filterProfanity() {
        // Skipped for empty input or when filtering is off.
        if (console.isEmpty(input) || !profanityFilter) return;

        int index;
        // Positions found in the lowercase copy are applied to input. This relies on case mapping
        // keeping the length, which holds for ASCII.
        String str = input.toLowerCase();

        boolean foundProfanity = false;

        // Repeats until a full pass finds nothing, because indexOf reports only the first
        // occurrence. Each replacement removes letters, so the loop ends.
        for (;;) {
            // reset flag
            foundProfanity = false;

            for (int prof = 0; prof < profanities.length; prof++)
                if ((index = str.indexOf(profanities[prof])) != -1) {
                    // set flag
                    foundProfanity = true;
                    // Keeps the first and last letters and stars the rest, e.g. a four-letter
                    // match becomes letter, "**", letter.
                    input = input.substring(0, index + 1) + console.repeatString(profanities[prof].length() - 2, "*") + input.substring(index + profanities[prof].length() -
                             1);

                    str = input.toLowerCase();
                }

            // check flag to determine loop termination
            if (!foundProfanity) break;
        } //end for
    } //end Method

    /*
     * Method name: load
     * Parameters: filename-The name of the file (relative to the code
     * base) load.
     * Returns: TRUE if succesful, FALSE otherwise
     * Description: Loads a file as the current high score table.
     */
    public boolean load(String filename) {
        String logHeader = logPrefix + "Load : ";

        boolean success = false;
        DataInputStream dataIn;

        // Up to five attempts. Success sets tries to 0, which the decrement turns into -1 to leave
        // the loop. If every attempt fails, the saved buffer is applied instead.
        int i = 0, tries = 5;
        InputStream stream = null;

        String buffer = null;

        // try up to 5 times
        while (tries > 0) {
            try {
                // open an input stream
                stream = new URL(console.codeBase(), filename).openStream();
                // connect stream to data input stream
                dataIn = new DataInputStream(stream);

                // Expects scoreCount lines of "score,name", with the name passed through
                // decodeString. Each attempt restarts at the first line, overwriting what a failed
                // attempt read.
                for (i = 0; i < scoreCount; i++) {
                    buffer = dataIn.readLine();

                    // parse stored line
                    scores[i] = console.nthLong(buffer, ",", 0);
                    names[i] = console.decodeString(console.nthToken(buffer, ",",
                                                    1));
                } //end for

                dataIn.close();
                dataIn = null;
                stream.close();
                stream = null;

                tries = 0;

                // set success to true
                success = true;
            } //end try
            catch(Exception ex) {
                // close the stream before the next try
                try { if (stream != null) stream.close(); } catch (Exception e) {}
                console.printMessage(logHeader + "threw : " + ex.toString());
                console.printMessage(logHeader + "\twhile tries=" + tries +
                                     ", entry=" + i);
            } //end catch

            tries--;
        } //end while

        // use any saved scores
        if (!success) loadSaved();

        buffer = null;

        return(success);
    } //end Method

    /*
     * Method name: post
     * Parameters: index-The index of the name and score to send to the
     * server to be posted.
     * Returns: nil
     * Description: Sends the specified name and score to the server to be
     * posted.
     */
    public void post(int index, String baseURL, String perlPath, String filePath) {
        // index must be 0..scoreCount-1. The query is filePath,score,order,name, and the
        // higher-first flag maps to "desc".
        baseURL = console.resolveHost(baseURL);
        if (console.isEmpty(perlPath)) perlPath = console.getParameter("HI_PERLPATH");
        if (console.isEmpty(filePath)) filePath = console.getParameter("HI_SCOREFILEPATH");

        // Nothing is sent unless a script path comes from the argument or from HI_PERLPATH.
        if (!console.isEmpty(perlPath))
            console.callServer(baseURL, perlPath + "?" + filePath + ","
                               + scores[index] + "," + (isRankedAscending ? "desc" : "asc") + "," +
                               console.encodeString(names[index]));
    } //end Method

    /*
     * Method name: setRollover
     * Parameters: cfg-rollover configuration script to call
     * files-rollover files list to send
     * Returns: nil
     * Description: Stores rollover data.
     */
    public void setRollover(String cfg, String files) {
        rolloverCfg = cfg;
        rolloverFiles = files;
    } //end Method

    /*
     * Method name: rollover
     * Parameters: baseURL-rollover server to use
     * Returns: nil
     * Description: Sends the rollover file list to the server to be
     * rolled over.
     */
    public void rollover(String baseURL) {
        // Mode 0 calls a server script and mode 1 posts through postService; other values do
        // nothing. Empty settings are filled from parameters and kept for later calls.
        switch (rolloverMode) {
        case 0:
            baseURL = console.resolveHost(baseURL);
            if (console.isEmpty(rolloverCfg)) rolloverCfg = console.getParameter("HI_ROLLOVERPERLPATH");
            if (console.isEmpty(rolloverFiles)) rolloverFiles = console.getParameter("HI_ROLLOVERPARAMETERS");

            if (!console.isEmpty(rolloverCfg))
                console.callServer(baseURL, rolloverCfg + "?"
                                   + rolloverFiles);
            break;
        case 1:
            console.postService.postRollover(rolloverConfigFile,
                                            rolloverTimePeriod, rolloverFiles);
            break;
        } //end switch
    } //end Method

} //end Class
