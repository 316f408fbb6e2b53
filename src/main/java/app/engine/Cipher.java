package app.engine;

/**
 * Reversible text scrambling. rc4 is a keyed stream cipher, and encode/decode turn each character
 * into a two-digit hex pair.
 */
public class Cipher {

    // begin encryption members

    private final int tableSize = 256;
    private final int offsetKey = 101;
    private final int xorKey = 139;

    /**
     * Index n holds n as two uppercase hex digits, e.g. 171 becomes "AB", so any value 0..255 maps
     * to exactly one pair.
     */
    private String[] hexTable = new String[tableSize];
    private String[] hexDigits = new String[] {"0", "1", "2", "3", "4", "5", "6",
        "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    private Engine console;

    // end encryption members

    /*
     * Method name: constructor
     * Parameters: console-supplying Jeg Console
     * Returns: nil
     * Description: Constructor for class.  Builds the hex lookup table.
     */
    public Cipher(Engine console) {
        this.console = console;

        // encryption pre-processing block
        // fill table with hex digits to convert an int value to a hex listing
        for (int i = 0; i < tableSize; i++)
            hexTable[i] = hexDigits[i/16] + hexDigits[i%16];
        // end encryption pre-processing block
    } //end Constructor

    /**
     * Implements the RC4 algorithm.
     * @param buffer														String to encrypt/decrypt
     * @param key																decryption key string
     * @return																	the en/de-crypted string
     */
    public String rc4(String buffer, String key) {
        // Precondition: key must be non-empty, because its first character is read before any
        // length check.
        int[] state = new int[256];
        int len, j, k, t, keyoffs, keylen;
        int[] keyData = new int[256];

        // begin initialization block
        j = 0;
        k = 0;
        keylen = key.length();

        // The key repeats cyclically to fill all 256 slots, e.g. "abc" gives a, b, c, a, b, c...
        for (keyoffs = 0, k = 0; k < 256; k++) {
            state[k] = k;
            keyData[k] = key.charAt(keyoffs);
            keyoffs++;
            if (keyoffs == keylen)
                keyoffs = 0;
        } //end for

        // end initialization block

        for (j = 0, k = 0; k < 256; k++) {
            // Key-driven swaps permute the identity table. j stays in 0..255 because of the
            // modulo.
            j = (j + state[k] + keyData[k]) % 256;

            t = state[k];
            state[k] = state[j];
            state[j] = t;
        } //end for

        j = 0;
        k = 0;
        t = 0;

        len = buffer.length();
        char[] temp = new char[len];

        // Each output character is the input XORed with the next keystream byte, so calling rc4
        // again with the same key restores the text. Only the low eight bits change; higher bits
        // pass through.
        for (int i = 0; i < len; i++) {
            j = (j + 1) % 256;
            k = (k + state[j]) % 256;

            t = state[j];
            state[j] = state[k];
            state[k] = t;

            t = (state[j] + state[k]) % 256;
            temp[i] = (char)(buffer.charAt(i) ^ state[t]);
        } //end for

        state = null;
        keyData = null;

        return(new String(temp));
    } //end Method

    /*
     * Method name: encode
     * Parameters: buffer-String to encode
     * incorporatePadding-add pseudo-random amount of bytes
     * Returns: Encoded version of given string
     * Description: Encodes the given string into a sequence of hex values.
     * Optionally adds padding.
     */
    public String encode(String buffer, boolean incorporatePadding) {
        // Output is two hex digits per character plus any padding pairs. Characters above 255 lose
        // their high bits here, so only 0..255 round-trips. Example: 'A' (65) gives (65+101)%256 =
        // 166, and 166 ^ 139 = 45, written "2D".
        String encoded = "";

        for (int i = 0; i < buffer.length(); i++) {
            // add padding to buffer if specified
            if (incorporatePadding) {
                // Character i is preceded by i % 3 random pairs: 0, 1, 2, 0, ... so decode must be
                // called with the same flag.
                int padLength = i % 3;

                for (int j = 0; j < padLength; j++) {
                    encoded += hexTable[RandomUtil.randomInt(0, 255)];
                } //end for
            } //end if

            // shift and xor the character code
            int newChar = ((buffer.charAt(i) + offsetKey) % tableSize) ^ xorKey;
            // translate to character
            encoded += hexTable[newChar];
        } //end for

        return(encoded);
    } //end Method

    /*
     * Method name: decode
     * Parameters: buffer-String to decode
     * incorporatePadding-skip padding bytes
     * Returns: Decoded version of given string
     * Description: Decodes the given hex string and returns the resulting
     * string.  If there was padding, it is stripped off automatically.
     */
    public String decode(String buffer, boolean incorporatePadding) {
        // Reverses encode. It XORs first, then subtracts offsetKey with tableSize added so the
        // result stays non-negative, e.g. 45 ^ 139 = 166 and (166+256-101)%256 = 65.
        int ord, iterator = 0, count = 0;
        String decoded = "";
        char[] decodedItem = new char[] {0};

        // encoding passes in hex values
        // loop through passed in string
        while (iterator < buffer.length()) {
            // determine byte offset to get to the start of the next valid hex pair
            if (incorporatePadding)
                iterator += ((count % 3) * 2);

            // parse character to integer
            try {
                // A short or non-hex pair, such as a trailing odd digit, counts as 0 and still
                // appends a character: (0^139+256-101)%256 = 38.
                ord = Integer.parseInt(buffer.substring(iterator, iterator+2), 16);
            } //end try
            catch(Exception e) {
                ord = 0;
            }
            // end catch

            // do decryption
            ord = ((ord ^ xorKey)+tableSize-offsetKey)%tableSize;

            // change int back to unicode value
            decodedItem[0] = (char)(ord);
            // append to string
            decoded += new String(decodedItem);

            iterator += 2;
            count++;
        } //end while

        return(decoded);
    } //end Method

} //end Class
