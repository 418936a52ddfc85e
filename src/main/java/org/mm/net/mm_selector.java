/*
 * Runs one mm_select poller on its own thread. start sets state and launches a thread that runs
 * poll_wait, which loops while state is ts_motion, waits up to poll_timeout milliseconds per
 * round, and hands read events to handle_recv and write events to handle_send. interrupt and
 * shutdown only change state, so the loop ends once the current wait returns; join then waits for
 * the thread to finish.
 */
package org.mm.net;

import java.nio.channels.spi.AbstractSelectableChannel;

import org.mm.core.mm_errno;
import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;
import org.mm.poller.mm_poll_event;
import org.mm.poller.mm_select;

/**
 * selector socket model
 */
public class mm_selector {
    public static final String TAG = mm_selector.class.getSimpleName();

    // callback
    public static class mm_selector_callback {
        public Object obj = null;

        // recv
        public void handle_recv(Object obj,Object u) {
        }

        // send
        public void handle_send(Object obj,Object u) {
        }

        public void init() {
            obj = null;
        }

        public void destroy() {
            obj = null;
        }
    }

    public final static int MM_SELECTOR_IDLE_SLEEP_MSEC = 200;

    // callback
    // poll
    // poll_thread
    // locker
    // poll_timeout
    // state
    public mm_selector_callback callback = new mm_selector_callback();
    public mm_select poll = new mm_select();
    public mm_thread poll_thread = new mm_thread();
    public mm_spinlock locker = new mm_spinlock();
    public int poll_timeout = MM_SELECTOR_IDLE_SLEEP_MSEC;
    /**
     * volatile so the poll thread sees state changes written by interrupt, shutdown and start on
     * other threads.
     */
    public volatile int state = mm_thread.ts_closed;

    public void init() {
        callback.init();
        poll.init();
        poll_thread.init();
        locker.init();
        poll_timeout = MM_SELECTOR_IDLE_SLEEP_MSEC;
        state = mm_thread.ts_closed;
    }

    public void destroy() {
        callback.destroy();
        poll.destroy();
        poll_thread.destroy();
        locker.destroy();
        poll_timeout = MM_SELECTOR_IDLE_SLEEP_MSEC;
        state = mm_thread.ts_closed;
    }

    public void lock() {
        locker.lock();
    }

    public void unlock() {
        locker.unlock();
    }

    // callback
    public void assign_callback(mm_selector_callback callback) {
        this.callback = callback;
    }

    public void fd_add(AbstractSelectableChannel fd, Object u) {
        poll.assign_fd(fd);
        // read event
        poll.add_event(1, u);
    }

    public void fd_rmv(AbstractSelectableChannel fd, Object u) {
        poll.assign_fd((AbstractSelectableChannel) mm_os_socket.MM_INVALID_SOCKET);
        // read event
        poll.del_event(1, u);
    }

    public void poll_wait() {
        final mm_poll_event pe = poll.poll_event;
        // run while alive
        while (mm_thread.ts_motion == state) {
            // 0 means the wait timed out, -1 an error; any other value means pe holds an event.
            int real_len = poll.wait_event(poll_timeout);
            if (real_len == 0) {
                // No event occurs.
                continue;
            } else if (-1 != real_len) {
                // Check read event
                if (0 != (pe.mask & 1)) {
                    // pe.s is the value given at registration and is passed as u; bits 1 and 2 are
                    // checked separately, so an event with both bits set calls both handlers.
                    callback.handle_recv(this,pe.s);
                }
                // Check write event
                if (0 != (pe.mask & 2)) {
                    callback.handle_send(this,pe.s);
                }
            } else {
                int errcode = mm_errno.get_code();
                // MM_ENOTSOCK stops the loop; any other error is logged and polling continues.
                if (mm_errno.MM_ENOTSOCK == errcode) {
                    mm_logger.logE(TAG + " " + hashCode() + " error occur.");
                    break;
                } else {
                    mm_logger.logE(TAG + " " + hashCode() + " error occur.");
                }
            }
        }
    }

    /**
     * Every call launches poll_thread with a new runnable, whatever the state turns out to be.
     */
    public void start() {
        // a shut down selector goes back to idle, otherwise it becomes alive
        state = mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion;
        // selector wait thread
        poll_thread.start(new __selector_wait_thread_runnable(this));
    }

    /**
     * The loop notices the change only after its current wait returns, up to poll_timeout (200 ms
     * by default) later.
     */
    public void interrupt() {
        // idle
        state = mm_thread.ts_closed;
    }

    public void shutdown() {
        // shutdown
        state = mm_thread.ts_finish;
    }

    /**
     * Blocks until the poll thread has left poll_wait.
     */
    public void join() {
        // poll wait
        poll_thread.join();
    }

    static final class __selector_wait_thread_runnable implements Runnable {
        public mm_selector p = null;

        __selector_wait_thread_runnable(mm_selector _p) {
            p = _p;
        }

        @Override
        public void run() {
            // poll wait
            p.poll_wait();
        }
    }
}
