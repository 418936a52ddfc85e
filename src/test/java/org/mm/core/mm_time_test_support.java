/*
 * Polls the condition every 10 ms until it holds, for at most ten seconds, and returns whether it
 * held before that deadline.
 */
package org.mm.core;

import java.util.function.BooleanSupplier;

public class mm_time_test_support {
    public static boolean wait_for(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            mm_time.mm_msleep(10);
        }
        return true;
    }
}
