/*
 * Runs a single UDP endpoint. It owns an mm_udp socket and an mm_selector, and init wires them
 * together: selector readiness drives udp.handle_recv and udp.handle_send. Each received range is
 * decrypted in place through crypto_callback, then parsed into packets, and each packet is
 * dispatched by its head mid to a handler registered in rbtree, or else to the default callback.
 * The udp_state field follows the socket: bind moves it to finish and registers the channel with
 * the selector, and apply_broken or detach_socket take it back out. The state field is run
 * control; shutdown sets it to finish, which also cuts short bind retries and the flush loop.
 * Expected order is init, assign addresses and callbacks, fopen_socket, bind (or check), start,
 * then shutdown or interrupt, join, destroy.
 */
package org.mm.net;

import java.nio.channels.DatagramChannel;
import java.util.TreeMap;

import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_time;

public class mm_net_udp {
    /**
     * These values are shared by udp_state, which tracks the socket, and state, which tracks run
     * control; finish in state means shutdown was requested.
     */
    public static final int    net_udp_state_closed                 = 0;
    public static final int    net_udp_state_motion                 = 1;
    public static final int    net_udp_state_finish                 = 2;
    public static final int    net_udp_state_broken                 = 3;

    /**
     * BLOCK_TIME is the 10 ms pause between flush_send rounds while data remains, TRY_MSLEEP_TIME
     * the 1000 ms pause after each failed bind, and TRYTIME the default bound on bind attempts.
     */
    public final static int    MM_NET_UDP_BLOCK_TIME                = 10;
    public final static int    MM_NET_UDP_NONBLOCK_TIMEOUT          = 20;
    public final static int    MM_NET_UDP_TRYTIME                   = 3;
    public final static int    MM_NET_UDP_TRY_MSLEEP_TIME           = 1000;
    public static final String TAG                                  = mm_net_udp.class.getSimpleName();

    public mm_udp              udp                                  = new mm_udp();
    public mm_selector         selector                             = new mm_selector();
    /**
     * Maps a packet head mid to its handler; assign_callback, clear_callback_rbtree and the packet
     * dispatcher take rbtree_locker around it.
     */
    public TreeMap<Integer, mm_net_udp_handle_callback> rbtree      = new TreeMap<Integer, mm_net_udp_handle_callback>();
    public mm_udp.mm_udp_callback udp_callback                      = new mm_udp.mm_udp_callback();
    public mm_net_udp_callback callback                             = new mm_net_udp_callback();
    public mm_net_udp_event_udp_alloc event_udp_alloc               = new mm_net_udp_event_udp_alloc();
    public mm_crypto.mm_crypto_callback crypto_callback             = new mm_crypto.mm_crypto_callback();
    public mm_spinlock         rbtree_locker                        = new mm_spinlock();
    public mm_spinlock         locker                               = new mm_spinlock();

    public int                 nonblock_timeout                     = MM_NET_UDP_NONBLOCK_TIMEOUT;
    public int                 udp_state                            = net_udp_state_closed;
    public int                 trytimes                             = MM_NET_UDP_TRYTIME;
    public int                 state                                = net_udp_state_closed;
    /**
     * Context object passed as the second argument to every packet handler, registered or default.
     */
    public Object              u                                    = null;

    public void init() {
        this.udp.init();
        this.selector.init();
        this.rbtree.clear();
        this.udp_callback.init();
        this.callback.init();
        this.event_udp_alloc.init();
        this.crypto_callback.init();
        this.rbtree_locker.init();
        this.locker.init();
        this.nonblock_timeout = MM_NET_UDP_NONBLOCK_TIMEOUT;
        this.udp_state = net_udp_state_closed;
        this.trytimes = MM_NET_UDP_TRYTIME;
        this.state = net_udp_state_closed;
        this.u = null;

        // The udp-level callback is replaced by one whose obj is this endpoint, and udp gets a
        // clone of it; the handlers below cast udp.callback.obj back to mm_net_udp, so that link
        // is what routes received data and breakage here.
        this.udp_callback = new mm_net_udp_udp_callback(this);
        mm_udp.mm_udp_callback _udp_callback = (mm_udp.mm_udp_callback) this.udp_callback
                .clone();
        this.udp.assign_callback(_udp_callback);
        this.selector.assign_callback(new __net_udp_selector_callback(this));

    }

    /**
     * Handlers are cleared and the socket detached (removed from the selector, shut down, closed)
     * before the parts are destroyed, so the selector is no longer watching the channel when it is
     * torn down.
     */
    public void destroy() {
        this.clear_callback_rbtree();
        this.detach_socket();
        this.udp.destroy();
        this.selector.destroy();
        this.rbtree.clear();
        this.udp_callback.destroy();
        this.callback.destroy();
        this.event_udp_alloc.destroy();
        this.crypto_callback.destroy();
        this.rbtree_locker.destroy();
        this.locker.destroy();
        this.nonblock_timeout = 0;
        this.udp_state = net_udp_state_closed;
        this.trytimes = 0;
        this.state = net_udp_state_closed;
        this.u = null;
    }

    public void assign_native(String node, int port) {
        this.udp.assign_native(node, port);
    }

    public void assign_remote(String node, int port) {
        this.udp.assign_remote(node, port);
    }

    public void assign_native_storage(mm_sockaddr ss_native) {
        this.udp.assign_native_storage(ss_native);
    }

    public void assign_remote_storage(mm_sockaddr ss_remote) {
        this.udp.assign_remote_storage(ss_remote);
    }

    /**
     * A second registration for the same id replaces the first.
     */
    public void assign_callback(int id, mm_net_udp_handle_callback callback) {
        this.rbtree_locker.lock();
        this.rbtree.put(id, callback);
        this.rbtree_locker.unlock();
    }

    public void assign_net_udp_callback(mm_net_udp_callback net_udp_callback) {
        this.callback = net_udp_callback;
    }

    /**
     * The clone handed to udp has its obj forced to this endpoint, because the receive path
     * reaches mm_net_udp only through udp.callback.obj.
     */
    public void assign_udp_callback(mm_udp.mm_udp_callback udp_callback) {
        this.udp_callback = udp_callback;
        mm_udp.mm_udp_callback _udp_callback = (mm_udp.mm_udp_callback) this.udp_callback
                .clone();
        _udp_callback.obj = this;
        this.udp.assign_callback(_udp_callback);
    }

    public void assign_event_udp_alloc(
            mm_net_udp_event_udp_alloc event_udp_alloc) {
        this.event_udp_alloc = event_udp_alloc;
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
        this.udp.set_context(u);
    }

    public Object get_addr_context() {
        return this.udp.get_context();
    }

    public void clear_callback_rbtree() {
        this.rbtree_locker.lock();
        this.rbtree.clear();
        this.rbtree_locker.unlock();
    }

    /**
     * Encrypts in place: source and destination are the same buffer, offset and length.
     */
    public void crypto_encrypt(mm_udp udp, byte[] buffer, int offset,
            int length) {
        this.crypto_callback.encrypt(this, udp, buffer, offset, buffer, offset,
                length);
    }

    public void crypto_decrypt(mm_udp udp, byte[] buffer, int offset,
            int length) {
        this.crypto_callback.decrypt(this, udp, buffer, offset, buffer, offset,
                length);
    }

    public void lock() {
        this.locker.lock();
    }

    public void unlock() {
        this.locker.unlock();
    }

    public void fopen_socket() {
        this.udp.fopen_socket();
        mm_socket socket = this.udp.socket;

        // Address reuse is requested only when a native port is set; a zero port skips it. The
        // result is only logged, and a failure does not stop the open.
        if (0 != socket.ss_native.port) {
            if (0 == mm_os_socket.set_reuse_address(
                    ((DatagramChannel) socket.socket).socket(), true)) {
                mm_logger.logI(TAG + " reuseaddr " + socket.to_string()
                        + " success.");
            } else {
                mm_logger.logI(TAG + " reuseaddr " + socket.to_string()
                        + " failure.");
            }
        }
    }

    /**
     * Binds in blocking mode with up to trytimes attempts, then returns the socket to nonblocking.
     * With trytimes 3 and every bind failing, attempts 1, 2 and 3 each log and sleep 1000 ms, the
     * loop ends because 3 < 3 is false, and the socket is marked broken and closed. Because this
     * is a do-while, a trytimes of 0 or less still makes one attempt.
     */
    public void bind() {
        mm_socket socket = this.udp.socket;
        if (mm_os_socket.MM_INVALID_SOCKET != socket.socket) {
            int rt = 0, _try_times = 0;
            this.udp_state = net_udp_state_motion;
            socket.set_block(mm_os_socket.MM_BLOCKING);
            do {
                ++_try_times;
                rt = socket.bind();
                // Stops retrying on success, or as soon as shutdown has set state to finish; in
                // the latter case a failed rt still takes the broken path below.
                if (0 == rt || net_udp_state_finish == this.state) {
                    break;
                }
                mm_logger.logE(TAG + " " + "bind " + socket.to_string()
                        + " failure." + "try times:" + _try_times);
                mm_time.mm_msleep(MM_NET_UDP_TRY_MSLEEP_TIME);
            } while (0 != rt && _try_times < this.trytimes);
            socket.set_block(mm_os_socket.MM_NONBLOCK);
            if (0 != rt) {
                mm_logger.logE(TAG + " " + "bind " + socket.to_string()
                        + " failure." + "try times:" + _try_times);
                // apply_broken runs before close_socket, so the selector is asked to remove the
                // channel that bind used.
                this.apply_broken();
                socket.close_socket();
                return;
            }
            this.apply_finish();
            mm_logger.logI(TAG + " " + "bind " + socket.to_string()
                    + " success." + "try times:" + _try_times);
        } else {
            mm_logger.logE(TAG + " " + "bind target fd is invalid.");
        }
    }

    public void close_socket() {
        this.udp.close_socket();
    }

    public void shutdown_socket(int opcode) {
        this.udp.socket.shutdown_socket(opcode);
    }

    public void set_block(int block) {
        this.udp.socket.set_block(block);
    }

    public void streambuf_reset() {
        this.udp.streambuf_reset();
    }

    /**
     * Rebuilds the endpoint whenever finally_state is nonzero: the old socket is detached, a new
     * one opened, and bind retried.
     */
    public void check() {
        if (0 != this.finally_state()) {
            this.detach_socket();
            this.fopen_socket();
            this.bind();
        }
    }

    /**
     * Returns 0 only when the channel is valid and udp_state is finish; any other combination
     * gives -1.
     */
    public int finally_state() {
        return (mm_os_socket.MM_INVALID_SOCKET != this.udp.socket.socket
                && net_udp_state_finish == this.udp_state) ? 0 : -1;
    }

    /**
     * Marks the endpoint closed, drops buffered data, notifies the callback, and takes the fd out
     * of the selector.
     */
    public void apply_broken() {
        // udp_state becomes closed, not broken, so finally_state turns nonzero and a later check
        // rebuilds the socket.
        this.udp_state = net_udp_state_closed;
        this.udp.streambuf_reset();
        this.callback.broken(this.udp);
        this.selector.fd_rmv(this.udp.socket.socket, this.udp);
    }

    /**
     * The fd is registered with the selector for reading before the finish callback runs.
     */
    public void apply_finish() {
        this.udp_state = net_udp_state_finish;
        // Clearing the buffers here drops data left from an earlier socket before the new channel
        // starts reading.
        this.udp.streambuf_reset();
        this.selector.fd_add(this.udp.socket.socket, this.udp);
        this.callback.finish(this.udp);
    }

    public void attach_socket() {
        this.bind();
    }

    public void detach_socket() {
        mm_udp udp = this.udp;
        // A no-op when the channel is already invalid. The socket is switched to blocking before
        // shutdown and close.
        if (mm_os_socket.MM_INVALID_SOCKET != udp.socket.socket) {
            this.selector.fd_rmv(udp.socket.socket, udp);
            this.udp_state = net_udp_state_closed;
            this.set_block(mm_os_socket.MM_BLOCKING);
            this.shutdown_socket(mm_os_socket.MM_BOTH_SHUTDOWN);
            this.close_socket();
            this.streambuf_reset();
        }
    }

    /**
     * Sends only when udp_state is finish and the channel is valid; otherwise it returns -1
     * without sending and calls callback.nready. A -1 from udp marks udp_state broken, which makes
     * finally_state nonzero so check will rebuild the socket.
     */
    public int buffer_send(byte[] buffer, int offset, int length,
            mm_sockaddr remote) {
        int rt = -1;
        if (net_udp_state_finish == this.udp_state
                && mm_os_socket.MM_INVALID_SOCKET != this.udp.socket.socket) {
            rt = this.udp.buffer_send(buffer, offset, length, remote);
            this.udp_state = (-1 == rt ? net_udp_state_broken
                    : this.udp_state);
        } else {
            this.callback.nready(this.udp);
        }
        return rt;
    }

    public int flush_send(mm_sockaddr remote) {
        int rt = -1;
        if (net_udp_state_finish == this.udp_state
                && mm_os_socket.MM_INVALID_SOCKET != this.udp.socket.socket) {
            // Repeats while flush returns 0 with bytes still in buff_send, sleeping 10 ms per
            // round. It stops when the buffer empties, flush fails, the socket breaks, or shutdown
            // sets state to finish. The last rt is returned.
            while ((net_udp_state_finish != this.state)
                    && (net_udp_state_finish == this.udp_state)
                    && (mm_os_socket.MM_INVALID_SOCKET != this.udp.socket.socket)) {
                rt = this.udp.flush_send(remote);
                this.udp_state = (-1 == rt ? net_udp_state_broken
                        : this.udp_state);
                if (0 == rt && 0 != this.udp.buff_send.size()) {
                    mm_time.mm_msleep(MM_NET_UDP_BLOCK_TIME);
                } else {
                    break;
                }
            }
        } else {
            this.callback.nready(this.udp);
        }
        return rt;
    }

    public void start() {
        // After a shutdown, state finish becomes closed rather than motion. The selector is then
        // started and the event_udp_alloc hook runs.
        this.state = 
                (net_udp_state_finish == this.state ? 
                        net_udp_state_closed : net_udp_state_motion);
        this.selector.start();
        this.event_udp_alloc.event_udp_alloc(this, this.udp);
    }

    public void interrupt() {
        this.state = net_udp_state_closed;
        this.selector.interrupt();
    }

    public void shutdown() {
        // Besides stopping the selector, finish in state makes bind stop retrying and flush_send
        // stop looping.
        this.state = net_udp_state_finish;
        this.selector.shutdown();
    }

    public void join() {
        // Waits for the selector before calling event_udp_relax, pairing with the alloc hook in
        // start.
        this.selector.join();
        this.event_udp_alloc.event_udp_relax(this, this.udp);
    }

    /**
     * Default endpoint callback; every method is a no-op until a subclass is assigned.
     */
    public static class mm_net_udp_callback {
        public Object obj = null;

        public void handle(Object obj, Object u, mm_packet pack,
                mm_sockaddr remote) {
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

    /**
     * Hooks called once by start and once by join with the endpoint and its mm_udp; the defaults
     * do nothing.
     */
    public static class mm_net_udp_event_udp_alloc {
        public Object obj = null;

        public void event_udp_alloc(Object obj, mm_udp udp) {

        }

        public void event_udp_relax(Object obj, mm_udp udp) {

        }

        public void init() {
            this.obj = null;
        }

        public void destroy() {
            this.obj = null;
        }
    }

    static final class mm_net_udp_udp_callback extends mm_udp.mm_udp_callback {
        mm_net_udp_udp_callback(Object _p) {
            this.obj = _p;
        }

        /**
         * The received range is decrypted in place first, and then udp.buff_recv is parsed into
         * packets, with the shared dispatcher below called with udp and remote.
         */
        @Override
        public int handle(Object obj, byte[] buffer, int offset, int length,
                mm_sockaddr remote) {
            mm_udp udp = (mm_udp) obj;

            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;

            net_udp.crypto_decrypt(udp, buffer, offset, length);

            return mm_streambuf_packet.handle_udp(udp.buff_recv,
                    __net_udp_udp_handle_packet_callback_impl, udp, remote);
        }

        @Override
        public int broken(Object obj) {
            mm_udp udp = (mm_udp) obj;

            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;

            net_udp.apply_broken();

            return 0;
        }
    }

    /**
     * One stateless dispatcher is shared by all endpoints; each call finds its endpoint through
     * udp.callback.obj.
     */
    static final mm_net_udp_udp_handle_packet_callback __net_udp_udp_handle_packet_callback_impl = new mm_net_udp_udp_handle_packet_callback();

    public interface mm_net_udp_handle_callback {
        void handle(Object obj, Object u, mm_packet pack, mm_sockaddr remote);
    }

    static final class __net_udp_selector_callback extends
            mm_selector.mm_selector_callback {

        __net_udp_selector_callback(mm_net_udp _p) {
            this.obj = _p;
        }

        /**
         * The obj argument is ignored; u is the mm_udp that apply_finish registered with the
         * selector.
         */
        @Override
        public void handle_recv(Object obj, Object u) {
            mm_udp udp = (mm_udp) u;
            udp.handle_recv();
        }

        @Override
        public void handle_send(Object obj, Object u) {
            mm_udp udp = (mm_udp) u;
            udp.handle_send();
        }

    }

    static final class mm_net_udp_udp_handle_packet_callback implements
            mm_packet.udp_callBack {

        @Override
        public void handle_udp(Object obj, mm_packet pack, mm_sockaddr remote) {
            mm_udp udp = (mm_udp) obj;

            mm_net_udp net_udp = (mm_net_udp) udp.callback.obj;

            // The lock is held only for the lookup, so a handler runs without holding
            // rbtree_locker. When no handler is registered for the mid, the packet goes to the
            // endpoint's default callback.handle.
            net_udp.rbtree_locker.lock();
            mm_net_udp_handle_callback handle = net_udp.rbtree
                    .get(pack.phead.mid);
            net_udp.rbtree_locker.unlock();

            if (null != handle) {
                handle.handle(udp, net_udp.u, pack, remote);
            } else {
                net_udp.callback.handle(udp, net_udp.u, pack, remote);
            }
        }
    }
}
