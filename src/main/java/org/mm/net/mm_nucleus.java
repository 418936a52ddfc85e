/*
 * Spreads selectable channels over an array of mm_nuclear elements and drives them as one unit.
 * set_length creates or destroys elements, and new ones copy the nucleus callback, poll_length,
 * poll_timeout and state. Every lifecycle call (start, interrupt, shutdown, join), traver,
 * poll_size and assign_callback takes arrays_locker first and then each element's own lock, in
 * index order. Channel calls pick one element by hash_index and take neither lock. join waits on
 * signal_cond while state is ts_motion, so interrupt or shutdown must run before it can return.
 */
package org.mm.net;

import java.nio.channels.spi.AbstractSelectableChannel;

import org.mm.container.mm_rbtree_visible;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

/**
 * polling multiplexor
 */
public class mm_nucleus {
    /**
     * Handed to every element that set_length creates, and to every existing element by
     * assign_callback.
     */
    public mm_nuclear.mm_nuclear_callback callback = new mm_nuclear.mm_nuclear_callback();
    public mm_thread.mutex signal_mutex = new mm_thread.mutex();
    public mm_thread.cond signal_cond = new mm_thread.cond(signal_mutex);
    /**
     * Guards arrays and length; whenever a method holds both locks, it takes this one before the
     * element's lock.
     */
    public mm_spinlock arrays_locker = new mm_spinlock();
    public mm_spinlock locker = new mm_spinlock();
    /**
     * Count of live elements; arrays has exactly this many slots, and is null after init and
     * clear.
     */
    public int length = 0;
    public mm_nuclear[] arrays = null;
    /**
     * These three values are copied into elements when set_length creates them; elements that
     * already exist keep the values they had.
     */
    public int poll_length = mm_nuclear.MM_NUCLEAR_POLL_LENGTH;
    public int poll_timeout = mm_nuclear.MM_NUCLEAR_IDLE_SLEEP_MSEC;
    public int state = mm_thread.ts_closed;

    public void init() {
        callback.init();
        signal_mutex.init();
        signal_cond.init();
        arrays_locker.init();
        locker.init();
        length = 0;
        arrays = null;
        poll_length = mm_nuclear.MM_NUCLEAR_POLL_LENGTH;
        poll_timeout = mm_nuclear.MM_NUCLEAR_IDLE_SLEEP_MSEC;
        state = mm_thread.ts_closed;
    }

    public void destroy() {
        // clear runs first so the elements are destroyed while arrays_locker can still be taken.
        clear();
        callback.destroy();
        signal_mutex.destroy();
        signal_cond.destroy();
        arrays_locker.destroy();
        locker.destroy();
        poll_length = 0;
        poll_timeout = 0;
        state = mm_thread.ts_closed;
    }

    /**
     * Keeps the first min(old, new) elements. Growing 2 to 4 keeps elements 0 and 1 and creates 2
     * and 3; shrinking 4 to 1 destroys 1, 2 and 3 and keeps 0. An equal length changes nothing.
     */
    public void set_length(int length) {
        arrays_locker.lock();
        if (length < this.length) {
            // delete from the end
            for (int i = length; i < this.length; ++i) {
                mm_nuclear e = arrays[i];
                // The slot is cleared while holding the element's lock, and the element is
                // destroyed only after that lock is released.
                e.lock();
                arrays[i] = null;
                e.unlock();
                e.destroy();
            }
            // The surviving prefix goes into a new, smaller array, so arrays.length stays equal to
            // length.
            mm_nuclear[] v = new mm_nuclear[length];
            System.arraycopy(arrays, 0, v, 0, length);
            arrays = v;
            this.length = length;
        } else if (length > this.length) {
            // memalloc
            mm_nuclear[] v = new mm_nuclear[length];
            // copy
            if (this.length > 0) {
                // Skipped when length is 0, because arrays is null before the first growth.
                System.arraycopy(arrays, 0, v, 0, this.length);
            }
            arrays = v;
            // add new
            for (int i = this.length; i < length; ++i) {
                arrays[i] = new mm_nuclear();
                arrays[i].init();
                arrays[i].poll_length = poll_length;
                arrays[i].poll_timeout = poll_timeout;
                arrays[i].state = state;
                arrays[i].assign_callback(callback);
            }
            this.length = length;
        }
        arrays_locker.unlock();
    }

    /**
     * Read without arrays_locker, so a caller racing set_length may see the old count.
     */
    public int get_length() {
        // nil lock
        return length;
    }

    /**
     * Also replaces the nucleus callback, so elements created later get the new one too.
     */
    public void assign_callback(mm_nuclear.mm_nuclear_callback callback) {
        arrays_locker.lock();
        this.callback = callback;
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            arrays[i].assign_callback(this.callback);
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    /**
     * Sums each element's count under its lock; three elements holding 2, 0 and 5 give 7.
     */
    public int poll_size() {
        int sz = 0;
        arrays_locker.lock();
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            sz += arrays[i].poll_size();
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        return sz;
    }

    /**
     * Each element's loop runs until that element stops, so the elements are taken under
     * arrays_locker and polled with no lock held; shutdown and interrupt can still take the locks.
     */
    public void poll_wait() {
        // lock
        arrays_locker.lock();
        mm_nuclear[] v = arrays;
        int n = length;
        arrays_locker.unlock();
        for (int i = 0; i < n; ++i) {
            // Elements run one after another on the calling thread: element i+1 starts polling
            // only after element i's poll_wait returns.
            v[i].poll_wait();
        }
    }

    public void start() {
        // lock
        arrays_locker.lock();
        // a shut down nucleus goes back to idle, otherwise it becomes alive
        state = mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion;
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            arrays[i].start();
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    /**
     * Sets the nucleus to idle, interrupts every element, then signals so a thread blocked in join
     * wakes and rechecks state.
     */
    public void interrupt() {
        // lock
        arrays_locker.lock();
        // idle
        state = mm_thread.ts_closed;
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            arrays[i].interrupt();
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        // signal_cond
        signal_mutex.lock();
        // The signal is sent after arrays_locker is released, so a woken join can go on to take
        // that lock.
        signal_cond.signal();
        signal_mutex.unlock();
    }

    public void shutdown() {
        // lock
        arrays_locker.lock();
        // shutdown
        state = mm_thread.ts_finish;
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            arrays[i].shutdown();
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        // signal_cond
        signal_mutex.lock();
        signal_cond.signal();
        signal_mutex.unlock();
    }

    public void join() {
        // wait on signal_cond while alive; state is read under signal_mutex, which interrupt and
        // shutdown take to signal after they change it
        signal_mutex.lock();
        while (mm_thread.ts_motion == state) {
            signal_cond.await();
        }
        signal_mutex.unlock();
        // lock
        arrays_locker.lock();
        // Each element is joined while arrays_locker is held, so set_length, start and the other
        // locking calls wait until every element has been joined.
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            arrays[i].join();
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    /**
     * Visits the elements in index order, passing handle and u to each one under its own lock.
     */
    public void traver(mm_rbtree_visible.mm_rbtree_visible_callback handle, Object u) {
        // lock
        arrays_locker.lock();
        for (int i = 0; i < length; ++i) {
            // lock
            arrays[i].lock();
            arrays[i].traver(handle,u);
            // unlock
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    public void clear() {
        // lock
        arrays_locker.lock();
        for (int i = 0; i < length; ++i) {
            // Each element is unlinked under its own lock and destroyed after unlocking, the same
            // order set_length uses when shrinking.
            mm_nuclear e = arrays[i];
            // lock
            e.lock();
            arrays[i] = null;
            e.unlock();
            e.destroy();
        }
        arrays = null;
        length = 0;
        arrays_locker.unlock();
    }

    /**
     * Picks the element by hashCode modulo length: a hashCode of 10 with 4 elements gives index 2.
     * length must already be positive, since % 0 throws ArithmeticException.
     */
    public int hash_index(AbstractSelectableChannel fd) {
        return fd.hashCode() % length;
    }

    /**
     * The index depends on length, so the channel count should be set before channels are added;
     * the same channel then reaches the same element in fd_mod, fd_get and fd_rmv.
     */
    public void fd_add(AbstractSelectableChannel fd, Object u) {
        int idx = hash_index(fd);
        arrays[idx].fd_add(fd,u);
    }

    public void fd_rmv(AbstractSelectableChannel fd, Object u) {
        int idx = hash_index(fd);
        arrays[idx].fd_rmv(fd,u);
    }

    // MM_POLL_READ
    // MM_POLL_WRITE
    public void fd_mod(AbstractSelectableChannel fd, Object u, int flag) {
        int idx = hash_index(fd);
        arrays[idx].fd_mod(fd,u,flag);
    }

    public Object fd_get(AbstractSelectableChannel fd) {
        int idx = hash_index(fd);
        return arrays[idx].fd_get(fd);
    }

}
