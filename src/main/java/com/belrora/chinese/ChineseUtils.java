package com.belrora.chinese;

/**
 * Both methods return their argument as is, so a null input comes back as null rather than
 * throwing.
 */
public class ChineseUtils {

    /**
     * Returns the given text unchanged; no conversion is performed.
     *
     * @param chineseTrad :{@link String} input text
     * @return :{@link String} the same text
     */
    public static String toSimplified(String chineseTrad) {
        return chineseTrad;
    }

    /**
     * Returns the given text unchanged; no conversion is performed.
     *
     * @param chineseSimp :{@link String} input text
     * @return :{@link String} the same text
     */
    public static String toTraditional(String chineseSimp) {
        return chineseSimp;
    }
}
