/*
 * Drives the platform managers through the context's method_ calls and checks what each reports to
 * the engine as log lines under the mm_engine tag. Each test starts from a started, resumed
 * activity and destroys it afterwards. Robolectric shadows supply the battery broadcasts, location
 * fixes, sensor events, signal strengths and orientation changes. Calls that must come from the
 * engine go through from_engine, which runs them on the internal thread while pumping the UI
 * looper, and replies that arrive asynchronously are polled with wait_for.
 */
package org.mm.flake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mm.core.mm_time_test_support.wait_for;
import static org.mm.flake.mm_flake_test_support.engine;
import static org.mm.flake.mm_flake_test_support.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class mm_platform_test {
    /**
     * Built afresh for each test, already started and resumed.
     */
    ActivityController<mm_activity> controller = mm_flake_test_support.create().start().resume();
    mm_activity activity = controller.get();
    mm_flake_context context = mm_flake_test_support.context(controller);

    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    /**
     * Calls into the context as the engine does, from its internal thread, while the UI thread
     * runs what that call posts to it.
     */
    <T> T from_engine(Supplier<T> call) throws Exception {
        // The call is posted to the internal thread as a FutureTask. The UI looper is pumped every
        // 5 ms meanwhile, so work the call posts to the UI thread can run and let the call finish.
        // get returns the result or rethrows the call's exception wrapped in an
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(call::get);
        context.post_runnable_internal_asyn(task);
        while (!task.isDone()) {
            idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /**
     * Waits up to ten seconds for any engine line starting with the prefix.
     */
    static boolean arrived(String prefix) {
        return wait_for(() -> engine().stream().anyMatch(l -> l.startsWith(prefix)));
    }

    /**
     * Keeps the latest matching line, or null when none has arrived.
     */
    static String last(String prefix) {
        return engine().stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void battery_broadcasts_reach_the_engine_while_it_listens() throws Exception {
        // Switched on from the internal thread; the receiver registration it posts is run by the
        // idle below.
        from_engine(() -> {
            context.method_set_battery_is_motion(1);
            return null;
        });
        idle();
        assertEquals(1, (int) from_engine(context::method_get_battery_is_motion));
        // Only technology, level, scale and voltage are sent; the extras left out appear as -1 in
        // the engine line.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("technology", "Li-ion").putExtra("level", 50)
                .putExtra("scale", 100).putExtra("voltage", 3900));
        idle();
        assertTrue(arrived("native_on_battery_changed"));
        assertEquals("native_on_battery_changed technology=Li-ion voltage=3900 health=-1 level=50 scale=100 pluged=-1 status=-1 temperature=-1",
                last("native_on_battery_changed"));

        // Switching off removes the battery receiver, so none of its class stays registered.
        context.method_set_battery_is_motion(0);
        idle();
        assertEquals(0, (int) from_engine(context::method_get_battery_is_motion));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof mm_flake_manager_battery.mm_broadcast_receiver));
    }

    /**
     * A GPS fix with fixed values, varied only by latitude so two fixes can be told apart.
     */
    static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setAltitude(30);
        location.setAccuracy(4);
        location.setTime(1234);
        return location;
    }

    @Test
    public void gps_fixes_reach_the_engine() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The interval of 1000 ms and the minimum distance of 2.5 m set here must show up on the
        // request made to the location manager.
        context.method_set_location_min_time(1000);
        context.method_set_location_min_distance(2.5f);
        context.method_location_synchronization_immediately();
        context.method_set_location_is_motion(1);
        idle();
        assertEquals(1000L, (long) from_engine(context::method_get_location_min_time));
        assertEquals(2.5f, from_engine(context::method_get_location_min_distance), 0);
        assertEquals(1, (int) from_engine(context::method_get_location_is_motion));
        assertEquals(1000, shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(2.5f, shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        // Registering alone reports nothing until a fix arrives.
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("native_on_location_changed")));

        shadowOf(manager).simulateLocation(fix(48.5));
        idle();
        assertTrue(arrived("native_on_location_changed"));
        // Whole numbers appear without a decimal part, as accuracy=4 and altitude=30 show.
        assertEquals("native_on_location_changed accuracy=4 latitude=48.5 longitude=2.5 altitude=30 timestamp=1234",
                last("native_on_location_changed"));

        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(10));
        // An immediate synchronisation sends the last known fix; the trailing space in the prefix
        // matches latitude 10 exactly.
        context.method_location_synchronization_immediately();
        idle();
        assertTrue(arrived("native_on_location_changed accuracy=4 latitude=10 "));
    }

    @Test
    public void sensor_events_reach_the_engine_while_it_listens() throws Exception {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        context.method_set_sensor_is_motion(Sensor.TYPE_ACCELEROMETER, 1);
        idle();
        assertEquals(1, (int) from_engine(() -> context.method_get_sensor_is_motion(Sensor.TYPE_ACCELEROMETER)));
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 1, 2, 9.5f }).setTimestamp(77).setAccuracy(3).build());
        assertTrue(arrived("native_on_sensor_changed"));
        // TYPE_ACCELEROMETER is type 1, and each value follows a space after values=.
        assertEquals("native_on_sensor_changed type=1 accuracy=3 timestamp=77 values= 1 2 9.5", last("native_on_sensor_changed"));

        context.method_set_sensor_is_motion(Sensor.TYPE_ACCELEROMETER, 0);
        idle();
        // Turning the sensor off removes its listener.
        assertTrue(shadowOf(manager).getListeners().isEmpty());

        // a rate set while off registers the listener, and turning it off takes it out again
        context.d_flake_manager_sensor.set_interval(Sensor.TYPE_ACCELEROMETER, 20);
        // No idle is needed here, as the listener is already in place once set_interval returns.
        assertEquals(1, shadowOf(manager).getListeners().size());
        context.method_set_sensor_is_motion(Sensor.TYPE_ACCELEROMETER, 0);
        idle();
        assertTrue(shadowOf(manager).getListeners().isEmpty());
    }

    @Test
    public void signal_strength_reaches_the_engine_as_dbm_and_level() throws Exception {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A GPRS network type selects the GSM reading.
        shadowOf(manager).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        context.method_set_signal_is_motion(1);
        idle();
        assertEquals(1, (int) from_engine(context::method_get_signal_is_motion));
        // rssi -93 dBm is asu 10, which the asu rule turns back into -113 + 2 * 10
        shadowOf(manager).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build()))
                .build());
        assertTrue(arrived("native_on_signal_changed"));
        // -93 dBm falls in the -90..-94 band, which gives level 3 in the table tested below.
        assertEquals("native_on_signal_changed dbm=-93 level=3", last("native_on_signal_changed"));

        // no GSM reading (asu 99), and LTE from a string whose field 9 is no number: no reading, unknown
        shadowOf(manager).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        // An empty signal strength is reported as dbm=0 level=0.
        assertTrue(wait_for(() -> "native_on_signal_changed dbm=0 level=0".equals(last("native_on_signal_changed"))));
        shadowOf(manager).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(manager).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build()))
                .build());
        // The same GSM reading on an LTE network is also reported as 0 and 0, giving a second such
        // line.
        assertTrue(wait_for(() -> 2 == engine().stream().filter(l -> l.equals("native_on_signal_changed dbm=0 level=0")).count()));
    }

    @Test
    public void gsm_levels_follow_the_dbm_bounds() {
        mm_flake_manager_signal.mm_phone_state_listener listener = new mm_flake_manager_signal.mm_phone_state_listener();
        // Each 5 dB band lowers the level by one, from 5 at -84 down to 0 at -105, and each band
        // is checked at both edges.
        int[] dbm = { -84, -85, -89, -90, -94, -95, -99, -100, -104, -105 };
        int[] level = { 5, 4, 4, 3, 3, 2, 2, 1, 1, 0 };
        for (int i = 0; i < dbm.length; ++i) {
            assertEquals("dbm " + dbm[i], level[i], listener.get_gsm_level(dbm[i]));
        }
    }

    @Test
    public void orientation_goes_through_the_tables() throws Exception {
        context.method_set_orientation(mm_flake_manager_orientation.Enum.ORIENTATION_270);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // ORIENTATION_270 requests reverse landscape and reads back as 3.
        assertEquals(3, (int) from_engine(context::method_get_orientation));
        // 7 has no table entry, and the requested orientation stays as it was.
        context.method_set_orientation(7);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());

        mm_flake_manager_orientation.mm_orientation_detector detector = context.d_flake_manager_orientation.d_orientation_detector;
        // degrees to the nearest quarter turn; lying flat sends nothing
        for (int degrees : new int[] { 350, 95, -1, 180, 265 }) {
            detector.onOrientationChanged(degrees);
        }
        // Only four lines are expected, because the reading of -1 sends nothing.
        assertTrue(wait_for(() -> 4 == engine().stream().filter(l -> l.startsWith("native_on_orientation_changed")).count()));
        assertEquals("[native_on_orientation_changed orientation=0, native_on_orientation_changed orientation=3, "
                + "native_on_orientation_changed orientation=2, native_on_orientation_changed orientation=1]",
                engine().stream().filter(l -> l.startsWith("native_on_orientation_changed")).toList().toString());
    }

    @Test
    public void terminate_finishes_the_activity_and_locale_fills_the_bytes() {
        // Eight-byte buffers: the codes are written from the start and the rest stays zero.
        byte[] language = new byte[8];
        byte[] country = new byte[8];
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.CANADA_FRENCH);
        try {
            context.method_locale_language_country(language, country);
        } finally {
            // The default locale is restored even on failure, so later tests see the usual one.
            java.util.Locale.setDefault(locale);
        }
        assertArrayEquals(new byte[] { 'f', 'r', 0, 0, 0, 0, 0, 0 }, language);
        assertArrayEquals(new byte[] { 'C', 'A', 0, 0, 0, 0, 0, 0 }, country);

        context.method_terminate_process();
        // Finishing is posted to the UI thread, and idle runs it.
        idle();
        assertTrue(activity.isFinishing());
    }
}
