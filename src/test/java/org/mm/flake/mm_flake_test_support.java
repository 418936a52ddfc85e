package org.mm.flake;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts mm_activity the way Android does, with what a device always has (the app's signature)
 * set up through Robolectric's shadows, and reads what the engine stand-in reported.
 */
public class mm_flake_test_support {
    public static ActivityController<mm_activity> create() {
        String package_name = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(package_name);
        // Set before the activity is built, so the signature is present whenever the activity
        // reads it.
        info.signatures = new Signature[] { new Signature("0123456789abcdef") };
        return Robolectric.buildActivity(mm_activity.class).create();
    }

    public static mm_flake_context context(ActivityController<mm_activity> controller) {
        // The context is reached through the activity's frame layout.
        return controller.get().d_flake_frame_layout.d_flake_context;
    }

    /**
     * The lines the engine stand-in logged, in order.
     */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        // Each item's message, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mm_engine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Runs what was posted to the UI thread.
     */
    public static void idle() {
        // Runs only what is already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
