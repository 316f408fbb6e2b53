/*
 * Static helpers around one time-seeded generator for bounded random ints, plus clamping and range
 * checks.
 */
package app.engine;

import java.util.Random;

public final class RandomUtil {

    private static Random random;

    static {
        random = new Random(System.currentTimeMillis());
    }

    private RandomUtil() { }

    /**
     * Bounds are inclusive in either order; the range is a long and nextInt is read as unsigned,
     * so the remainder is never negative: randomInt(0,255) gives 0 to 255.
     */
    public static int randomInt(int a, int b) {
        int min = Math.min(a, b);
        long range = (long)Math.max(a, b) - min + 1;

        return((int)((random.nextInt() & 0xFFFFFFFFL) % range + min));
    } //end Method

    public static int clamp(int val, int min, int max) {
        if (val < min) return(min);
        if (val > max) return(max);
        return(val);
    } //end Method

    public static long clampLong(long val, long min, long max) {
        if (val < min) return(min);
        if (val > max) return(max);
        return(val);
    } //end Method

    public static boolean inRange(int val, int min, int max) {
        return(val >= min && val <= max);
    } //end Method

} //end Class
