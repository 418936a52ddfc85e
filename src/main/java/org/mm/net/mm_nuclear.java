/*
 * Runs a poll loop on its own thread over registered channels. fd_add and fd_rmv register each
 * channel with mm_poll, record its object in rbtree_visible keyed by the channel's hashCode, and
 * keep size as a count under cond_locker. poll_wait sleeps on cond_not_null while size is zero.
 * Otherwise it waits up to poll_timeout ms for events and passes readable and writable events,
 * with the registered object, to callback. start launches the thread, interrupt and shutdown
 * change state and signal to wake it, and join waits for it to end.
 */
package org.mm.net;

import java.nio.channels.spi.AbstractSelectableChannel;

import org.mm.container.mm_rbtree_visible;
import org.mm.core.mm_errno;
import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;
import org.mm.poller.mm_poll;
import org.mm.poller.mm_poll_event;

public class mm_nuclear {
    /**
     * The poll length default 256 is stored here; the 200 ms default is the timeout for each
     * wait_event call.
     */
    public static final int MM_NUCLEAR_POLL_LENGTH = 256;
    public static final int MM_NUCLEAR_IDLE_SLEEP_MSEC = 200;
    public static final String TAG = mm_nuclear.class.getSimpleName();

    public mm_rbtree_visible rbtree_visible = new mm_rbtree_visible();
    public mm_nuclear_callback callback = new mm_nuclear_callback();
    public mm_poll poll = new mm_poll();
    public mm_thread poll_thread = new mm_thread();
    /**
     * cond_locker guards the map and size in fd_add, fd_rmv and fd_get, and both conditions wait
     * on it.
     */
    public mm_thread.mutex cond_locker = new mm_thread.mutex(); 
    public mm_thread.cond cond_not_null = new mm_thread.cond(cond_locker);
    public mm_thread.cond cond_not_full = new mm_thread.cond(cond_locker);
    public mm_spinlock locker = new mm_spinlock();
    public int poll_length = MM_NUCLEAR_POLL_LENGTH;
    public int poll_timeout = MM_NUCLEAR_IDLE_SLEEP_MSEC;
    public int size = 0;
    /**
     * Upper bound on registrations; fd_add refuses a channel once size reaches it.
     */
    public int max_size = Integer.MAX_VALUE;
    public int state = mm_thread.ts_closed;

    public void init() {
        this.rbtree_visible.init();
        this.callback.init();
        this.poll.init();
        this.poll_thread.init();
        this.cond_locker.init();
        this.cond_not_null.init();
        this.cond_not_full.init();
        this.locker.init();
        this.poll_length = MM_NUCLEAR_POLL_LENGTH;
        this.poll_timeout = MM_NUCLEAR_IDLE_SLEEP_MSEC;
        this.size = 0;
        this.max_size = Integer.MAX_VALUE;
        this.state = mm_thread.ts_closed;
    }

    public void destroy() {
        this.rbtree_visible.init();
        this.callback.destroy();
        this.poll.destroy();
        this.poll_thread.destroy();
        this.cond_locker.destroy();
        this.cond_not_null.destroy();
        this.cond_not_full.destroy();
        this.locker.destroy();
        this.poll_length = 0;
        this.poll_timeout = 0;
        this.max_size = 0;
        this.size = 0;
        this.state = mm_thread.ts_closed;
    }

    public void lock() {
        this.locker.lock();
    }

    public void unlock() {
        this.locker.unlock();
    }

    public void assign_callback(mm_nuclear_callback callback) {
        this.callback = callback;
    }

    public int poll_size() {
        return this.size;
    }

    /**
     * Runs while state is 1. The empty and state checks are repeated under cond_locker, so an
     * fd_add, interrupt or shutdown that signals under the same lock cannot slip in between the
     * check and the wait.
     */
    public void poll_wait() {
        while (mm_thread.ts_motion == this.state) {
            if (0 == this.size) {
                this.cond_locker.lock();
                if (0 == this.size && mm_thread.ts_motion == this.state) {
                    mm_logger.logI(TAG + " " + this.hashCode() + " " + "wait.");
                    this.cond_not_null.await();
                    mm_logger.logI(TAG + " " + this.hashCode() + " " + "wake.");
                }
                this.cond_locker.unlock();
                continue;
            }
            // The loop treats 0 as a timeout and tries again, -1 as an error, and any other value
            // as the count of ready events in poll.pe.
            int real_len = this.poll.wait_event(poll_timeout);
            if (0 == real_len) {
                continue;
            }
            if (-1 != real_len) {
                for (int i = 0; i < real_len; ++i) {
                    mm_poll_event pe = this.poll.pe.get(i);
                    // bit 1: readable, bit 2: writable.
                    if (0 != (pe.mask & 1)) {
                        this.callback.handle_recv(this, pe.s);
                    }
                    if (0 != (pe.mask & 2)) {
                        this.callback.handle_send(this, pe.s);
                    }
                }
            } else {
                int errcode = mm_errno.get_code();
                // ENOTSOCK ends the loop, and with it the thread. Any other error is logged and
                // polling continues.
                if (mm_errno.MM_ENOTSOCK == errcode) {
                    mm_logger.logE(TAG + " " + this.hashCode()
                            + " error occur.");
                    break;
                }
                mm_logger.logE(TAG + " " + this.hashCode()
                        + " error occur.");
            }
        }
    }

    public void start() {
        // A previous shutdown (finish) yields closed, so the thread starts but poll_wait returns
        // at once. Otherwise state becomes motion and the loop runs.
        this.state = (mm_thread.ts_finish == this.state ? mm_thread.ts_closed : mm_thread.ts_motion);
        this.poll_thread.start(new __nuclear_wait_thread_runnable(this));
    }

    public void interrupt() {
        // The signals are sent under cond_locker, so a poll_wait blocked on an empty poll wakes,
        // sees the new state and exits.
        this.state = mm_thread.ts_closed;
        this.cond_locker.lock();
        this.cond_not_null.signal();
        this.cond_not_full.signal();
        this.cond_locker.unlock();
    }

    public void shutdown() {
        // Like interrupt, but finish also makes the next start leave the state closed.
        this.state = mm_thread.ts_finish;
        this.cond_locker.lock();
        this.cond_not_null.signal();
        this.cond_not_full.signal();
        this.cond_locker.unlock();
    }

    public void join() {
        this.poll_thread.join();
    }

    public void traver(mm_rbtree_visible.mm_rbtree_visible_callback handle,
            Object u) {
        this.rbtree_visible.traver(handle, u);
    }

    /**
     * The channel is registered for reading (mask 1) before it is counted. The signal wakes a
     * poll_wait that is idle on an empty poll. An invalid channel, or a full poll, is ignored.
     */
    public void fd_add(AbstractSelectableChannel fd, Object u) {
        if (mm_os_socket.MM_INVALID_SOCKET != fd) {
            if (this.max_size <= this.size) {
                mm_logger.logT(TAG
                        + " we can not fd add into full poll.");
                return;
            }
            this.poll.add_event(fd, 1, u);
            this.cond_locker.lock();
            this.rbtree_visible.add(fd.hashCode(), u);
            ++this.size;
            this.cond_not_null.signal();
            this.cond_locker.unlock();
        }
    }

    /**
     * The channel is removed from the poller with mask 3, covering both read and write. The call
     * is refused when size is already 0.
     */
    public void fd_rmv(AbstractSelectableChannel fd, Object u) {
        if (mm_os_socket.MM_INVALID_SOCKET != fd) {
            if (0 >= this.size) {
                mm_logger.logT(TAG
                        + " we can not fd rmv from null poll.");
                return;
            }
            this.poll.del_event(fd, 3, u);
            this.cond_locker.lock();
            this.rbtree_visible.rmv(fd.hashCode());
            --this.size;
            this.cond_not_full.signal();
            this.cond_locker.unlock();
        }
    }

    /**
     * Passes flag straight to the poller; the map and size are left unchanged.
     */
    public void fd_mod(AbstractSelectableChannel fd, Object u, int flag) {
        this.poll.mod_event(fd, flag, u);
    }

    /**
     * The lookup uses the same hashCode key that fd_add stored.
     */
    public Object fd_get(AbstractSelectableChannel fd) {
        Object e = null;
        this.cond_locker.lock();
        e = this.rbtree_visible.get(fd.hashCode());
        this.cond_locker.unlock();
        return e;
    }

    /**
     * Like fd_add but with no capacity check, lock or signal. If size rises from 0 here, a waiting
     * poll_wait stays asleep until fd_poll_signal is called.
     */
    public void fd_add_poll(AbstractSelectableChannel fd, Object u) {
        this.poll.add_event(fd, 1, u);
        this.rbtree_visible.add(fd.hashCode(), u);
        ++this.size;
    }

    /**
     * Like fd_rmv but with no empty check, lock or signal; size can go below zero if the channel
     * was never added.
     */
    public void fd_rmv_poll(AbstractSelectableChannel fd, Object u) {
        this.poll.del_event(fd, 3, u);
        this.rbtree_visible.rmv(fd.hashCode());
        --this.size;
    }

    public void fd_poll_signal() {
        this.cond_locker.lock();
        this.cond_not_null.signal();
        this.cond_not_full.signal();
        this.cond_locker.unlock();
    }

    /**
     * Default event sink; both handlers are no-ops until a subclass is assigned.
     */
    public static class mm_nuclear_callback {
        public Object obj = null;

        public void handle_recv(Object obj, Object u) {
        }

        public void handle_send(Object obj, Object u) {
        }

        public void init() {
            this.obj = null;
        }

        public void destroy() {
            this.obj = null;
        }
    }

    /**
     * Runs poll_wait on poll_thread; the thread ends when poll_wait returns.
     */
    static final class __nuclear_wait_thread_runnable implements Runnable {

        public mm_nuclear p = null;

        __nuclear_wait_thread_runnable(mm_nuclear _p) {
            this.p = _p;
        }

        @Override
        public void run() {
            this.p.poll_wait();
        }
    }

}
