/*
 * Runs one TCP client connection. mm_tcp owns the socket and both stream buffers, and the
 * mm_selector reports fd readiness through a callback that makes mm_tcp read or write. Read bytes
 * go to mm_net_tcp_tcp_callback, which decrypts them in place and has mm_streambuf_packet split
 * them into packets. Each packet is sent to the rbtree handler for its mid, or else to
 * callback.handle. The field state follows start, interrupt and shutdown, while tcp_state follows
 * the connection. The example drives the class as init, assign_remote and handlers, start,
 * fopen_socket, connect, sends, then shutdown, join, destroy.
 */
package org.mm.net;

import java.util.TreeMap;

import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_time;

/**
 * TCP client built on mm_tcp and an mm_selector. Incoming packets go to a handler chosen by the
 * packet's mid, or to the default callback when no handler is registered for that mid.
 */
public class mm_net_tcp {
    /**
     * tcp_state becomes motion while connecting, finish on success, closed on apply_broken or
     * detach, and broken after a send returns -1.
     */
    public static final int    net_tcp_state_closed                 = 0;
    public static final int    net_tcp_state_motion                 = 1;
    public static final int    net_tcp_state_finish                 = 2;
    public static final int    net_tcp_state_broken                 = 3;

    /**
     * BLOCK_TIME is the sleep in ms between flush retries; TRYTIME is the default number of
     * connect attempts; TRY_MSLEEP_TIME is the pause in ms after each failed attempt.
     */
    public final static int    MM_NET_TCP_BLOCK_TIME                = 10;
    public final static int    MM_NET_TCP_NONBLOCK_TIMEOUT          = 20;
    public final static int    MM_NET_TCP_TRYTIME                   = 3;
    public final static int    MM_NET_TCP_TRY_MSLEEP_TIME           = 1000;
    public static final String TAG                                  = mm_net_tcp.class.getSimpleName();

    public mm_tcp              tcp                                  = new mm_tcp();
    public mm_selector         selector                             = new mm_selector();
    /**
     * Maps a packet mid to its handler. rbtree_locker guards it because the packet path reads it
     * while callers may be registering handlers.
     */
    public TreeMap<Integer, mm_net_tcp_handle_callback> rbtree      = new TreeMap<Integer, mm_net_tcp_handle_callback>();
    public mm_tcp.mm_tcp_callback tcp_callback                      = new mm_tcp.mm_tcp_callback();
    public mm_net_tcp_callback callback                             = new mm_net_tcp_callback();
    public mm_net_tcp_event_tcp_alloc event_tcp_alloc               = new mm_net_tcp_event_tcp_alloc();
    public mm_crypto.mm_crypto_callback crypto_callback             = new mm_crypto.mm_crypto_callback();
    public mm_spinlock         rbtree_locker                        = new mm_spinlock();
    /**
     * Taken only through lock() and unlock(); no method of this class takes it by itself.
     */
    public mm_spinlock         locker                               = new mm_spinlock();

    public int                 nonblock_timeout                     = MM_NET_TCP_NONBLOCK_TIMEOUT;
    public int                 tcp_state                            = net_tcp_state_closed;
    public int                 trytimes                             = MM_NET_TCP_TRYTIME;
    public int                 state                                = net_tcp_state_closed;
    public Object              u                                    = null;

    public void init() {
        this.tcp.init();
        this.selector.init();
        this.rbtree.clear();
        this.tcp_callback.init();
        this.callback.init();
        this.event_tcp_alloc.init();
        this.crypto_callback.init();
        this.rbtree_locker.init();
        this.locker.init();
        this.nonblock_timeout = MM_NET_TCP_NONBLOCK_TIMEOUT;
        this.tcp_state = net_tcp_state_closed;
        this.trytimes = MM_NET_TCP_TRYTIME;
        this.state = net_tcp_state_closed;
        this.u = null;

        // The packet path reads tcp.callback.obj and casts it to mm_net_tcp, so the callback given
        // to tcp must carry this instance as obj.
        this.tcp_callback = new mm_net_tcp_tcp_callback(this);
        // tcp gets its own clone, so replacing this.tcp_callback later does not change what tcp
        // holds.
        mm_tcp.mm_tcp_callback _tcp_callback = (mm_tcp.mm_tcp_callback) this.tcp_callback
                .clone();
        this.tcp.assign_callback(_tcp_callback);
        // The selector gets the mm_tcp back as u, since connect registers the fd together with
        // this.tcp.
        this.selector.assign_callback(new __net_tcp_selector_callback(this));

    }

    public void destroy() {
        // detach_socket runs before tcp.destroy, so the fd leaves the selector and is shut down
        // while the socket is still valid.
        this.clear_callback_rbtree();
        this.detach_socket();
        this.tcp.destroy();
        this.selector.destroy();
        this.rbtree.clear();
        this.tcp_callback.destroy();
        this.callback.destroy();
        this.event_tcp_alloc.destroy();
        this.crypto_callback.destroy();
        this.rbtree_locker.destroy();
        this.locker.destroy();
        this.nonblock_timeout = 0;
        this.tcp_state = net_tcp_state_closed;
        this.trytimes = 0;
        this.state = net_tcp_state_closed;
        this.u = null;
    }

    public void assign_native(String node, int port) {
        this.tcp.assign_native(node, port);
    }

    public void assign_remote(String node, int port) {
        this.tcp.assign_remote(node, port);
    }

    public void assign_native_storage(mm_sockaddr ss_native) {
        this.tcp.assign_native_storage(ss_native);
    }

    public void assign_remote_storage(mm_sockaddr ss_remote) {
        this.tcp.assign_remote_storage(ss_remote);
    }

    public void assign_callback(int id, mm_net_tcp_handle_callback callback) {
        this.rbtree_locker.lock();
        // A second registration for the same id replaces the earlier handler.
        this.rbtree.put(id, callback);
        this.rbtree_locker.unlock();
    }

    public void assign_net_tcp_callback(mm_net_tcp_callback net_tcp_callback) {
        // The whole object is replaced; the instance set up in init is dropped.
        this.callback = net_tcp_callback;
    }

    /**
     * obj is set only on the clone, so the caller's object keeps its own obj while tcp's copy
     * points back here for the packet path.
     */
    public void assign_tcp_callback(mm_tcp.mm_tcp_callback tcp_callback) {
        this.tcp_callback = tcp_callback;
        mm_tcp.mm_tcp_callback _tcp_callback = (mm_tcp.mm_tcp_callback) this.tcp_callback
                .clone();
        _tcp_callback.obj = this;
        this.tcp.assign_callback(_tcp_callback);
    }

    public void assign_event_tcp_alloc(
            mm_net_tcp_event_tcp_alloc event_tcp_alloc) {
        this.event_tcp_alloc = event_tcp_alloc;
    }

    public void assign_crypto_callback(mm_crypto.mm_crypto_callback crypto_callback) {
        this.crypto_callback = crypto_callback;
    }

    public void assign_context(Object u) {
        this.u = u;
    }

    public void assign_nonblock_timeout(int nonblock_timeout) {
        this.nonblock_timeout = nonblock_timeout;
    }

    public void assign_trytimes(int trytimes) {
        this.trytimes = trytimes;
    }

    public void set_addr_context(Object u) {
        this.tcp.socket.set_context(u);
    }

    public Object get_addr_context() {
        return this.tcp.socket.get_context();
    }

    public void clear_callback_rbtree() {
        this.rbtree_locker.lock();
        this.rbtree.clear();
        this.rbtree_locker.unlock();
    }

    public void crypto_encrypt(mm_tcp tcp, byte[] buffer, int offset,
            int length) {
        // The same array and offset are both source and destination, so the crypto callback works
        // in place; the default one copies nothing.
        this.crypto_callback.encrypt(this, tcp, buffer, offset, buffer, offset,
                length);
    }

    public void crypto_decrypt(mm_tcp tcp, byte[] buffer, int offset,
            int length) {
        this.crypto_callback.decrypt(this, tcp, buffer, offset, buffer, offset,
                length);
    }

    public void lock() {
        this.locker.lock();
    }

    public void unlock() {
        this.locker.unlock();
    }

    public void fopen_socket() {
        this.tcp.fopen_socket();
    }

    /**
     * Connects in blocking mode with retries, then switches to non-blocking. With trytimes 3
     * there are at most 3 attempts, each failed one followed by a 1000 ms sleep.
     */
    public void connect() {
        mm_socket socket = this.tcp.socket;
        // With no open socket, only an error is logged, so fopen_socket must come first.
        if (mm_os_socket.MM_INVALID_SOCKET != socket.socket) {
            int rt = 0, _try_times = 0;
            this.tcp_state = net_tcp_state_motion;
            // In blocking mode, connect() returns a final result instead of an in-progress one.
            socket.set_block(mm_os_socket.MM_BLOCKING);
            do {
                ++_try_times;
                rt = socket.connect();
                // A shutdown (state == finish) ends the retry loop early.
                if (0 == rt || net_tcp_state_finish == this.state) {
                    break;
                }
                mm_logger.logE(TAG + " " + "connect " + socket.to_string()
                        + " failure." + "try times:" + _try_times);
                mm_time.mm_msleep(MM_NET_TCP_TRY_MSLEEP_TIME);
                // A refused connect closes the channel, so each retry starts from a fresh one.
                this.fopen_socket();
                socket.set_block(mm_os_socket.MM_BLOCKING);
            } while (0 != rt && _try_times < this.trytimes);
            // Both outcomes leave the socket non-blocking, so the selector-driven reads and writes
            // do not block.
            socket.set_block(mm_os_socket.MM_NONBLOCK);
            if (0 != rt) {
                mm_logger.logE(TAG + " " + "connect " + socket.to_string()
                        + " failure." + "try times:" + _try_times);
                // The broken callback is notified first, and the socket is closed after it.
                this.apply_broken();
                socket.close_socket();
                return;
            }
            this.apply_finish();
            mm_logger.logI(TAG + " " + "connect " + socket.to_string()
                    + " success." + "try times:" + _try_times);
        } else {
            mm_logger.logE(TAG + " " + "connect target fd is invalid.");
        }
    }

    public void close_socket() {
        this.tcp.close_socket();
    }

    public void shutdown_socket(int opcode) {
        this.tcp.socket.shutdown_socket(opcode);
    }

    public void set_block(int block) {
        this.tcp.socket.set_block(block);
    }

    public void streambuf_reset() {
        this.tcp.streambuf_reset();
    }

    /**
     * Rebuilds the socket whenever it is not both valid and finished: detach, reopen, then connect
     * again.
     */
    public void check() {
        // finally_state is 0 only when the socket is valid and tcp_state is finish; anything else
        // triggers a full reconnect.
        if (0 != this.finally_state()) {
            this.detach_socket();
            this.fopen_socket();
            this.connect();
        }
    }

    public int finally_state() {
        return (mm_os_socket.MM_INVALID_SOCKET != this.tcp.socket.socket
                && net_tcp_state_finish == this.tcp_state) ? 0 : -1;
    }

    /**
     * Marks the connection closed, drops buffered data, takes the fd out of the selector and
     * notifies the callback.
     */
    public void apply_broken() {
        this.tcp_state = net_tcp_state_closed;
        this.tcp.streambuf_reset();
        // The fd leaves the selector before the broken callback runs, so no further readiness
        // events arrive for it.
        this.selector.fd_rmv(this.tcp.socket.socket, this.tcp);
        this.callback.broken(this.tcp);
    }

    /**
     * The fd is registered with the selector for reading before the finish callback runs.
     */
    public void apply_finish() {
        this.tcp_state = net_tcp_state_finish;
        this.tcp.streambuf_reset();
        // The fd is registered together with this.tcp, which the selector callback later receives
        // as u.
        this.selector.fd_add(this.tcp.socket.socket, this.tcp);
        this.callback.finish(this.tcp);
    }

    public void attach_socket() {
        this.connect();
    }

    public void detach_socket() {
        mm_tcp tcp = this.tcp;
        if (mm_os_socket.MM_INVALID_SOCKET != tcp.socket.socket) {
            this.selector.fd_rmv(tcp.socket.socket, tcp);
            this.tcp_state = net_tcp_state_closed;
            // The socket is switched back to blocking before shutdown and close.
            this.set_block(mm_os_socket.MM_BLOCKING);
            this.shutdown_socket(mm_os_socket.MM_BOTH_SHUTDOWN);
            this.close_socket();
            this.streambuf_reset();
        }
    }

    public int buffer_send(byte[] buffer, int offset, int length) {
        int rt = -1;
        if (net_tcp_state_finish == this.tcp_state
                && mm_os_socket.MM_INVALID_SOCKET != this.tcp.socket.socket) {
            // mm_tcp appends the bytes to buff_send and flushes at once; only a -1 result changes
            // tcp_state.
            rt = this.tcp.buffer_send(buffer, offset, length);
            this.tcp_state = (-1 == rt ? net_tcp_state_broken
                    : this.tcp_state);
        } else {
            // When not connected, the bytes are not appended anywhere; nready is called and -1 is
            // returned.
            this.callback.nready(this.tcp);
        }
        return rt;
    }

    public int flush_send() {
        int rt = -1;
        if (net_tcp_state_finish == this.tcp_state
                && mm_os_socket.MM_INVALID_SOCKET != this.tcp.socket.socket) {
            // The loop stops on shutdown, on a broken or closed connection, after any partial or
            // full write, or once the buffer is empty. Example: 100 bytes pending and rt 0 means
            // sleep 10 ms and retry; rt 60 returns 60, leaving 40 bytes queued.
            while ((net_tcp_state_finish != this.state)
                    && (net_tcp_state_finish == this.tcp_state)
                    && (mm_os_socket.MM_INVALID_SOCKET != this.tcp.socket.socket)) {
                rt = this.tcp.flush_send();
                this.tcp_state = (-1 == rt ? net_tcp_state_broken
                        : this.tcp_state);
                if (0 == rt && 0 != this.tcp.buff_send.size()) {
                    mm_time.mm_msleep(MM_NET_TCP_BLOCK_TIME);
                } else {
                    break;
                }
            }
        } else {
            this.callback.nready(this.tcp);
        }
        return rt;
    }

    public void start() {
        // Calling start after shutdown moves state to closed rather than motion.
        this.state = 
                (net_tcp_state_finish == this.state ? 
                        net_tcp_state_closed : net_tcp_state_motion);
        this.selector.start();
        // The alloc hook fires once per start and is paired with event_tcp_relax in join.
        this.event_tcp_alloc.event_tcp_alloc(this, this.tcp);
    }

    public void interrupt() {
        this.state = net_tcp_state_closed;
        this.selector.interrupt();
    }

    public void shutdown() {
        this.state = net_tcp_state_finish;
        this.selector.shutdown();
    }

    public void join() {
        this.selector.join();
        // The relax hook runs only after the selector has stopped.
        this.event_tcp_alloc.event_tcp_relax(this, this.tcp);
    }

    /**
     * The default callbacks do nothing, so packets for an unregistered mid are dropped silently.
     */
    public static class mm_net_tcp_callback {
        public Object obj = null;

        public void handle(Object obj, Object u, mm_packet pack) {
        }

        public void broken(Object obj) {
        }

        public void nready(Object obj) {
        }

        public void finish(Object obj) {
        }

        public void init() {
            this.obj = null;
        }

        public void destroy() {
            this.obj = null;
        }
    }

    public static class mm_net_tcp_event_tcp_alloc {
        public Object obj = null;

        public void event_tcp_alloc(Object obj, mm_tcp tcp) {

        }

        public void event_tcp_relax(Object obj, mm_tcp tcp) {

        }

        public void init() {
            this.obj = null;
        }

        public void destroy() {
            this.obj = null;
        }
    }

    static final class mm_net_tcp_tcp_callback extends mm_tcp.mm_tcp_callback {
        mm_net_tcp_tcp_callback(Object _p) {
            // Here obj is the owning mm_net_tcp; init's clone keeps it because clone copies obj.
            this.obj = _p;
        }

        @Override
        public int handle(Object obj, byte[] buffer, int offset, int length) {
            mm_tcp tcp = (mm_tcp) obj;

            // tcp.callback is the clone handed to tcp, whose obj points back to this mm_net_tcp.
            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;

            // The newly read bytes are decrypted in place inside buff_recv before any packet is
            // split out.
            net_tcp.crypto_decrypt(tcp, buffer, offset, length);

            // The result returns to mm_tcp.handle_recv, where -1 closes the channel and calls
            // broken.
            return mm_streambuf_packet.handle_tcp(tcp.buff_recv,
                    __net_tcp_tcp_handle_packet_callback_impl, tcp);
        }

        /**
         * Routes a broken socket into apply_broken on the owning mm_net_tcp.
         */
        @Override
        public int broken(Object obj) {
            mm_tcp tcp = (mm_tcp) obj;

            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;

            // By this point handle_recv has already closed the channel; this updates tcp_state,
            // buffers and selector, then notifies the owner.
            net_tcp.apply_broken();

            return 0;
        }
    }

    /**
     * One shared instance holds no state; each call finds its mm_net_tcp through the tcp it is
     * given.
     */
    static final mm_net_tcp_tcp_handle_packet_callback __net_tcp_tcp_handle_packet_callback_impl = new mm_net_tcp_tcp_handle_packet_callback();

    public interface mm_net_tcp_handle_callback {
        void handle(Object obj, Object u, mm_packet pack);
    }

    static final class __net_tcp_selector_callback extends
            mm_selector.mm_selector_callback {

        __net_tcp_selector_callback(mm_net_tcp _p) {
            this.obj = _p;
        }

        @Override
        public void handle_recv(Object obj, Object u) {
            // u is the mm_tcp that was registered with fd_add.
            mm_tcp tcp = (mm_tcp) u;
            tcp.handle_recv();
        }

        @Override
        public void handle_send(Object obj, Object u) {
            mm_tcp tcp = (mm_tcp) u;
            tcp.handle_send();
        }

    }

    static final class mm_net_tcp_tcp_handle_packet_callback implements
            mm_packet.tcp_callBack {

        @Override
        public void handle_tcp(Object obj, mm_packet pack) {
            mm_tcp tcp = (mm_tcp) obj;

            mm_net_tcp net_tcp = (mm_net_tcp) tcp.callback.obj;

            net_tcp.rbtree_locker.lock();
            mm_net_tcp_handle_callback handle = net_tcp.rbtree
                    .get(pack.phead.mid);
            // The lock is released before the handler runs, so it is not held during user code.
            net_tcp.rbtree_locker.unlock();

            if (null != handle) {
                handle.handle(tcp, net_tcp.u, pack);
            } else {
                // A mid with no registered handler falls back to the general callback, with the
                // same tcp and context.
                net_tcp.callback.handle(tcp, net_tcp.u, pack);
            }
        }
    }
}
