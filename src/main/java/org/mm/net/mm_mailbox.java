/*
 * Runs a TCP server. The accepter hands each new channel to get_instance, which takes a pooled
 * mm_tcp, makes it non-blocking, registers it with the nucleus and fires the alloc and finish
 * hooks. Poll callbacks drive each connection's receive and send. Received bytes are decrypted in
 * place, split into packets, and routed by header mid to a handler in rbtree or to the default
 * callback. A broken connection is reported, then removed and recycled; init must come first
 * because it installs every internal callback.
 */
package org.mm.net;

import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.mm.container.mm_rbtree_visible;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_parameters;
import org.mm.core.mm_pool_element;
import org.mm.core.mm_spinlock;

public class mm_mailbox {

    public static final String TAG = mm_mailbox.class.getSimpleName();

    /**
     * Hooks for a connection's life in the pool: event_tcp_alloc runs in add once the connection
     * is registered with the nucleus, and event_tcp_relax runs in rmv and clear before the tcp is
     * destroyed and recycled. The defaults do nothing.
     */
    public static class mm_mailbox_event_tcp_alloc {
        Object obj = null;

        public void event_tcp_alloc(Object obj, mm_tcp final_tcp) {
        }

        public void event_tcp_relax(Object obj, mm_tcp final_tcp) {
        }

        public void init() {
            obj = null;
        }

        public void destroy() {
            obj = null;
        }
    }

    /**
     * Mailbox-level events: handle gets packets whose mid has no entry in rbtree, broken is called
     * before a failed connection is removed, and finish after a new connection is fully set up.
     * All are no-ops until overridden; nready is never called from this class.
     */
    public static class mm_mailbox_callback {
        public Object obj = null;

        public void handle(Object obj, Object u, mm_packet p) {
        }

        public void broken(Object obj) {
        }

        public void nready(Object obj) {
        }

        public void finish(Object obj) {
        }

        public void init() {
            obj = null;
        }

        public void destroy() {
            obj = null;
        }
    }

    /**
     * Per-message handler stored in rbtree, called with the connection as obj and the mailbox's u
     * field as u.
     */
    public interface mm_mailbox_handle_callback {
        void handle(Object obj, Object u, mm_packet p);
    }

    static final class __mailbox_accepter_accept_callback extends mm_accepter.mm_accepter_callback {
        __mailbox_accepter_accept_callback(mm_mailbox mailbox) {
            obj = mailbox;
        }

        @Override
        public void accept(Object obj, AbstractSelectableChannel fd, mm_sockaddr remote) {
            // obj here is the accepter, and its callback's obj is the mailbox set in the
            // constructor above, so the new channel is registered with that mailbox.
            mm_accepter accepter = (mm_accepter) obj;
            mm_mailbox mailbox = (mm_mailbox) accepter.callback.obj;
            mailbox.get_instance(fd, remote);
        }
    }

    static final class __mailbox_nuclear_callback extends mm_nuclear.mm_nuclear_callback {
        __mailbox_nuclear_callback(mm_mailbox mailbox) {
            obj = mailbox;
        }

        @Override
        public void handle_recv(Object obj, Object u) {
            // u is the mm_tcp that add registered with fd_add, so readiness goes straight to that
            // connection.
            mm_tcp tcp = (mm_tcp) u;
            tcp.handle_recv();
        }

        @Override
        public void handle_send(Object obj, Object u) {
            mm_tcp tcp = (mm_tcp) u;
            tcp.handle_send();
        }
    }

    /**
     * Pool hooks are left empty; setup and teardown of each connection happen in add and rmv
     * through tcp.init and tcp.destroy instead.
     */
    static final class __mailbox_pool_element_callback extends mm_pool_element.mm_pool_element_callback {
        __mailbox_pool_element_callback(mm_mailbox mailbox) {
            obj = mailbox;
        }

        @Override
        public void alloc(Object obj, Object u, Object ptr) {
        }

        @Override
        public void relax(Object obj, Object u, Object ptr) {
        }
    }

    static final class mm_mailbox_tcp_handle_packet_callback implements mm_packet.tcp_callBack {
        @Override
        public void handle_tcp(Object obj, mm_packet p) {
            mm_tcp tcp = (mm_tcp) obj;
            mm_mailbox mailbox = (mm_mailbox) tcp.callback.obj;
            // Only the lookup holds rbtree_locker; the handler runs after unlocking, so a slow
            // handler does not hold up assign_callback or lookups for other connections.
            mailbox.rbtree_locker.lock();
            mm_mailbox_handle_callback phandle = mailbox.rbtree.get(p.phead.mid);
            mailbox.rbtree_locker.unlock();
            // For example, a packet with mid 256 goes to the handler given to assign_callback(256,
            // ...); a mid with no entry falls back to callback.handle.
            if (phandle != null) {
                phandle.handle(tcp, mailbox.u, p);
            } else {
                mailbox.callback.handle(tcp, mailbox.u, p);
            }
        }
    }

    static final class mm_mailbox_tcp_callback extends mm_tcp.mm_tcp_callback {
        mm_mailbox_tcp_callback(mm_mailbox mailbox) {
            obj = mailbox;
        }

        @Override
        public int handle(Object obj, byte[] arr, int off, int len) {
            mm_tcp tcp = (mm_tcp) obj;
            mm_mailbox mailbox = (mm_mailbox) tcp.callback.obj;
            // Decryption rewrites the received range of arr in place before the receive buffer is
            // cut into packets; the return value comes straight from handle_tcp.
            mailbox.crypto_decrypt(tcp, arr, off, len);
            return mm_streambuf_packet.handle_tcp(tcp.buff_recv,
                    __mailbox_tcp_handle_packet_callback_impl,
                    tcp);
        }

        @Override
        public int broken(Object obj) {
            mm_tcp tcp = (mm_tcp) obj;
            mm_mailbox mailbox = (mm_mailbox) tcp.callback.obj;
            // broken is reported while the connection is still registered; rmv then detaches,
            // destroys and recycles it, so the tcp must not be used after this returns.
            mailbox.callback.broken(tcp);
            mailbox.rmv(tcp.socket.socket);
            return 0;
        }
    }

    /**
     * One dispatcher with no state of its own serves every connection; it reaches the mailbox
     * through tcp.callback.obj.
     */
    static final mm_mailbox_tcp_handle_packet_callback __mailbox_tcp_handle_packet_callback_impl = new mm_mailbox_tcp_handle_packet_callback();

    public mm_pool_element pool_element = new mm_pool_element();

    public mm_accepter accepter = new mm_accepter();
    public mm_nucleus nucleus = new mm_nucleus();

    /**
     * Message id to handler map, guarded by rbtree_locker and read for each received packet.
     */
    public TreeMap<Integer, mm_mailbox_handle_callback> rbtree = new TreeMap<>();

    /**
     * Template only: add clones it for each new connection. init replaces it with
     * mm_mailbox_tcp_callback, so assign_tcp_callback has to follow init and affects only
     * connections added afterwards.
     */
    public mm_tcp.mm_tcp_callback tcp_callback = new mm_tcp.mm_tcp_callback();
    public mm_mailbox_callback callback = new mm_mailbox_callback();
    public mm_mailbox_event_tcp_alloc event_tcp_alloc = new mm_mailbox_event_tcp_alloc();
    public mm_crypto.mm_crypto_callback crypto_callback = new mm_crypto.mm_crypto_callback();

    /**
     * instance_locker serializes add, pool_locker guards produce and recycle on pool_element, and
     * locker is taken only through lock and unlock.
     */
    public mm_spinlock instance_locker = new mm_spinlock();
    public mm_spinlock rbtree_locker = new mm_spinlock();
    public mm_spinlock pool_locker = new mm_spinlock();
    public mm_spinlock locker = new mm_spinlock();

    /**
     * Passed as u to every packet handler; nothing here sets it except init and destroy, which
     * clear it.
     */
    public Object u = null;

    public void init() {
        accepter.init();
        nucleus.init();

        rbtree.clear();

        tcp_callback.init();
        callback.init();
        event_tcp_alloc.init();
        crypto_callback.init();

        instance_locker.init();
        rbtree_locker.init();
        pool_locker.init();
        locker.init();

        u = null;

        // Must follow tcp_callback.init(): the default just initialized is swapped for the
        // mailbox's own callback, which add then clones for each connection.
        tcp_callback = new mm_mailbox_tcp_callback(this);

        accepter.assign_callback(new __mailbox_accepter_accept_callback(this));
        nucleus.assign_callback(new __mailbox_nuclear_callback(this));

        pool_element.assign_element_type(mm_tcp.class);
        pool_element.assign_callback(new __mailbox_pool_element_callback(this));
    }

    public void destroy() {
        // Handlers are dropped and every live connection is released while the accepter and
        // nucleus still exist, since clear walks nucleus.arrays.
        clear_callback_rbtree();
        clear();
        accepter.destroy();
        nucleus.destroy();

        rbtree.clear();

        tcp_callback.destroy();
        callback.destroy();
        event_tcp_alloc.destroy();
        crypto_callback.destroy();

        instance_locker.destroy();
        rbtree_locker.destroy();
        pool_locker.destroy();
        locker.destroy();

        u = null;
    }

    public void assign_native(String node, int port) {
        accepter.assign_native(node, port);
    }

    public void assign_remote(String node, int port) {
        accepter.assign_remote(node, port);
    }

    public void assign_thread_number(int n) {
        set_length(n);
    }

    public void set_length(int len) {
        nucleus.set_length(len);
    }

    public int get_length() {
        return nucleus.get_length();
    }

    /**
     * Parses v into node, port and length, then applies the address to the accepter and the length
     * to the nucleus, as set_length does.
     */
    public void assign_parameters(String v) {
        mm_parameters.mm_server_info sinfo = new mm_parameters.mm_server_info();
        mm_parameters.server(v, sinfo);
        assign_native(sinfo.node, sinfo.port);
        set_length(sinfo.length);
    }

    public void fopen_socket() {
        accepter.fopen_socket();
    }

    public void bind() {
        accepter.bind();
    }

    public void listen() {
        accepter.listen();
    }

    public void close_socket() {
        accepter.close_socket();
    }

    public void lock() {
        locker.lock();
    }

    public void unlock() {
        locker.unlock();
    }

    /**
     * A second call with the same k replaces the earlier handler.
     */
    public void assign_callback(int k, mm_mailbox_handle_callback v) {
        rbtree_locker.lock();
        rbtree.put(k, v);
        rbtree_locker.unlock();
    }

    public void assign_tcp_callback(mm_tcp.mm_tcp_callback v) {
        tcp_callback = v;
    }

    public void assign_event_tcp_alloc(mm_mailbox_event_tcp_alloc v) {
        event_tcp_alloc = v;
    }

    public void assign_mailbox_callback(mm_mailbox_callback v) {
        callback = v;
    }

    public void assign_crypto_callback(mm_crypto.mm_crypto_callback v) {
        crypto_callback = v;
    }

    public void clear_callback_rbtree() {
        rbtree_locker.lock();
        rbtree.clear();
        rbtree_locker.unlock();
    }

    /**
     * The same array and offset are passed as both source and destination, so encryption happens
     * in place.
     */
    public void crypto_encrypt(mm_tcp tcp, byte[] arr, int off, int len) {
        crypto_callback.encrypt(this, tcp,
                arr, off,
                arr, off,
                len);
    }

    public void crypto_decrypt(mm_tcp tcp, byte[] arr, int off, int len) {
        crypto_callback.decrypt(this, tcp,
                arr, off,
                arr, off,
                len);
    }

    public void traver(mm_rbtree_visible.mm_rbtree_visible_callback handle, Object u) {
        nucleus.traver(handle, u);
    }

    public int poll_size() {
        return nucleus.poll_size();
    }

    public void start() {
        accepter.start();
        nucleus.start();
    }

    public void interrupt() {
        accepter.interrupt();
        nucleus.interrupt();
    }

    public void shutdown() {
        accepter.shutdown();
        nucleus.shutdown();
    }

    public void join() {
        accepter.join();
        nucleus.join();
    }

    //operator
    public mm_tcp add(AbstractSelectableChannel fd, mm_sockaddr remote) {
        // Together with the second get below, the lock makes lookup and insert atomic:
        // get_instance checks without it, so two callers for one channel can both get here, yet
        // only the first creates an mm_tcp.
        instance_locker.lock();
        mm_tcp tcp = get(fd);
        if (tcp == null) {
            // Each connection gets its own clone so its obj can point at this mailbox without
            // touching the template.
            mm_tcp.mm_tcp_callback tcp_callback = (mm_tcp.mm_tcp_callback) this.tcp_callback.clone();
            pool_locker.lock();
            tcp = (mm_tcp) pool_element.produce();
            pool_locker.unlock();
            tcp.init();
            tcp_callback.obj = this;
            tcp.assign_callback(tcp_callback);
            tcp.assign_remote_storage(remote);
            tcp.assign_native_storage(accepter.socket.ss_native);
            tcp.socket.socket = fd;
            // non-blocking
            tcp.socket.set_block(mm_os_socket.MM_NONBLOCK);
            // The alloc hook and finish run only after the channel is non-blocking and held by the
            // nucleus, so they see a fully registered connection.
            nucleus.fd_add(fd, tcp);
            event_tcp_alloc.event_tcp_alloc(this, tcp);
            callback.finish(tcp);
        }
        instance_locker.unlock();
        return tcp;
    }

    public mm_tcp get(AbstractSelectableChannel fd) {
        return (mm_tcp) nucleus.fd_get(fd);
    }

    /**
     * Lock-free fast path for channels already registered; add repeats the lookup under
     * instance_locker.
     */
    public mm_tcp get_instance(AbstractSelectableChannel fd, mm_sockaddr remote) {
        mm_tcp tcp = get(fd);
        if (tcp == null) {
            tcp = add(fd, remote);
        }
        return tcp;
    }

    /**
     * Does nothing if fd is not registered. Removal from the nucleus happens under the
     * connection's own lock; the relax hook then runs before the tcp is destroyed and recycled.
     */
    public void rmv(AbstractSelectableChannel fd) {
        mm_tcp tcp = get(fd);
        if (tcp != null) {
            tcp.lock();
            nucleus.fd_rmv(fd, tcp);
            tcp.unlock();
            event_tcp_alloc.event_tcp_relax(this, tcp);
            tcp.destroy();
            pool_locker.lock();
            pool_element.recycle(tcp);
            pool_locker.unlock();
        }
    }

    /**
     * Only detaches the connection from the nucleus; unlike rmv it runs no relax hook and neither
     * destroys nor recycles the tcp.
     */
    public void rmv_tcp(mm_tcp tcp) {
        nucleus.fd_rmv(tcp.socket.socket, tcp);
    }

    public void clear() {
        // Releases every connection of every poller, holding arrays_locker throughout and each
        // poller's cond_locker while its connections go, with the same relax, destroy and recycle
        // steps as rmv; each poller is signalled after its cond_locker is released.
        nucleus.arrays_locker.lock();
        for (int i = 0; i < nucleus.length; ++i) {
            mm_nuclear nuclear = nucleus.arrays[i];
            nuclear.cond_locker.lock();
            // The walk goes over a copy of the map, because fd_rmv_poll removes each connection
            // from the map itself while the loop runs.
            Iterator<Map.Entry<Integer, Object>> itr = new TreeMap<Integer, Object>(nuclear.rbtree_visible.rbtree_m).entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Integer, Object> n = itr.next();
                mm_tcp tcp = (mm_tcp) n.getValue();
                tcp.lock();
                nuclear.fd_rmv_poll(tcp.socket.socket, tcp);
                tcp.unlock();
                event_tcp_alloc.event_tcp_relax(this, tcp);
                tcp.destroy();
                pool_locker.lock();
                pool_element.recycle(tcp);
                pool_locker.unlock();
            }
            nuclear.cond_locker.unlock();
            nuclear.fd_poll_signal();
        }
        nucleus.arrays_locker.unlock();
    }

    public void shutdown_tcp(mm_tcp tcp) {
        // shut down both directions
        tcp.shutdown_socket(mm_os_socket.MM_BOTH_SHUTDOWN);
    }
}
