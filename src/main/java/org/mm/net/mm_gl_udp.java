/*
 * Connects a UDP socket layer (mm_net_udp) to a message queue (mm_mq_udp) and keeps the link alive
 * with two signal tasks. Received bytes are decrypted and split into packets. Each packet goes to
 * a handler registered for its mid, or to the default callback, and can also be queued for
 * whichever thread calls thread_handle. Socket events (broken, nready, finish) are turned into
 * header-only packets on the same path and wake the state task. The state task syncs the socket
 * addresses with the native/remote targets, and the flush task sends any bytes waiting in the send
 * buffer.
 */
package org.mm.net;

import org.mm.core.mm_signal_task;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

public class mm_gl_udp {

    /**
     * Values for state_check_flag; only gl_udp_check_activate lets the state task change the
     * socket.
     */
    public static final int	            gl_udp_check_inactive           = 0;	/* 未激活 */
    public static final int	            gl_udp_check_activate           = 1;	/* 高效检查 */

    /**
     * Values for push_to_queue_flag; with gl_udp_ptq_activate each handled packet is also pushed
     * to queue_udp.
     */
    public static final int	            gl_udp_ptq_inactive             = 0;	/* 数据包不推入IO线程 */
    public static final int	            gl_udp_ptq_activate             = 1;	/* 数据包推入IO线程 */

    /**
     * Target addresses the state task compares against the live socket and copies into it when
     * they differ; set through assign_native_target and assign_remote_target.
     */
    public       mm_sockaddr            ss_native                       = new mm_sockaddr();           /* 本地网络 */
    public       mm_sockaddr            ss_remote                       = new mm_sockaddr();           /* 远端网络 */
    public       mm_net_udp             net_udp                         = new mm_net_udp();            /* 网络层 */
    public       mm_mq_udp              queue_udp                       = new mm_mq_udp();             /* 队列层 */
    public       mm_gl_udp_callback	    callback                        = new mm_gl_udp_callback();    /* 回调结构 */
    public       mm_signal_task         flush_task                      = new mm_signal_task();        /* 定时刷新 */
    public       mm_signal_task         state_task                      = new mm_signal_task();        /* 定时状态 */
    public       mm_spinlock            locker                          = new mm_spinlock();           /* 用户锁 */
    public       int                    state_check_flag                = gl_udp_check_inactive;       /* 状态检查 */
    /**
     * Defaults to pushing into the queue, and init does not reset it, so packets are queued unless
     * assign_push_to_queue_flag turns this off.
     */
    public       int                    push_to_queue_flag              = gl_udp_ptq_activate;         /* 推入IO线程 */
    public       int	                state                           = mm_thread.ts_closed;                           /* 运行状态 */
    /**
     * Context passed as u to the synthetic event packets; received packets carry net_udp.u
     * instead.
     */
    public       Object		            u                               = null;                        /* 用户私有数据 */

    /**
     * With these values the flush task gets 0 ms after success and 1000 ms after failure, and the
     * state task 5000 ms and 1000 ms, so a broken link is rechecked five times as often as a
     * healthy one.
     */
    public static final int             MM_GL_UDP_SEND_INTERVAL_HANDLE_TIME       = 0;     /* 正常刷新最快允许间隔时间, 毫秒 */
    public static final int             MM_GL_UDP_SEND_INTERVAL_BROKEN_TIME       = 1000;  /* 断开重连处理最快允许间隔时间, 毫秒 */
    public static final int             MM_GL_UDP_HANDLE_MSEC_CHECK               = 5000;  /* 正常状态检查时间间隔 */
    public static final int             MM_GL_UDP_BROKEN_MSEC_CHECK               = 1000;  /* 断开处理状态检查时间间隔 */

    /**
     * Must run before any other call. It sets up the back-reference chain every callback here
     * walks (udp.callback.obj is net_udp, and net_udp.callback.obj is this).
     */
    public void init () {
        this.ss_native.init();
        this.ss_remote.init();
        this.net_udp.init();
        this.queue_udp.init();
        this.callback.init();
        this.flush_task.init();
        this.state_task.init();
        this.locker.init();

        this.state_check_flag = gl_udp_check_inactive;
        this.state = mm_thread.ts_closed;
        // The udp callback holds net_udp, not this. A callback installed later with
        // assign_udp_callback must keep obj pointing at net_udp, because the net-layer handlers
        // cast udp.callback.obj to mm_net_udp.
        this.net_udp.udp.assign_callback(new mm_gl_udp_udp_callback(this.net_udp));
        this.net_udp.assign_net_udp_callback(new __gl_udp_net_udp_callback(this));
        this.flush_task.assign_callback(new __gl_udp_flush_signal_task(this));
        this.state_task.assign_callback(new __gl_udp_state_signal_task(this));
        this.flush_task.assign_success_nearby(MM_GL_UDP_SEND_INTERVAL_HANDLE_TIME);
        this.flush_task.assign_failure_nearby(MM_GL_UDP_SEND_INTERVAL_BROKEN_TIME);
        this.state_task.assign_success_nearby(MM_GL_UDP_HANDLE_MSEC_CHECK);
        this.state_task.assign_failure_nearby(MM_GL_UDP_BROKEN_MSEC_CHECK);
    }

    public void destroy () {
        // Both mid maps are emptied before the layers that own them are torn down.
        this.clear_callback_rbtree();
        this.ss_native.destroy();
        this.ss_remote.destroy();
        this.net_udp.destroy();
        this.queue_udp.destroy();
        this.callback.destroy();
        this.flush_task.destroy();
        this.state_task.destroy();
        this.locker.destroy();

        this.state_check_flag = gl_udp_check_inactive;
        this.state = mm_thread.ts_closed;
    }

    /*
     * callback
     */
    public static class mm_gl_udp_callback {

        /**
         * Default does nothing, so a packet whose mid has no registered handler is dropped at this
         * level, though it may still be queued.
         */
        public void handle (Object obj, Object u, mm_packet pack, mm_sockaddr remote) { }

        public void init () { this.obj = null; }

        public void destroy () { this.obj = null; }

        public  Object obj = null;

    }

    /*
     *
     * udp callback
     *
     */
    static final class mm_gl_udp_udp_handle_packet_callback implements mm_packet.udp_callBack {
        /**
         * Called once for each packet parsed out of the receive buffer. It forwards the packet to
         * the net-layer callback, which is the __gl_udp_net_udp_callback set in init unless
         * replaced.
         */
        @Override
        public void handle_udp (Object obj, mm_packet pack, mm_sockaddr remote) {
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;

            gl_udp.net_udp.callback.handle(udp, net_udp.u, pack, remote);
        }
    }
    /**
     * One shared instance is enough because the callback keeps no state and finds its objects
     * through the udp argument.
     */
    static final mm_gl_udp_udp_handle_packet_callback            __gl_udp_udp_handle_packet_callback_impl = new mm_gl_udp_udp_handle_packet_callback();
    static final class mm_gl_udp_udp_callback extends mm_udp.mm_udp_callback {

        mm_gl_udp_udp_callback (Object obj) {
            this.obj = obj;
        }

        @Override
        public int handle (Object obj, byte[] buffer, int offset, int length, mm_sockaddr remote) {
            /* mm_udp */
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;

            // The received range goes through the net layer's decrypt before handle_udp parses
            // udp.buff_recv into packets. The parser's return value becomes this callback's
            // result.
            gl_udp.net_udp.crypto_decrypt(udp, buffer, offset, length);
            return mm_streambuf_packet.handle_udp(udp.buff_recv, __gl_udp_udp_handle_packet_callback_impl, udp, remote);
        }

        @Override
        public int broken (Object obj) {
            /* mm_udp */
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;

            // A socket failure is handed to net_udp.apply_broken, which leads to the broken event
            // below.
            gl_udp.net_udp.apply_broken();
            return 0;
        }
    }

    /*
     *
     * socket callback
     *
     */
    static final class __gl_udp_net_udp_callback extends mm_net_udp.mm_net_udp_callback {
        /**
         * obj is this gl_udp, which is how the handlers and the tasks get back from net_udp to
         * this object.
         */
        __gl_udp_net_udp_callback (mm_gl_udp gl_udp) {
            this.obj = gl_udp;
        }

        @Override
        public void handle (Object obj, Object u, mm_packet pack, mm_sockaddr remote) {
            /* mm_udp */
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;
            mm_net_udp.mm_net_udp_handle_callback callback = null;

            // The rbtree lock is held only for the lookup, so the handler runs without it.
            net_udp.rbtree_locker.lock();
            callback = net_udp.rbtree.get(pack.phead.mid);
            net_udp.rbtree_locker.unlock();

            // A handler registered for pack.phead.mid takes precedence; otherwise the default
            // gl_udp.callback gets the packet.
            if (null != callback) {
                callback.handle(obj, u, pack, remote);
            } else {
                gl_udp.callback.handle(obj, u, pack, remote);
            }

            // Queuing happens whether or not a handler ran, so the same packet can be handled here
            // and again on the queue thread; net_udp's lock is held around the push.
            if (mm_gl_udp.gl_udp_ptq_activate == gl_udp.push_to_queue_flag) {
                net_udp.lock();
                gl_udp.push(obj, pack, remote);
                net_udp.unlock();
            }
        }

        @Override
        public void broken (Object obj) {
            // Builds a packet with only a header and an empty body (bbuff.length 0) and a fixed
            // mid for the broken event, then dispatches it like a received packet with an empty
            // remote address.
            mm_sockaddr remote = new mm_sockaddr();
            mm_packet pack = new mm_packet();
            mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;

            remote.init();
            pack.init();

            pack.head_base_zero();
            pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
            pack.bbuff.length = 0;
            pack.shadow_alloc();
            pack.phead.mid = 251658256;
            pack.head_encode(pack.hbuff, phead);

            // Goes through handle above, so the mid map, the default callback and the queue all
            // see the event.
            this.handle(obj, gl_udp.u, pack, remote);

            // The shadow buffer and packet live only for this call and are released once dispatch
            // returns.
            pack.shadow_free();
            pack.destroy();
            remote.destroy();

            // Wakes the state task right away instead of waiting for its next interval.
            gl_udp.state_signal();
        }

        @Override
        public void nready (Object obj) {
            mm_sockaddr remote = new mm_sockaddr();
            mm_packet pack = new mm_packet();
            mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;

            remote.init();
            pack.init();

            pack.head_base_zero();
            pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
            pack.bbuff.length = 0;
            pack.shadow_alloc();
            // Same synthetic dispatch as broken, with a different fixed mid for the nready event.
            pack.phead.mid = 251658257;
            pack.head_encode(pack.hbuff, phead);

            this.handle(obj, gl_udp.u, pack, remote);

            pack.shadow_free();
            pack.destroy();
            remote.destroy();

            gl_udp.state_signal();
        }

        @Override
        public void finish (Object obj) {
            mm_sockaddr remote = new mm_sockaddr();
            mm_packet pack = new mm_packet();
            mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
            mm_udp udp = (mm_udp) obj;
            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;
            mm_gl_udp gl_udp = (mm_gl_udp) net_udp.callback.obj;

            remote.init();
            pack.init();

            pack.head_base_zero();
            pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
            pack.bbuff.length = 0;
            pack.shadow_alloc();
            // Same synthetic dispatch again, with the mid used for the finish event.
            pack.phead.mid = 251658258;
            pack.head_encode(pack.hbuff, phead);

            this.handle(obj, gl_udp.u, pack, remote);

            pack.shadow_free();
            pack.destroy();
            remote.destroy();

            gl_udp.state_signal();
        }
    }

    /*
     * set assign
     */
    public void assign_native (String address8, int port) { this.net_udp.assign_native(address8, port); }
    /**
     * assign_native and assign_remote set the net layer's addresses directly. The *_target
     * variants only set the targets, which take effect when the state task runs with the check
     * flag active.
     */
    public void assign_remote (String address8, int port) { this.net_udp.assign_remote(address8, port); }
    public void assign_native_target (String address8, int port) { this.ss_native.assign(address8, port); }
    public void assign_remote_target (String address8, int port) { this.ss_remote.assign(address8, port); }
    /**
     * "q" callbacks run on the queue thread through thread_handle, and "n" callbacks run on the
     * receiving side in __gl_udp_net_udp_callback.handle.
     */
    public void assign_q_default_callback (mm_mq_udp.mm_mq_udp_callback callback) { this.queue_udp.assign_queue_udp_callback(callback); }
    /**
     * Replaces the object outright, so the new callback's own obj is what its handle sees.
     */
    public void assign_n_default_callback (mm_gl_udp_callback callback) { this.callback = callback; }
    public void assign_q_callback (int mid, mm_net_udp.mm_net_udp_handle_callback handle_callback) {
        this.queue_udp.assign_callback(mid, handle_callback);
    }
    public void assign_n_callback (int mid, mm_net_udp.mm_net_udp_handle_callback handle_callback) {
        this.net_udp.assign_callback(mid, handle_callback);
    }
    public void assign_udp_callback (mm_udp.mm_udp_callback callback) { this.net_udp.assign_udp_callback(callback); }
    public void assign_event_udp_alloc (mm_net_udp.mm_net_udp_event_udp_alloc event_udp) { this.net_udp.assign_event_udp_alloc(event_udp); }
    public void assign_crypto_callback (mm_crypto.mm_crypto_callback crypto) { this.net_udp.assign_crypto_callback(crypto); }
    /**
     * Stores u here and gives it to both layers, so queued and direct handlers share one context.
     */
    public void assign_context (Object u) { this.queue_udp.assign_context(this.u = u); this.net_udp.assign_context(u); }
    public void set_addr_context (Object u) { this.net_udp.set_addr_context(u); }
    public Object get_addr_context () { return this.net_udp.get_addr_context(); }
    /**
     * Empties the mid maps of both the net layer and the queue layer.
     */
    public void clear_callback_rbtree () {
        this.net_udp.clear_callback_rbtree();
        this.queue_udp.clear_callback_rbtree();
    }
    public void crypto_encrypt (mm_udp udp, byte[] buffer, int off, int len) { this.net_udp.crypto_encrypt(udp, buffer, off, len); }
    public void crypto_decrypt (mm_udp udp, byte[] buffer, int off, int len) { this.net_udp.crypto_decrypt(udp, buffer, off, len); }

    /*
     * signal assign
     */
    public void assign_flush_handle_nearby (int msecs) { this.flush_task.assign_success_nearby(msecs); }
    public void assign_flush_broken_nearby (int msecs) { this.flush_task.assign_failure_nearby(msecs); }
    public void assign_state_handle_nearby (int msecs) { this.state_task.assign_success_nearby(msecs); }
    public void assign_state_broken_nearby (int msecs) { this.state_task.assign_failure_nearby(msecs); }

    /*
     * flush state check
     */
    public void assign_state_check_flag (int state) { this.state_check_flag = state; }

    /*
     * push to eio queue
     */
    public void assign_push_to_queue_flag (int state) { this.push_to_queue_flag = state; }
    public void assign_max_poper_number (int number) { this.queue_udp.assign_max_poper_number(number); }

    /*
     * lock
     */
    public void lock () { this.locker.lock(); }
    /**
     * This lock is also taken by the state task around detach, apply_broken and check, so holding
     * it keeps the task from changing the socket.
     */
    public void unlock () { this.locker.unlock(); }

    /*
     * socket and buffer lock
     */
    public void flush_lock () { this.net_udp.udp.lock(); }
    /**
     * The udp lock also guards buff_send, which the flush task reads and flushes under the same
     * lock.
     */
    public void flush_unlock () { this.net_udp.udp.unlock(); }

    /*
     * operate
     */
    public void fopen_socket () { this.net_udp.fopen_socket(); }
    public void bind () { this.net_udp.bind(); }
    public void close_socket () { this.net_udp.close_socket(); }
    public void check () { this.net_udp.check(); }
    /**
     * Both tasks treat 0 as the state in which the socket can be used.
     */
    public int finally_state () { return this.net_udp.finally_state(); }

    public void attach_socket () { this.net_udp.attach_socket(); }
    public void detach_socket () { this.net_udp.detach_socket(); }
    /**
     * Runs the queue's handling on the caller's thread, and join does not wait on it.
     */
    public void thread_handle () { this.queue_udp.thread_handle(); }
    public void push (Object obj, mm_packet pack, mm_sockaddr remote) { this.queue_udp.push(obj, pack, remote); }
    public int buffer_send (byte[] buffer, int off, int len, mm_sockaddr remote) {
        return this.net_udp.buffer_send(buffer, off, len, remote);
    }
    public int flush_send (mm_sockaddr remote) { return this.net_udp.flush_send(remote); }

    /*
     * flush signal
     */
    public void flush_signal () { this.flush_task.signal(); }
    public void state_signal () { this.state_task.signal(); }

    /*
     * start
     */
    public void start () {
        // After a shutdown, start sets the state to ts_closed instead of ts_motion, yet still
        // starts all three parts, in the order net, flush, state.
        this.state = mm_thread.ts_finish == this.state ? mm_thread.ts_closed : mm_thread.ts_motion;

        this.net_udp.start();
        this.flush_task.start();
        this.state_task.start();
    }

    /*
     * interrupt
     */
    public void interrupt () {
        // Marks the object closed, then stops the network layer and the tasks.
        this.state = mm_thread.ts_closed;

        this.net_udp.interrupt();
        // Signals both queue conditions so that threads waiting on them are woken.
        this.queue_udp.cond_not_null();
        this.queue_udp.cond_not_full();
        this.flush_task.interrupt();
        this.state_task.interrupt();
    }

    /*
     * shutdown
     */
    public void shutdown () {
        // Same steps as interrupt, but the ts_finish state also makes a later start leave the
        // state closed.
        this.state = mm_thread.ts_finish;

        this.net_udp.shutdown();
        this.queue_udp.cond_not_null();
        this.queue_udp.cond_not_full();
        this.flush_task.shutdown();
        this.state_task.shutdown();
    }

    /*
     * join
     */
    public void join () {
        // Waits for the network layer and both tasks, in the order they were started.
        this.net_udp.join();
        this.flush_task.join();
        this.state_task.join();
    }

    /*
     *
     * timer send task
     *
     */
    static final class __gl_udp_flush_signal_task extends mm_signal_task.mm_signal_task_callback {
        __gl_udp_flush_signal_task (mm_gl_udp obj) {
            this.obj = obj;
        }
        /**
         * Reads the size of the send buffer under the udp lock. It returns 0 when the buffer is
         * empty and -1 while bytes are waiting.
         */
        @Override
        public int factor (Object obj) {
            /* check invaild data, list empty */
            mm_signal_task signal_task  = (mm_signal_task) obj;
            mm_gl_udp gl_udp            = (mm_gl_udp) signal_task.callback.obj;
            mm_udp udp                  = gl_udp.net_udp.udp;
            int buff_len                = 0;

            udp.lock();
            buff_len = udp.buff_send.size();
            udp.unlock();

            return 0 == buff_len ? 0 : -1;
        }
        /**
         * With a usable socket it flushes the send buffer to the socket's remote address under the
         * udp lock and returns -1 only if the flush result is negative.
         */
        @Override
        public int handle (Object obj) {
            /* check invaild data, do send data */
            mm_signal_task signal_task  = (mm_signal_task) obj;
            mm_gl_udp gl_udp            = (mm_gl_udp) signal_task.callback.obj;
            mm_udp udp                  = gl_udp.net_udp.udp;
            int real_len                = 0;

            if (0 == gl_udp.finally_state()) {
                udp.lock();
                real_len = udp.flush_send(udp.socket.ss_remote);
                udp.unlock();
            } else {
                // If the socket is not usable it sends nothing, wakes the state task to repair the
                // link, and returns -1 so the failure interval applies.
                gl_udp.state_signal();
                return -1;
            }

            return real_len < 0 ? -1 : 0;
        }
    }

    /*
     *
     * state signal task
     *
     */
    static final class __gl_udp_state_signal_task extends mm_signal_task.mm_signal_task_callback {
        __gl_udp_state_signal_task (mm_gl_udp obj) {
            this.obj = obj;
        }
        /**
         * Returns 0 only when both socket addresses equal the targets and finally_state is 0. For
         * example, a new remote target makes it -1.
         */
        @Override
        public int factor (Object obj) {
            /* addresses match the targets and the socket state is normal */
            mm_signal_task signal_task  = (mm_signal_task) obj;
            mm_gl_udp gl_udp            = (mm_gl_udp) signal_task.callback.obj;
            mm_udp udp                  = gl_udp.net_udp.udp;
            mm_socket socket                  = udp.socket;

            if (true == mm_sockaddr.sockaddr_compare(socket.ss_native, gl_udp.ss_native) &&
                true == mm_sockaddr.sockaddr_compare(socket.ss_remote, gl_udp.ss_remote) &&
                0 == gl_udp.finally_state()) {
                return 0;
            } else {
                return -1;
            }

        }

        /**
         * With state_check_flag inactive, this only reports finally_state and never touches the
         * socket.
         */
        @Override
        public int handle (Object obj) {
            /* sync the socket addresses with the targets and check the socket state */
            mm_signal_task signal_task  = (mm_signal_task) obj;
            mm_gl_udp gl_udp            = (mm_gl_udp) signal_task.callback.obj;

            /* high speed state check */
            if (gl_udp_check_activate == gl_udp.state_check_flag) {
                // The steps below run in order: sync the addresses, then treat an unset pair as
                // broken or check the socket.
                mm_net_udp net_udp  = gl_udp.net_udp;
                mm_udp udp          = gl_udp.net_udp.udp;
                mm_socket socket    = udp.socket;

                /* first step, low level check address */
                if (!mm_sockaddr.sockaddr_compare(socket.ss_native, gl_udp.ss_native) ||
                    !mm_sockaddr.sockaddr_compare(socket.ss_remote, gl_udp.ss_remote)) {
                    /* detach the current socket */
                    gl_udp.lock();
                    // Detaches the current socket before the new target addresses are written into
                    // it, under the user lock.
                    net_udp.detach_socket();

                    /* set low level address */
                    socket.assign_native_storage(gl_udp.ss_native);
                    socket.assign_remote_storage(gl_udp.ss_remote);
                    gl_udp.unlock();
                }

                /* second step, check address */
                if (mm_sockaddr.sockaddr_compare_address(socket.ss_native, "::", 0) &&
                    mm_sockaddr.sockaddr_compare_address(socket.ss_remote, "::", 0)) {
                    // When both addresses compare equal to "::" with port 0, no target has been
                    // set, so the link is marked broken and no check is made.
                    gl_udp.lock();
                    net_udp.apply_broken();
                    gl_udp.unlock();
                    /* status check were done */
                } else {
                    /* third step, if native or remote address not default, check socket status */
                    gl_udp.lock();
                    // Otherwise the net layer checks the socket with the current addresses, under
                    // the user lock.
                    gl_udp.check();
                    gl_udp.unlock();
                }
            }

            // The result follows finally_state, so the task stays on its failure interval until
            // the socket is usable.
            return 0 == gl_udp.finally_state() ? 0 : -1;
        }
    }
}
