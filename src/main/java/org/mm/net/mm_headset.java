/*
 * Runs a UDP endpoint whose single socket is served by a resizable set of mm_mic workers, each
 * polling on its own thread. The usual order is init, address and length setup, fopen_socket,
 * bind, start, then interrupt or shutdown, then join and destroy. Each mic shares the headset's
 * socket object and callback, so received data comes back through mm_headset_udp_callback. That
 * callback decrypts the bytes in place and frames packets from the receiving mm_udp's buff_recv.
 * Each packet then goes to the handler registered for its message id, or to the default headset
 * callback.
 */
package org.mm.net;

import java.nio.channels.DatagramChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.TreeMap;

import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_parameters;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;
import org.mm.core.mm_time;

public class mm_headset
{
    public final static String TAG = mm_headset.class.getSimpleName();
    /**
     * Values shared by state and udp_state, and pushed into each mic.
     */
    public static final int headset_state_motion = 1;
    public static final int headset_state_finish = 2;
    public static final int headset_state_broken = 3;
    public static final int headset_state_closed = 0;

    /**
     * Set by assign_nonblock_timeout; init and destroy put it back to this default.
     */
    public static final int MM_HEADSET_NONBLOCK_TIMEOUT = 20;
    public int nonblock_timeout = MM_HEADSET_NONBLOCK_TIMEOUT;

    // 最大尝试次数
    public static final int MM_HEADSET_TRYTIME = -1;
    /**
     * The bind loop's upper bound on attempts. It tries while the count is below trytimes, so any
     * value of 1 or less, the default included, gives one attempt.
     */
    public int trytimes = MM_HEADSET_TRYTIME;

    // 尝试休眠时间[毫秒]
    public static final int MM_HEADSET_TRY_MSLEEP_TIME = 1000;

    /**
     * Worker lifecycle: start sets motion, interrupt sets closed, shutdown sets finish. join waits
     * on it, and bind stops retrying once it is finish.
     */
    public int state = headset_state_closed;
    /**
     * Result of binding, set by bind, apply_finish and apply_broken, and copied into every mic
     * through update_udp_state.
     */
    public int udp_state = headset_state_closed;
    public Object u = null;
    /**
     * One stateless instance serves every headset, because it finds its headset through the
     * mm_udp's callback.obj.
     */
    static final mm_headset_udp_handle_packet_callback __headset_udp_handle_packet_callback_impl = new mm_headset_udp_handle_packet_callback();
    public mm_udp udp = new mm_udp();
    public mm_udp.mm_udp_callback udp_callback = new mm_udp.mm_udp_callback();
    public mm_headset_callback callback = new mm_headset_callback();
    public mm_crypto.mm_crypto_callback crypto_callback = new mm_crypto.mm_crypto_callback();
    /**
     * Maps a packet's message id (phead.mid) to its handler; it is read and written only under
     * rbtree_locker.
     */
    public TreeMap<Integer, mm_headset_handle_callback> rbtree = new TreeMap<Integer, mm_headset_handle_callback>();
    public mm_thread.mutex signal_mutex = new mm_thread.mutex();
    public mm_thread.cond signal_cond = new mm_thread.cond(signal_mutex);
    /**
     * Guards arrays and length. Methods that walk the mics take this lock first and each mic's own
     * lock second.
     */
    public mm_spinlock arrays_locker = new mm_spinlock();
    public mm_spinlock rbtree_locker = new mm_spinlock();
    public mm_spinlock locker = new mm_spinlock();
    /**
     * Number of live mics, always equal to arrays.length, or 0 when arrays is null.
     */
    public int length = 0;
    public mm_mic[] arrays = null;

    public void init()
    {
        udp.init();
        udp_callback.init();
        callback.init();
        crypto_callback.init();
        rbtree.clear();
        signal_mutex.init();
        signal_cond.init();
        arrays_locker.init();
        rbtree_locker.init();
        locker.init();
        length = 0;
        arrays = null;
        nonblock_timeout = MM_HEADSET_NONBLOCK_TIMEOUT;
        trytimes = MM_HEADSET_TRYTIME;
        state = headset_state_closed;
        udp_state = headset_state_closed;
        u = null;
        // Replaces the callback initialised above with one bound to this headset. The clone's obj
        // is then set to this because handle and broken cast _udp.callback.obj back to mm_headset.
        udp_callback = new mm_headset_udp_callback(this);
        {
            mm_udp.mm_udp_callback _udp_callback = (mm_udp.mm_udp_callback)udp_callback.clone();
            _udp_callback.obj = this;
            udp.assign_callback(_udp_callback);
        }
    }

    public void destroy()
    {
        // Handlers are dropped and mics destroyed before the shared udp they reference is
        // destroyed.
        clear_callback_rbtree();
        clear();
        udp.destroy();
        udp_callback.destroy();
        callback.destroy();
        crypto_callback.destroy();
        rbtree.clear();
        signal_mutex.destroy();
        signal_cond.destroy();
        arrays_locker.destroy();
        rbtree_locker.destroy();
        locker.destroy();
        length = 0;
        arrays = null;
        nonblock_timeout = MM_HEADSET_NONBLOCK_TIMEOUT;
        trytimes = MM_HEADSET_TRYTIME;
        state = headset_state_closed;
        udp_state = headset_state_closed;
        u = null;
    }

    /**
     * Headset-level lock for callers; none of the methods here take it.
     */
    public void lock()
    {
        locker.lock();
    }

    public void unlock()
    {
        locker.unlock();
    }

    /**
     * Sets the headset's native address, then copies the resulting storage into each live mic, so
     * resolving happens once.
     */
    public void assign_native(final String node, int port)
    {
        arrays_locker.lock();
        udp.assign_native(node, port);
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].udp.assign_native_storage(udp.socket.ss_native);
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    public void assign_remote(final String node, int port)
    {
        arrays_locker.lock();
        udp.assign_remote(node, port);
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].udp.assign_remote_storage(udp.socket.ss_remote);
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    public void assign_thread_number(int n)
    {
        set_length(n);
    }

    /**
     * Shrinking destroys the trailing mics and keeps the first n; growing keeps the existing mics
     * and creates the rest. For example, going from 2 to 4 keeps mics 0 and 1 and creates 2 and 3,
     * while going from 4 to 1 destroys 1 to 3. Calling it with n equal to length does nothing.
     */
    public void set_length(int n)
    {
        arrays_locker.lock();
        if (n < length)
        {
            for (int i = n;i < length;++i)
            {
                mm_mic e = arrays[i];
                // Each mic's lock is held while it leaves the array, so a thread holding that lock
                // sees the removal complete before the mic is destroyed.
                e.lock();
                arrays[i] = null;
                e.unlock();
                e.destroy();
            }
            // For n of 0 this leaves an empty array rather than null.
            mm_mic[] v = new mm_mic[n];
            System.arraycopy(arrays, 0, v, 0, n);
            arrays = v;
            length = n;
        }
        else if (n > length)
        {
            mm_mic[] v = new mm_mic[n];
            if (length > 0)
            {
                System.arraycopy(arrays, 0, v, 0, length);
            }
            arrays = v;
            for (int i = length;i < n;++i)
            {
                arrays[i] = new mm_mic();
                arrays[i].init();
                // The new mic takes the shared socket and callback and copies the headset's worker
                // state. Its udp_state stays closed from init until the next apply_finish or
                // apply_broken.
                arrays[i].assign_udp_shared(udp);
                arrays[i].state = state;
            }
            length = n;
        }
        arrays_locker.unlock();
    }

    public int get_length()
    {
        return length;
    }

    /**
     * Parses p into node, port and thread count, then binds the native address and sizes the mic
     * array from them.
     */
    public void assign_parameters(final String p)
    {
        mm_parameters.mm_server_info server_info = new mm_parameters.mm_server_info();
        mm_parameters.server(p, server_info);
        assign_native(server_info.node, server_info.port);
        set_length(server_info.length);
    }

    public void assign_context(Object _u)
    {
        u = _u;
    }

    public void assign_nonblock_timeout(int timeout)
    {
        nonblock_timeout = timeout;
    }

    public void assign_trytimes(int n)
    {
        trytimes = n;
    }

    /**
     * A second call with the same id replaces the earlier handler.
     */
    public void assign_callback(int id, mm_headset_handle_callback _callback)
    {
        rbtree_locker.lock();
        rbtree.put(id, _callback);
        rbtree_locker.unlock();
    }

    /**
     * The stored callback keeps the caller's obj. The socket gets a clone whose obj is this
     * headset, which the packet path relies on.
     */
    public void assign_udp_callback(mm_udp.mm_udp_callback _udp_callback)
    {
        udp_callback = _udp_callback;
        mm_udp.mm_udp_callback _callback = (mm_udp.mm_udp_callback)_udp_callback.clone();
        _callback.obj = this;
        udp.assign_callback(_callback);
    }

    public void assign_crypto_callback(mm_crypto.mm_crypto_callback _callback)
    {
        crypto_callback = _callback;
    }

    public void assign_headset_callback(mm_headset_callback v)
    {
        callback = v;
    }

    public void set_addr_context(Object _u)
    {
        udp.set_context(_u);
    }

    public Object get_addr_context()
    {
        return udp.get_context();
    }

    public void clear_callback_rbtree()
    {
        rbtree_locker.lock();
        rbtree.clear();
        rbtree_locker.unlock();
    }

    /**
     * Encrypts in place: source and destination are the same buffer, offset and length.
     */
    public void crypto_encrypt(mm_udp p, byte[] dst, int pos, int len)
    {
        crypto_callback.encrypt(this, p, dst, pos, dst, pos, len);
    }

    public void crypto_decrypt(mm_udp p, byte[] dst, int pos, int len)
    {
        crypto_callback.decrypt(this, p, dst, pos, dst, pos, len);
    }

    /**
     * Reuse-address is requested only when a native port is set; port 0 leaves the choice to the
     * OS. Each live mic then gets the new channel.
     */
    public void fopen_socket()
    {
        udp.fopen_socket();
        mm_socket socket = udp.socket;
        if (0 != socket.ss_native.port)
        {
            if (0 == mm_os_socket.set_reuse_address(((DatagramChannel)socket.socket).socket(), true))
            {
                mm_logger.logI(TAG + " reuseaddr " + socket.to_string() + " success.");
            }
            else
            {
                mm_logger.logI(TAG + " reuseaddr " + socket.to_string() + " failure.");
            }
        }
        arrays_locker.lock();
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].udp.socket.socket = udp.socket.socket;
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    public void bind()
    {
        int i;
        int rt;
        int _try_times;
        mm_socket socket = udp.socket;
        if (mm_os_socket.MM_INVALID_SOCKET != socket.socket)
        {
            _try_times = 0;
            udp_state = headset_state_motion;
            arrays_locker.lock();
            for (i = 0;i < length;++i)
            {
                arrays[i].lock();
                arrays[i].update_udp_state(udp_state);
                arrays[i].unlock();
            }
            arrays_locker.unlock();
            // Binding runs in blocking mode and the socket goes back to non-blocking afterwards.
            // This holds whether the bind succeeds or fails.
            socket.set_block(mm_os_socket.MM_BLOCKING);
            do
            {                
                ++_try_times;
                rt = socket.bind();
                // Shutdown ends the retries, but rt stays nonzero, so it still ends in
                // apply_broken and close.
                if (0 == rt || headset_state_finish == state)
                {
                    break;
                }
                mm_logger.logE(TAG + " " + "bind " + socket.to_string() + " failure.try times:" + _try_times);
                // The sleep also follows the last failed attempt. With trytimes 3 and three
                // failures, that means three binds and three 1000 ms sleeps before giving up.
                mm_time.mm_msleep(MM_HEADSET_TRY_MSLEEP_TIME);
            } while (0 != rt && _try_times < trytimes);
            socket.set_block(mm_os_socket.MM_NONBLOCK);
            if (0 != rt)
            {
                mm_logger.logE(TAG + " " + "bind " + socket.to_string() + " failure.try times:" + _try_times);
                apply_broken();
                socket.close_socket();
                return;
            }
            // With port 0 the OS picked the port, so the bound address is read back and copied to
            // every mic. Without this the mics would keep port 0.
            if (0 == socket.ss_native.port)
            {
                udp.socket.obtain_bind_socket_sockaddr(udp.socket.ss_native);
                for (i = 0;i < length;++i)
                {
                    arrays[i].lock();
                    arrays[i].udp.socket.ss_native.copy(udp.socket.ss_native);
                    arrays[i].unlock();
                }
            }
            apply_finish();
            mm_logger.logI(TAG + " " + "bind " + socket.to_string() + " success.try times:" + _try_times);
        }
        else
        {
            mm_logger.logE(TAG + " " + "bind target fd is invalid.");
        }
    }

    public void close_socket()
    {
        udp.close_socket();
    }

    /**
     * Same per-mic removal as shrinking in set_length, but it ends with arrays null.
     */
    public void clear()
    {
        arrays_locker.lock();
        for (int i = 0;i < length;++i)
        {
            mm_mic e = arrays[i];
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
     * Both buffers on the headset udp and on each mic are reset, so no partial packet survives
     * into a later bind. The broken callback runs after arrays_locker is released.
     */
    public void apply_broken()
    {
        arrays_locker.lock();
        udp_state = headset_state_closed;
        udp.streambuf_reset();
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].streambuf_reset();
            arrays[i].update_udp_state(udp_state);
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        callback.broken(udp);
    }

    public void apply_finish()
    {
        arrays_locker.lock();
        udp_state = headset_state_finish;
        udp.streambuf_reset();
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].streambuf_reset();
            arrays[i].update_udp_state(udp_state);
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        callback.finish(udp);
    }

    /**
     * If shutdown already set finish before start, state becomes closed instead of motion. The
     * poll threads are still started, but poll_wait returns at once.
     */
    public void start()
    {
        arrays_locker.lock();
        state = headset_state_finish == state ? headset_state_closed : headset_state_motion;
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].start();
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    /**
     * The signal is sent under signal_mutex after state changes, so a join blocked on motion wakes
     * and sees closed.
     */
    public void interrupt()
    {
        arrays_locker.lock();
        state = headset_state_closed;
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].interrupt();
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        signal_mutex.lock();
        signal_cond.signal();
        signal_mutex.unlock();
    }

    /**
     * Same as interrupt except the state becomes finish. That also stops a bind retry loop and
     * makes a later start leave state closed.
     */
    public void shutdown()
    {
        arrays_locker.lock();
        state = headset_state_finish;
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].shutdown();
            arrays[i].unlock();
        }
        arrays_locker.unlock();
        signal_mutex.lock();
        signal_cond.signal();
        signal_mutex.unlock();
    }

    /**
     * The wait happens only while the state is motion, read under signal_mutex, which interrupt
     * and shutdown take to signal after they change it. After interrupt or shutdown, join goes
     * straight on to join each mic's poll thread.
     */
    public void join()
    {
        signal_mutex.lock();
        while (headset_state_motion == state)
        {
            signal_cond.await();
        }
        signal_mutex.unlock();
        arrays_locker.lock();
        for (int i = 0;i < length;++i)
        {
            arrays[i].lock();
            arrays[i].join();
            arrays[i].unlock();
        }
        arrays_locker.unlock();
    }

    /**
     * Thread body that runs a mic's receive loop until its state leaves motion.
     */
    public static class __static_mic_udp_poll_thread implements Runnable
    {
        public mm_mic p = null;
        __static_mic_udp_poll_thread(mm_mic _p)
        {
            p = _p;
        }
        @Override
        public void run()
        {
            p.poll_wait();
        }
    }

    final static class mm_headset_udp_callback extends mm_udp.mm_udp_callback
    {
        mm_headset_udp_callback(mm_headset _p)
        {
            obj = _p;
        }

        /**
         * obj is the mm_udp that received the data. Decryption happens before packet framing, so
         * handlers only ever see plaintext.
         */
        @Override
        public int handle(Object obj, byte[] src, int pos, int len, mm_sockaddr remote)
        {
            mm_udp _udp = (mm_udp)obj;
            mm_headset p = (mm_headset)(_udp.callback.obj);
            p.crypto_decrypt(_udp, src, pos, len);
            // The static packet callback gets the mm_udp as its context and recovers the headset
            // from it again.
            return mm_streambuf_packet.handle_udp(_udp.buff_recv, __headset_udp_handle_packet_callback_impl, _udp, remote);
        }

        @Override
        public int broken(Object obj)
        {
            // Reports the socket failure through apply_broken and returns 0.
            mm_udp _udp = (mm_udp)obj;
            mm_headset p = (mm_headset)_udp.callback.obj;
            p.apply_broken();
            return 0;
        }
    }

    final static class mm_headset_udp_handle_packet_callback implements mm_packet.udp_callBack
    {
        @Override
        public void handle_udp(Object obj, mm_packet pack, mm_sockaddr remote)
        {
            mm_udp _udp = (mm_udp)obj;
            mm_headset p = (mm_headset)(_udp.callback.obj);
            // The lookup is done under the lock, but the handler runs after the lock is released.
            // A slow handler therefore never blocks handler registration.
            p.rbtree_locker.lock();
            mm_headset_handle_callback callback = p.rbtree.get(pack.phead.mid);
            p.rbtree_locker.unlock();
            if (null != callback)
            {
                // Handlers get the headset's context object u, set by assign_context, rather than
                // the headset itself.
                callback.handle(_udp, p.u, pack, remote);
            }
            else
            {
                p.callback.handle(_udp, p.u, pack, remote);
            }
        }
    }

    public interface mm_headset_handle_callback
    {
        public void handle(Object obj, Object u, mm_packet pack, mm_sockaddr remote);
    }

    /**
     * Default hooks that do nothing. Replace it via assign_headset_callback to receive unmatched
     * packets and finish or broken events.
     */
    public static class mm_headset_callback
    {
        Object obj = null;
        public void handle(Object obj, Object u, mm_packet pack, mm_sockaddr remote)
        {
        }

        public void broken(Object obj)
        {
        }

        public void nready(Object obj)
        {
        }

        public void finish(Object obj)
        {
        }

        public void init()
        {
            obj = null;
        }

        public void destroy()
        {
            obj = null;
        }
    }

    /**
     * One receive worker: its own mm_udp with its own stream buffers, sharing the headset's socket
     * object and callback, plus the thread that polls it.
     */
    public static class mm_mic
    {
        public int state;
        int udp_state;
        public mm_udp udp = new mm_udp();
        public mm_thread poll_thread = new mm_thread();
        public mm_spinlock locker = new mm_spinlock();

        public void init()
        {
            udp.init();
            poll_thread.init();
            locker.init();
            udp_state = headset_state_closed;
            state = headset_state_closed;
        }

        public void destroy()
        {
            udp.destroy();
            poll_thread.destroy();
            locker.destroy();
            udp_state = headset_state_closed;
            state = headset_state_closed;
        }

        public void lock()
        {
            locker.lock();
        }

        public void unlock()
        {
            locker.unlock();
        }

        /**
         * The final assignments make udp.socket the headset's own socket object and share its
         * callback. That shared callback lets the packet path find the headset from this mic's
         * udp.
         */
        public void assign_udp_shared(mm_udp _udp)
        {
            udp.socket.ss_native.copy(_udp.socket.ss_native);
            udp.socket.ss_remote.copy(_udp.socket.ss_remote);
            udp.socket.socket = _udp.socket.socket;
            udp.socket.u = _udp.socket.u;
            udp.socket = _udp.socket;
            udp.callback = _udp.callback;
            udp.unique_id = _udp.unique_id;
        }

        public void update_udp_state(int _udp_state)
        {
            udp_state = _udp_state;
        }

        public void clear()
        {
            // Because udp.socket is the headset's socket object after assign_udp_shared, this also
            // changes the headset's channel field.
            udp.socket.socket = (AbstractSelectableChannel)mm_os_socket.MM_INVALID_SOCKET;
        }

        public void start()
        {
            // The same finish-to-closed rule as mm_headset.start, applied to this mic's copy of
            // the state.
            state = headset_state_finish == state ? headset_state_closed : headset_state_motion;
            poll_thread.start(new __static_mic_udp_poll_thread(this));
        }

        public void interrupt()
        {
            state = headset_state_closed;
        }

        public void shutdown()
        {
            state = headset_state_finish;
        }

        public void join()
        {
            poll_thread.join();
        }

        /**
         * Each pass handles one receive. The loop ends when state leaves motion or udp_state
         * becomes broken, and it checks both only between receives.
         */
        public void poll_wait()
        {
            while (headset_state_motion == state && headset_state_broken != udp_state)
            {
                udp.handle_recv();
            }
        }

        /**
         * Resets both the receive and send buffers, discarding any partly framed data.
         */
        public void streambuf_reset()
        {
            udp.buff_recv.reset();
            udp.buff_send.reset();
        }
    }
}
