/*
 * Produces random strings of a fixed length drawn from digits and lowercase ASCII letters.
 */
package com.miravio.beporsim.g;

import java.util.Random;

public class RandomStringGenerator {
    private final Random random = new Random();

    private final char[] buffer;

    /**
     * 36 characters, '0'–'9' then 'a'–'z'.
     */
    private static final char[] ALPHABET;

    static {
        final StringBuilder tmp = new StringBuilder();
        for (char c = '0'; c <= '9'; ++c)
            tmp.append(c);
        for (char c = 'a'; c <= 'z'; ++c)
            tmp.append(c);

        ALPHABET = tmp.toString().toCharArray();
    }

    /**
     * Length must be at least 1; e.g. length 8 gives 36^8 possible strings.
     */
    public RandomStringGenerator(final int length) {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buffer = new char[length];
    }

    /**
     * Refills the shared buffer on every call, then copies it into a new String.
     */
    public String next() {
        for (int idx = 0; idx < buffer.length; ++idx)
            buffer[idx] = ALPHABET[random.nextInt(ALPHABET.length)];
        return new String(buffer);
    }

}
