/*
 * Builds a TCP client endpoint from an mm_net_tcp connection, an mm_mq_tcp packet queue and two
 * mm_signal_task workers. Incoming bytes go from the mm_tcp callback through decryption and stream
 * splitting into packets. Each packet is routed by its header mid to a per-id handler or to the
 * default callback and, while push_to_queue_flag is active, is also pushed onto queue_tcp. The
 * flush task drains the tcp send buffer, and the state task moves the socket to the
 * ss_native/ss_remote targets and checks the link. Broken, nready and finish events become
 * header-only packets on the same path and wake the state task. Call init first, start after
 * configuration, then interrupt or shutdown followed by join, and destroy last.
 */
package org.mm.net;

import org.mm.core.mm_signal_task;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

public class mm_gl_tcp {
    /**
     * Given to flush_task as its success and failure nearby values in init;
     * assign_flush_handle_nearby and assign_flush_broken_nearby override them later.
     */
    public static final int MM_GL_TCP_SEND_INTERVAL_HANDLE_TIME = 0;
    public static final int MM_GL_TCP_SEND_INTERVAL_BROKEN_TIME = 1000;

    /**
     * State-task counterparts: 5000 as success nearby and 1000 as failure nearby; the state handle
     * reports failure whenever finally_state() is non-zero.
     */
    public static final int MM_GL_TCP_HANDLE_MSEC_CHECK = 5000;
    public static final int MM_GL_TCP_BROKEN_MSEC_CHECK = 1000;

    /**
     * While state_check_flag holds gl_tcp_check_activate, the state task applies the target
     * addresses and runs check or apply_broken; with any other value its handle only reports
     * finally_state.
     */
    public static final int gl_tcp_check_inactive = 0x00000000;
    public static final int gl_tcp_check_activate = 0x00000001;

    /**
     * Any value other than gl_tcp_ptq_activate stops packets from being pushed onto queue_tcp
     * after dispatch; active is the default.
     */
    public static final int gl_tcp_ptq_inactive = 0x00000000;
    public static final int gl_tcp_ptq_activate = 0x00000001;

    /**
     * One stateless instance is shared by every mm_gl_tcp; it finds its owner through the mm_tcp
     * passed to each call.
     */
    static final mm_gl_tcp_tcp_handle_packet_callback __gl_tcp_tcp_handle_packet_callback_impl = new mm_gl_tcp_tcp_handle_packet_callback();

    /**
     * Target addresses that the state task applies to the socket, kept apart from the addresses
     * given to assign_native and assign_remote, which go straight to net_tcp.
     */
    public mm_sockaddr ss_native = new mm_sockaddr();
    public mm_sockaddr ss_remote = new mm_sockaddr();

    public mm_net_tcp net_tcp = new mm_net_tcp();
    public mm_mq_tcp queue_tcp = new mm_mq_tcp();
    public mm_gl_tcp_callback callback = new mm_gl_tcp_callback();
    public mm_signal_task flush_task = new mm_signal_task();
    public mm_signal_task state_task = new mm_signal_task();
    /**
     * Held by the state task around detach_socket, apply_broken and check; lock and unlock expose
     * it so callers can serialize with that work.
     */
    public mm_spinlock locker = new mm_spinlock();

    public int state_check_flag = gl_tcp_check_inactive;
    public int push_to_queue_flag = gl_tcp_ptq_activate;
    /**
     * Set by start, interrupt and shutdown; once shutdown has stored ts_finish, the next start
     * leaves ts_closed instead of ts_motion.
     */
    public int state = mm_thread.ts_closed;
    public Object u = null;

    public void init() {
        this.ss_native.init();
        this.ss_remote.init();
        this.net_tcp.init();
        this.queue_tcp.init();
        this.callback.init();
        this.flush_task.init();
        this.state_task.init();
        this.locker.init();

        this.state_check_flag = gl_tcp_check_inactive;
        this.push_to_queue_flag = gl_tcp_ptq_activate;
        this.state = mm_thread.ts_closed;

        // Wires the chain that every handler relies on: the tcp callback's obj is net_tcp and the
        // net_tcp callback's obj is this object, so handlers reach mm_gl_tcp through
        // tcp.callback.obj and then net_tcp.callback.obj.
        mm_gl_tcp_tcp_callback callback = new mm_gl_tcp_tcp_callback(this.net_tcp);
        this.net_tcp.tcp.assign_callback(callback);

        __gl_tcp_net_tcp_callback net_tcp_callback = new __gl_tcp_net_tcp_callback(this);
        this.net_tcp.assign_net_tcp_callback(net_tcp_callback);

        __gl_tcp_flush_signal_task flush_task_callback = new __gl_tcp_flush_signal_task(this);
        this.flush_task.assign_callback(flush_task_callback);

        __gl_tcp_state_signal_task state_task_callback = new __gl_tcp_state_signal_task(this);
        this.state_task.assign_callback(state_task_callback);

        this.flush_task.assign_success_nearby(MM_GL_TCP_SEND_INTERVAL_HANDLE_TIME);
        this.flush_task.assign_failure_nearby(MM_GL_TCP_SEND_INTERVAL_BROKEN_TIME);

        this.state_task.assign_success_nearby(MM_GL_TCP_HANDLE_MSEC_CHECK);
        this.state_task.assign_failure_nearby(MM_GL_TCP_BROKEN_MSEC_CHECK);
    }

    public void destroy() {
        // Handler maps are cleared while net_tcp and queue_tcp are still alive, since
        // clear_callback_rbtree calls into both.
        this.clear_callback_rbtree();

        this.ss_native.destroy();
        this.ss_remote.destroy();
        this.net_tcp.destroy();
        this.queue_tcp.destroy();
        this.callback.destroy();
        this.flush_task.destroy();
        this.state_task.destroy();
        this.locker.destroy();

        this.state_check_flag = gl_tcp_check_inactive;
        this.push_to_queue_flag = gl_tcp_ptq_activate;
        this.state = mm_thread.ts_closed;
    }

    public void assign_native(String node, int port) {
        this.net_tcp.assign_native(node, port);
    }

    public void assign_remote(String node, int port) {
        this.net_tcp.assign_remote(node, port);
    }

    /**
     * Only records the target; the state task moves the socket to it when state_check_flag is
     * active and the socket's address differs.
     */
    public void assign_native_target(String node, int port) {
        this.ss_native.assign(node, port);
    }

    public void assign_remote_target(String node, int port) {
        this.ss_remote.assign(node, port);
    }

    public void assign_q_default_callback(final mm_mq_tcp.mm_mq_tcp_callback mq_tcp_callback) {
        this.queue_tcp.assign_queue_tcp_callback(mq_tcp_callback);
    }

    /**
     * Replaces the default object created in init rather than filling it in; destroy later calls
     * destroy on whatever object is assigned here, which clears its obj.
     */
    public void assign_n_default_callback(final mm_gl_tcp_callback gl_tcp_callback) {
        this.callback = gl_tcp_callback;
    }

    /**
     * Registers on the queue side; assign_n_callback registers instead in net_tcp's rbtree, which
     * the receive path searches by pack.phead.mid before falling back to the default callback.
     */
    public void assign_q_callback(final int id, final mm_net_tcp.mm_net_tcp_handle_callback callback) {
        this.queue_tcp.assign_callback(id, callback);
    }

    public void assign_n_callback(final int id, final mm_net_tcp.mm_net_tcp_handle_callback callback) {
        this.net_tcp.assign_callback(id, callback);
    }

    public void assign_tcp_callback(final mm_tcp.mm_tcp_callback tcp_callback) {
        this.net_tcp.assign_tcp_callback(tcp_callback);
    }

    public void assign_event_tcp_alloc(final mm_net_tcp.mm_net_tcp_event_tcp_alloc event_tcp_alloc) {
        this.net_tcp.assign_event_tcp_alloc(event_tcp_alloc);
    }

    public void assign_crypto_callback(final mm_crypto.mm_crypto_callback crypto_callback) {
        this.net_tcp.assign_crypto_callback(crypto_callback);
    }

    /**
     * Kept here for the synthetic broken/nready/finish packets, and also handed to both the queue
     * and the connection.
     */
    public void assign_context(Object u) {
        this.u = u;

        this.queue_tcp.assign_context(u);
        this.net_tcp.assign_context(u);
    }

    public void set_addr_context(Object u) {
        this.net_tcp.set_addr_context(u);
    }

    public Object get_addr_context() {
        return this.net_tcp.get_addr_context();
    }

    public void clear_callback_rbtree() {
        this.net_tcp.clear_callback_rbtree();
        this.queue_tcp.clear_callback_rbtree();
    }

    public void crypto_encrypt(final mm_tcp tcp,
                               final byte[] buffer, final int offset,
                               final int length) {
        this.net_tcp.crypto_encrypt(tcp,
                buffer, offset,
                length);
    }

    public void crypto_decrypt(final mm_tcp tcp,
                               final byte[] buffer, final int offset,
                               final int length) {
        this.net_tcp.crypto_decrypt(tcp,
                buffer, offset,
                length);
    }

    public void assign_flush_handle_nearby(int nearby) {
        this.flush_task.assign_success_nearby(nearby);
    }

    public void assign_flush_broken_nearby(int nearby) {
        this.flush_task.assign_failure_nearby(nearby);
    }

    public void assign_state_handle_nearby(int nearby) {
        this.state_task.assign_success_nearby(nearby);
    }

    public void assign_state_broken_nearby(int nearby) {
        this.state_task.assign_failure_nearby(nearby);
    }

    public void assign_state_check_flag(int flag) {
        this.state_check_flag = flag;
    }

    public void assign_push_to_queue_flag(int flag) {
        this.push_to_queue_flag = flag;
    }

    public void assign_max_poper_number(int max_poper_number) {
        this.queue_tcp.assign_max_poper_number(max_poper_number);
    }

    public void lock() {
        this.locker.lock();
    }

    public void unlock() {
        this.locker.unlock();
    }

    /**
     * Takes the mm_tcp lock that the flush task holds while reading the buff_send size and calling
     * flush_send, unlike lock(), which uses the separate spinlock.
     */
    public void flush_lock() {
        this.net_tcp.tcp.lock();
    }

    public void flush_unlock() {
        this.net_tcp.tcp.unlock();
    }

    public void fopen_socket() {
        this.net_tcp.fopen_socket();
    }

    public void connect() {
        this.net_tcp.connect();
    }

    public void close_socket() {
        this.net_tcp.close_socket();
    }

    public void check() {
        this.net_tcp.check();
    }

    public int finally_state() {
        return this.net_tcp.finally_state();
    }

    public void attach_socket() {
        this.net_tcp.attach_socket();
    }

    public void detach_socket() {
        this.net_tcp.detach_socket();
    }

    public void thread_handle() {
        this.queue_tcp.thread_handle();
    }

    public void push(Object obj, mm_packet pack) {
        this.queue_tcp.push(obj, pack);
    }

    public int buffer_send(final byte[] buffer, final int offset, final int length) {
        return this.net_tcp.buffer_send(buffer, offset, length);
    }

    public int flush_send() {
        return this.net_tcp.flush_send();
    }

    /**
     * Wakes the flush task, whose factor reports 0 only when buff_send is empty.
     */
    public void flush_signal() {
        this.flush_task.signal();
    }

    public void state_signal() {
        this.state_task.signal();
    }

    public void start() {
        // A start after shutdown keeps the object in ts_closed; otherwise state becomes ts_motion
        // before the connection and both tasks start.
        this.state = mm_thread.ts_finish == this.state ? mm_thread.ts_closed : mm_thread.ts_motion;
        this.net_tcp.start();
        this.flush_task.start();
        this.state_task.start();
    }

    public void interrupt() {
        this.state = mm_thread.ts_closed;
        this.net_tcp.interrupt();
        // Signals both queue conditions, not-null and not-full, so any thread waiting on them is
        // released after the state change.
        this.queue_tcp.cond_not_null();
        this.queue_tcp.cond_not_full();
        this.flush_task.interrupt();
        this.state_task.interrupt();
    }

    public void shutdown() {
        // ts_finish differs from interrupt's ts_closed in that a later start will not move it back
        // to ts_motion.
        this.state = mm_thread.ts_finish;
        this.net_tcp.shutdown();
        this.queue_tcp.cond_not_null();
        this.queue_tcp.cond_not_full();
        this.flush_task.shutdown();
        this.state_task.shutdown();
    }

    public void join() {
        this.net_tcp.join();
        this.flush_task.join();
        this.state_task.join();
    }

    static final class mm_gl_tcp_tcp_callback extends mm_tcp.mm_tcp_callback {
        mm_gl_tcp_tcp_callback(Object p) {
            this.obj = p;
        }

        /**
         * Decrypts the chunk, then mm_streambuf_packet.handle_tcp splits tcp.buff_recv into
         * packets, each passed to the shared packet callback; its result goes back to mm_tcp.
         */
        @Override
        public int handle(Object obj, final byte[] buffer, final int offset, final int length) {
            int real_len = 0;

            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;

            gl_tcp.net_tcp.crypto_decrypt(tcp,
                    buffer, offset,
                    length);
            real_len = mm_streambuf_packet.handle_tcp(tcp.buff_recv, __gl_tcp_tcp_handle_packet_callback_impl, tcp);
            return real_len;
        }

        @Override
        public int broken(Object obj) {
            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;
            // A broken stream is handed to net_tcp.apply_broken, and 0 is returned to mm_tcp.
            gl_tcp.net_tcp.apply_broken();
            return 0;
        }
    }

    static final class mm_gl_tcp_tcp_handle_packet_callback implements mm_packet.tcp_callBack {
        @Override
        public void handle_tcp(Object obj, mm_packet pack) {
            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;

            // Goes back through net_tcp.callback, which init set to __gl_tcp_net_tcp_callback,
            // with net_tcp.u as the context.
            gl_tcp.net_tcp.callback.handle(tcp, net_tcp.u, pack);
        }
    }

    static final class __gl_tcp_net_tcp_callback extends mm_net_tcp.mm_net_tcp_callback {
        __gl_tcp_net_tcp_callback(mm_gl_tcp p) {
            this.obj = p;
        }

        @Override
        public void handle(Object obj,
                           Object u, mm_packet pack) {
            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;

            mm_net_tcp.mm_net_tcp_handle_callback handle_callback = null;

            // rbtree_locker guards only the lookup; the chosen handler runs after the lock is
            // released.
            net_tcp.rbtree_locker.lock();
            handle_callback = net_tcp.rbtree.get(pack.phead.mid);
            net_tcp.rbtree_locker.unlock();

            // Only one of the id handler or the default gl_tcp.callback sees the packet; for
            // example, a mid with no registered handler goes to the default.
            if (null != handle_callback) {
                handle_callback.handle(obj, u, pack);
            } else {
                gl_tcp.callback.handle(obj, u, pack);
            }

            // Queueing comes after the direct dispatch and takes net_tcp's lock; it applies to
            // received packets and to the synthetic event packets alike.
            if (mm_gl_tcp.gl_tcp_ptq_activate == gl_tcp.push_to_queue_flag) {
                // lock
                net_tcp.lock();

                gl_tcp.push(obj, pack);

                // unlock
                net_tcp.unlock();
            }
        }

        @Override
        public void broken(Object obj) {
            // Builds a header-only packet: head zeroed, header length MM_MSG_COMM_HEAD_SIZE, body
            // length 0, and buffers from shadow_alloc released by shadow_free after dispatch.
            mm_packet pack = new mm_packet();
            mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();

            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;
            pack.init();
            // head encode
            pack.head_base_zero();
            pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
            pack.bbuff.length = 0;
            pack.shadow_alloc();

            // 0x0F << 24 gives 0x0F000000; the low value 0 marks the broken event, against 1 for
            // nready and 2 for finish, so handlers registered for these mids receive them.
            pack.phead.mid = (0x0000000F << 24) | 0x00000000;
            // head_encode writes pack.phead, where the mid was just set; the phead argument is
            // not read.
            pack.head_encode(pack.hbuff, phead);
            // Dispatched through this object's own handle, so the event packet reaches id
            // handlers, the default callback and possibly the queue just like a received one.
            this.handle(obj, gl_tcp.u, pack);

            pack.shadow_free();
            pack.destroy();

            // Wakes the state task after the handlers have run, so it checks the link again.
            gl_tcp.state_signal();
        }

        @Override
        public void nready(Object obj) {
            mm_packet pack = new mm_packet();
            mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();

            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;
            pack.init();
            // head encode
            pack.head_base_zero();
            pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
            pack.bbuff.length = 0;
            pack.shadow_alloc();

            // 0x0F000001, the nready counterpart of broken's 0x0F000000; every other step follows
            // broken.
            pack.phead.mid = (0x0000000F << 24) | 0x00000001;
            pack.head_encode(pack.hbuff, phead);
            this.handle(obj, gl_tcp.u, pack);

            pack.shadow_free();
            pack.destroy();

            gl_tcp.state_signal();
        }

        @Override
        public void finish(Object obj) {
            mm_packet pack = new mm_packet();
            mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();

            mm_tcp tcp = (mm_tcp) obj;
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) net_tcp.callback.obj;
            pack.init();
            // head encode
            pack.head_base_zero();
            pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
            pack.bbuff.length = 0;
            pack.shadow_alloc();

            // 0x0F000002 for finish, with the same build, dispatch, release and state_signal order
            // as broken.
            pack.phead.mid = (0x0000000F << 24) | 0x00000002;
            pack.head_encode(pack.hbuff, phead);
            this.handle(obj, gl_tcp.u, pack);

            pack.shadow_free();
            pack.destroy();

            gl_tcp.state_signal();
        }
    }

    static final class __gl_tcp_flush_signal_task extends mm_signal_task.mm_signal_task_callback {
        __gl_tcp_flush_signal_task(mm_gl_tcp p) {
            this.obj = p;
        }

        @Override
        public int factor(Object obj) {
            // Reports 0 when buff_send is empty and -1 when it holds data; the size is read under
            // the tcp lock shared with flush_send.
            int real_len = -1;

            mm_signal_task signal_task = (mm_signal_task) obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) signal_task.callback.obj;
            mm_tcp tcp = gl_tcp.net_tcp.tcp;

            tcp.lock();
            real_len = tcp.buff_send.size();
            tcp.unlock();

            real_len = 0 == real_len ? 0 : -1;

            return real_len;
        }

        @Override
        public int handle(Object obj) {
            int real_len = -1;

            mm_signal_task signal_task = (mm_signal_task) obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) signal_task.callback.obj;
            mm_tcp tcp = gl_tcp.net_tcp.tcp;

            // Flushes only when finally_state() is 0; otherwise it returns -1 and wakes the state
            // task. A negative flush_send result also becomes -1, and any other result becomes 0.
            real_len = 0 == gl_tcp.finally_state() ? 0 : -1;
            if (real_len == 0) {
                tcp.lock();
                real_len = tcp.flush_send();
                tcp.unlock();

                real_len = 0 > real_len ? -1 : 0;
            } else {
                gl_tcp.state_signal();
            }

            return real_len;
        }
    }

    static final class __gl_tcp_state_signal_task extends mm_signal_task.mm_signal_task_callback {
        __gl_tcp_state_signal_task(mm_gl_tcp p) {
            this.obj = p;
        }

        @Override
        public int factor(Object obj) {
            mm_signal_task signal_task = (mm_signal_task) obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) signal_task.callback.obj;

            mm_tcp tcp = gl_tcp.net_tcp.tcp;
            mm_socket socket = tcp.socket;
            // && binds tighter than ?:, so the result is 0 only when both socket addresses equal
            // the targets and finally_state() is 0; any mismatch gives -1.
            return mm_sockaddr.sockaddr_compare(socket.ss_native, gl_tcp.ss_native)
                    && mm_sockaddr.sockaddr_compare(socket.ss_remote, gl_tcp.ss_remote)
                    && 0 == gl_tcp.finally_state() ? 0 : -1;
        }

        @Override
        public int handle(Object obj) {
            mm_signal_task signal_task = (mm_signal_task) obj;
            mm_gl_tcp gl_tcp = (mm_gl_tcp) signal_task.callback.obj;

            if (mm_gl_tcp.gl_tcp_check_activate == gl_tcp.state_check_flag) {
                mm_net_tcp net_tcp = gl_tcp.net_tcp;
                mm_tcp tcp = gl_tcp.net_tcp.tcp;
                mm_socket socket = tcp.socket;
                // A socket whose addresses differ from the targets is detached and given the
                // target storages under the mm_gl_tcp lock, so the test below and check see the
                // new addresses.
                if (!mm_sockaddr.sockaddr_compare(socket.ss_native, gl_tcp.ss_native)
                        || !mm_sockaddr.sockaddr_compare(socket.ss_remote, gl_tcp.ss_remote)) {
                    gl_tcp.lock();

                    net_tcp.detach_socket();
                    socket.assign_native_storage(gl_tcp.ss_native);
                    socket.assign_remote_storage(gl_tcp.ss_remote);

                    gl_tcp.unlock();
                }

                // both addresses unset: treat the connection as broken
                if (mm_sockaddr.sockaddr_compare_address(socket.ss_native, "::", 0)
                        && mm_sockaddr.sockaddr_compare_address(socket.ss_remote, "::", 0)) {
                    gl_tcp.lock();

                    net_tcp.apply_broken();

                    gl_tcp.unlock();
                } else {
                    gl_tcp.lock();

                    gl_tcp.check();

                    gl_tcp.unlock();
                }
            }

            // The result ignores state_check_flag: with checking off, the task only reports
            // finally_state.
            return 0 == gl_tcp.finally_state() ? 0 : -1;
        }
    }

    /**
     * Default callback used when no id handler matches; handle does nothing unless a subclass
     * overrides it, and obj is the slot that init and destroy reset to null.
     */
    public static class mm_gl_tcp_callback {
        public Object obj;

        public void init() {
            this.obj = null;
        }

        public void destroy() {
            this.obj = null;
        }

        public void handle(Object obj,
                           Object u, mm_packet pack) {
        }
    }
}
