/*
 * Tests that mm_frame_stats and mm_adaptive_timer write their lines to the Android log, which
 * Robolectric's ShadowLog captures per tag. The frame test logs once for each closed one-second
 * window, and the timer test expects its units after a status line, in name order.
 */
package org.mm.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class mm_stats_logging_test {
    static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void frame_stats_log_the_average_only_when_a_window_closes() {
        mm_frame_stats stats = new mm_frame_stats();
        stats.init();
        long t0 = stats.timecode_usec_last;
        // Just over one second after the start closes the first window, so "first" is logged.
        stats.update_current(t0 + 1000001);
        stats.logger_average("first");
        stats.update_current(t0 + 1500000);
        // Half a second later the window is still open, so nothing is logged.
        stats.logger_average("open");
        stats.update_current(t0 + 2000002);
        stats.logger_average("second");
        assertEquals(2, logged("mm_frame_stats").size());
        assertEquals("second fps_avge " + stats.fps_avge, logged("mm_frame_stats").get(1));
    }

    @Test
    public void adaptive_timer_logs_the_frame_count_of_each_unit() {
        mm_adaptive_timer timer = new mm_adaptive_timer();
        timer.init();
        timer.schedule("b", 1000.0, 1, new mm_adaptive_timer.mm_adaptive_timer_unit_callback());
        timer.schedule("a", 1000.0, 1, new mm_adaptive_timer.mm_adaptive_timer_unit_callback());
        mm_time.mm_msleep(5);
        timer.update();
        timer.logger_frame_status();
        // "b" was scheduled first, yet "a" is logged first, and after one update each unit shows
        // frame_number 1.
        assertEquals("[mm_adaptive_timer status frame_number: 1, mm_adaptive_timer a frame_number: 1, mm_adaptive_timer b frame_number: 1]",
                logged("mm_adaptive_timer").toString());
    }
}
