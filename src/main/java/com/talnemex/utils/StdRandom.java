package com.talnemex.utils;

import java.util.Random;

/**
 * Random numbers from one shared generator.
 */
public class StdRandom {

    private static final Random RANDOM = new Random();

    /**
     * Returns an int in [0, n). n must be positive, otherwise IllegalArgumentException is thrown.
     */
    public static int uniform(int n) {
        return RANDOM.nextInt(n);
    }
}
