package com.solrebex.tsm;

/**
 * Helpers of the video views.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Smallest power of two not below x (GL ES 1.1 texture sizes): 320 gives 512, 240 gives 256.
     */
    public static int clp2(int x) {
        // Any x of 1 or less, including 0 and negatives, gives 1.
        int p = 1;
        while (p < x) {
            p <<= 1;
        }
        return p;
    }
}
