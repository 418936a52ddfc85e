/*
 * Tests the timing classes of the core package by running them for real time spans and checking
 * counts within slack bounds. The adaptive timer is driven by a loop of update and timewait, with
 * units counted through shared callback counters. The timer task and signal task run on their own
 * threads and are stopped by interrupt or shutdown followed by join. Frame stats, timeval
 * arithmetic and gettimeofday are checked with fixed numbers traced by hand.
 */
package org.mm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class mm_timing_test {
    /**
     * Each update call on the returned callback adds one to n, so a test reads how often a unit
     * fired from its own counter.
     */
    static mm_adaptive_timer.mm_adaptive_timer_unit_callback counter(AtomicInteger n) {
        return new mm_adaptive_timer.mm_adaptive_timer_unit_callback() {
            @Override
            public void update(Object sender, double interval) {
                n.incrementAndGet();
            }
        };
    }

    /**
     * Drives the timer the way a frame loop would for msec milliseconds. Each pass recomputes
     * sleep_usec in update, which must stay above zero and at most 16000 microseconds, then sleeps
     * that long in timewait.
     */
    static void run(mm_adaptive_timer timer, long msec) {
        long end = System.currentTimeMillis() + msec;
        while (System.currentTimeMillis() < end) {
            timer.update();
            assertTrue(0 < timer.sleep_usec && timer.sleep_usec <= 16000);
            timer.timewait();
        }
    }

    @Test
    public void adaptive_timer_fires_units_at_their_frequency() {
        mm_adaptive_timer timer = new mm_adaptive_timer();
        timer.init();
        AtomicInteger fast = new AtomicInteger();
        AtomicInteger slow = new AtomicInteger();
        AtomicInteger idle = new AtomicInteger();
        // Over the one-second run a 100 Hz unit should fire about 100 times and a 10 Hz unit about
        // 10, so the bounds 80..101 and 8..11 leave room for late wakeups.
        timer.schedule("fast", 100.0, mm_adaptive_timer.mm_adaptive_timer_unit.background_runing, counter(fast));
        timer.schedule("slow", 10.0, mm_adaptive_timer.mm_adaptive_timer_unit.background_runing, counter(slow));
        timer.schedule("idle", 100.0, mm_adaptive_timer.mm_adaptive_timer_unit.background_runing, counter(idle));
        // With its active flag set to 0 this unit never fires, which the idle == 0 check below
        // relies on.
        timer.assign_active("idle", 0);
        mm_adaptive_timer.mm_adaptive_timer_unit_callback copied = counter(fast);
        copied.obj = timer;
        // The clone must carry the obj field over, so it still compares equal to the timer.
        assertEquals(timer, ((mm_adaptive_timer.mm_adaptive_timer_unit_callback) copied.clone()).obj);
        run(timer, 1000);
        assertTrue("fast " + fast, 80 <= fast.get() && fast.get() <= 101);
        assertTrue("slow " + slow, 8 <= slow.get() && slow.get() <= 11);
        assertEquals(0, idle.get());

        // cancel takes the unit that get returned, after which get finds nothing under that name;
        // clear then removes the remaining units.
        timer.cancel(timer.get("fast"));
        assertNull(timer.get("fast"));
        timer.clear();
        assertNull(timer.get("slow"));
        timer.destroy();
    }

    @Test
    public void adaptive_timer_skips_paused_units_in_the_background() {
        mm_adaptive_timer timer = new mm_adaptive_timer();
        timer.init();
        AtomicInteger paused = new AtomicInteger();
        AtomicInteger running = new AtomicInteger();
        timer.schedule("paused", 100.0, mm_adaptive_timer.mm_adaptive_timer_unit.background_paused, counter(paused));
        timer.schedule("running", 100.0, mm_adaptive_timer.mm_adaptive_timer_unit.background_runing, counter(running));
        // In the background only units scheduled as background_runing fire. At 100 Hz for 300 ms
        // the running unit fires about 30 times, well above the 10 required, while the paused one
        // stays at 0.
        timer.enter_background();
        run(timer, 300);
        assertEquals(0, paused.get());
        assertTrue(10 < running.get());
        // Back in the foreground the paused unit fires again.
        timer.enter_foreground();
        run(timer, 300);
        assertTrue(10 < paused.get());
    }

    @Test
    public void a_long_timewait_is_cut_short_by_timewake() throws Exception {
        mm_adaptive_timer timer = new mm_adaptive_timer();
        timer.init();
        // A five-second wait; the thread below wakes it after 200 ms, so returning within two
        // seconds shows timewake cut the wait short.
        timer.sleep_usec = 5000000;
        new Thread(() -> {
            mm_time.mm_msleep(200);
            timer.timewake();
        }).start();
        long begin = System.currentTimeMillis();
        timer.timewait();
        assertTrue(System.currentTimeMillis() - begin < 2000);
    }

    @Test
    public void timer_task_repeats_until_interrupted() {
        mm_timer_task task = new mm_timer_task();
        task.init();
        AtomicInteger n = new AtomicInteger();
        task.assign_callback(new mm_timer_task.mm_timer_task_callback() {
            @Override
            public void handle(mm_timer_task p) {
                n.incrementAndGet();
            }
        });
        // With 20 as the nearby time and 300 ms of running, at least five callbacks are required.
        task.assign_nearby_time(20);
        task.start();
        mm_time.mm_msleep(300);
        task.interrupt();
        int seen = n.get();
        assertTrue("ran " + seen, 5 <= seen);
        // One call may already be under way when interrupt arrives, so at most one more is allowed
        // in the next 100 ms.
        mm_time.mm_msleep(100);
        assertTrue(n.get() <= seen + 1);
    }

    @Test
    public void signal_task_waits_while_factor_is_zero_and_runs_on_signal() throws Exception {
        mm_signal_task task = new mm_signal_task();
        task.init();
        AtomicInteger pending = new AtomicInteger();
        AtomicInteger handled = new AtomicInteger();
        task.assign_callback(new mm_signal_task.mm_signal_task_callback() {
            @Override
            public int factor(Object obj) {
                // factor reports how much work is pending; zero makes the task thread block.
                return pending.get();
            }

            @Override
            public int handle(Object obj) {
                handled.incrementAndGet();
                pending.decrementAndGet();
                return 0;
            }
        });
        task.start();
        mm_time.mm_msleep(100);
        assertEquals(0, handled.get());
        // WAITING, not TIMED_WAITING, shows the thread blocks with no timeout while factor is
        // zero.
        assertEquals(Thread.State.WAITING, task.signal_thread.work_thread.getState());

        // Two pending items and one signal must produce two handle calls, each lowering pending
        // until factor returns zero.
        pending.set(2);
        task.signal();
        assertTrue(mm_time_test_support.wait_for(() -> 2 == handled.get()));
        task.shutdown();
        task.join();
        assertEquals(2, handled.get());
    }

    @Test
    public void signal_task_keeps_a_signal_sent_after_factor_found_nothing() {
        mm_signal_task task = new mm_signal_task();
        task.init();
        AtomicInteger pending = new AtomicInteger();
        AtomicInteger handled = new AtomicInteger();
        task.assign_callback(new mm_signal_task.mm_signal_task_callback() {
            @Override
            public int factor(Object obj) {
                int rt = pending.get();
                // Only on the first look, when nothing is pending or handled, a second thread sets
                // one item pending and signals, and factor joins it before returning 0. The signal
                // therefore lands after factor looked and before the task waits, and the test
                // passes only if that signal still wakes the task within ten seconds.
                if (0 == rt && 0 == handled.get()) {
                    // work comes and is signalled once factor has looked, before the wait
                    Thread sender = new Thread(() -> {
                        pending.set(1);
                        task.signal();
                    });
                    sender.start();
                    try {
                        sender.join();
                    } catch (InterruptedException e) {
                    }
                }
                return rt;
            }

            @Override
            public int handle(Object obj) {
                handled.incrementAndGet();
                pending.decrementAndGet();
                return 0;
            }
        });
        task.start();
        boolean ran = mm_time_test_support.wait_for(() -> 1 == handled.get());
        task.shutdown();
        task.join();
        assertTrue(ran);
    }

    @Test
    public void signal_task_waits_the_failure_delay_after_a_failed_handle() {
        mm_signal_task task = new mm_signal_task();
        task.init();
        AtomicInteger handled = new AtomicInteger();
        task.assign_callback(new mm_signal_task.mm_signal_task_callback() {
            @Override
            public int handle(Object obj) {
                handled.incrementAndGet();
                // Returning -1 marks every handle call as failed.
                return -1;
            }
        });
        // With a 100 ms failure delay, calls come at about 0, 100, 200, 300 and 400 ms of the 450
        // ms run, five in all; the bounds 4..6 allow one either way.
        task.assign_failure_nearby(100);
        task.start();
        mm_time.mm_msleep(450);
        task.interrupt();
        task.join();
        assertTrue("handled " + handled, 4 <= handled.get() && handled.get() <= 6);
    }

    @Test
    public void frame_stats_measure_the_rate_of_a_window() {
        mm_frame_stats stats = new mm_frame_stats();
        stats.init();
        // the first window starts at init
        long t0 = stats.timecode_usec_last;
        // The 31 timestamps are in microseconds and spaced evenly over 1.02 s after t0; k = 31
        // gives exactly t0 + 1020000. The rate is 31 / 1.02 = 30.39 frames per second, both for
        // the last window and the average.
        for (int k = 1; k <= 31; ++k) {
            stats.update_current(t0 + 1020000L * k / 31);
        }
        assertEquals(30.39, stats.fps_last, 0.01);
        assertEquals(30.39, stats.fps_avge, 0.01);
        assertEquals(31, stats.frame_number);
        // A frame_onesec of 0 shows the per-window count was reset once the window reached past
        // one second.
        assertEquals(0, stats.frame_onesec);
    }

    @Test
    public void timeval_normalizes_and_compares() {
        mm_timeval a = new mm_timeval();
        a.tv_sec = 1;
        a.tv_usec = 1500000;
        // 1 s plus 1,500,000 us carries into 2 s and 500,000 us.
        a.normalize();
        assertEquals(2, a.tv_sec);
        assertEquals(500000, a.tv_usec);
        mm_timeval b = new mm_timeval();
        b.tv_sec = 2;
        b.tv_usec = -300000;
        // A negative part borrows a second: 2 s minus 300,000 us becomes 1 s and 700,000 us.
        b.normalize();
        assertEquals(1, b.tv_sec);
        assertEquals(700000, b.tv_usec);

        assertTrue(a.greater(b) && a.greater_or_equal(b) && b.less(a) && b.less_or_equal(a) && !a.equal(b));
        // 2.5 s minus 1.7 s leaves 800,000 us; adding b back gives 2.5 s, which usec writes into
        // the first slot of the array.
        a.sub(b);
        assertEquals(800000, a.to_usec());
        a.add(b);
        long[] usec = new long[1];
        a.usec(usec);
        assertEquals(2500000, usec[0]);
    }

    @Test
    public void gettimeofday_gives_the_wall_clock_and_zone() {
        mm_timeval tv = new mm_timeval();
        mm_timezone tz = new mm_timezone();
        long before = System.currentTimeMillis();
        // A return of 0 means success; the time converted to milliseconds must fall between the
        // readings taken before and after.
        assertEquals(0, mm_time.mm_gettimeofday(tv, tz));
        long ms = tv.to_usec() / 1000;
        assertTrue(before <= ms && ms <= System.currentTimeMillis());
        assertTrue(tv.tv_usec < 1000000);
        // The zone field must equal the default time zone's getOffset at that instant.
        assertEquals(java.util.TimeZone.getDefault().getOffset(ms), tz.tz_minuteswest);
    }
}
