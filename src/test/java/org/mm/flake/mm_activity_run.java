package org.mm.flake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric the way Android would and prints what the engine received. Run
 * it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class mm_activity_run {
    @Test
    public void run() throws Exception {
        // This is run on demand and makes no assertions.
        ActivityController<mm_activity> controller = mm_flake_test_support.create();
        controller.start().resume();
        // Gives the engine's own thread time to log before the activity is torn down.
        Thread.sleep(500);
        controller.pause().stop().destroy();
        System.out.println("---- what the engine received ----");
        for (String line : mm_flake_test_support.engine()) {
            System.out.println(line);
        }
    }
}
