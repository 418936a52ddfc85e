/*
 * Wraps one datagram socket so that incoming datagrams reach a replaceable callback and outgoing
 * data goes out either directly or from a send buffer. Setup goes through init, the address assign
 * calls and fopen_socket, and destroy releases the socket, both buffers and the callback.
 * handle_recv reads one datagram into buff_recv and passes it, with the sender in ss_recv, to
 * callback.handle. buffer_send and flush_send both end in socket.send_dgram. The socket carries
 * the channel, addresses, context and lock, and the methods here delegate to it.
 */
package org.mm.net;

import org.mm.core.mm_errno;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_streambuf;

/**
 * One UDP endpoint: a DatagramChannel socket, stream buffers and the callback that gets each
 * received datagram with its sender. It takes no lock itself.
 */
public class mm_udp {
    /**
     * Receive room reserved before each read: 65536 bytes, enough for any datagram a 16-bit UDP
     * length field allows.
     */
    public static final int MM_UDP_DATAGRAM_SIZE = 65536;

    /**
     * Both hooks do nothing and return 0 unless overridden. obj is a slot for the owner, and init
     * and destroy set it to null.
     */
    public static class mm_udp_callback implements Cloneable {
        public Object obj = null;

        public int handle(Object obj, byte[] buffer, int offset, int length, mm_sockaddr remote) {
            return 0;
        }

        public int broken(Object obj) {
            return 0;
        }

        public void init() {
            this.obj = null;
        }

        public void destroy() {
            this.obj = null;
        }

        @Override
        public Object clone() {
            // The copy is shallow, so both callbacks share one obj. If super.clone throws, the
            // trace is printed and null is returned.
            mm_udp_callback o = null;
            try {
                o = (mm_udp_callback) super.clone();
                o.obj = this.obj;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return o;
        }
    }

    public mm_socket socket = new mm_socket();
    public mm_streambuf buff_recv = new mm_streambuf();
    public mm_streambuf buff_send = new mm_streambuf();
    /**
     * assign_callback replaces this object, and init and destroy then act on whichever callback is
     * assigned at that moment.
     */
    public mm_udp_callback callback = new mm_udp_callback();
    /**
     * The sender of the last datagram, filled again by each handle_recv.
     */
    public mm_sockaddr ss_recv = new mm_sockaddr();
    public int unique_id = 0;

    public void init() {
        this.socket.init();
        this.buff_recv.init();
        this.buff_send.init();
        this.callback.init();
        this.unique_id = 0;
    }

    public void destroy() {
        this.socket.destroy();
        this.buff_recv.destroy();
        this.buff_send.destroy();
        this.callback.destroy();
        this.unique_id = 0;
    }

    public void lock() {
        this.socket.lock();
    }

    public void unlock() {
        this.socket.unlock();
    }

    public void assign_native(String node, int port) {
        this.socket.assign_native(node, port);
    }

    public void assign_remote(String node, int port) {
        this.socket.assign_remote(node, port);
    }

    public void assign_native_storage(mm_sockaddr ss_native) {
        this.socket.assign_native_storage(ss_native);
    }

    public void assign_remote_storage(mm_sockaddr ss_remote) {
        this.socket.assign_remote_storage(ss_remote);
    }

    /**
     * The reference is stored, not copied, so destroy later clears obj on the caller's own object.
     */
    public void assign_callback(mm_udp_callback callback) {
        this.callback = callback;
    }

    public void set_context(Object u) {
        this.socket.set_context(u);
    }

    public Object get_context() {
        return this.socket.get_context();
    }

    public void fopen_socket() {
        // The address type is marked as client before an IPv6 datagram socket is opened.
        this.socket.set_addr_type(mm_socket.MM_ADDR_CLIENT);
        this.socket.fopen_socket(mm_os_socket.MM_AF_INET6, mm_os_socket.SOCK_DGRAM, 0);
    }

    public void close_socket() {
        this.socket.close_socket();
    }

    /**
     * Any unflushed bytes in buff_send are dropped along with the received ones.
     */
    public void streambuf_reset() {
        this.buff_recv.reset();
        this.buff_send.reset();
    }

    /**
     * Receives one datagram into the emptied buff_recv and hands it to callback.handle with its
     * sender. Nothing pending (code 11) returns quietly; any other error calls broken.
     */
    public void handle_recv() {
        // On a closed or never opened socket the method returns before the buffers are touched,
        // and no hook runs.
        if (mm_os_socket.MM_INVALID_SOCKET == this.socket.socket) {
            return;
        }
        // Resetting first makes every datagram start at offset 0, which matches the 0 passed to
        // handle.
        this.buff_recv.reset();
        this.buff_recv.aligned_memory(MM_UDP_DATAGRAM_SIZE);
        // The length given is the capacity field size, not the unread count size(), so the whole
        // reserved room is offered.
        int rt = this.socket.recv_dgram(this.buff_recv.buff, 0, this.buff_recv.size, 0, this.ss_recv);
        if (0 <= rt) {
            // pbump marks rt bytes as written, so buff_recv.size() equals the datagram length
            // while handle runs. An empty datagram still reaches handle, with length 0.
            this.buff_recv.pbump(rt);
            this.callback.handle(this, this.buff_recv.buff, 0, rt, this.ss_recv);
        } else if (mm_errno.MM_EAGAIN != mm_errno.get_code()) {
            this.callback.broken(this);
        }
    }

    public void handle_send() {
    }

    /**
     * Sends the bytes now as one datagram to remote.
     */
    public int buffer_send(byte[] buffer, int offset, int length, mm_sockaddr remote) {
        // Nothing is buffered here; the result of send_dgram is returned unchanged.
        return this.socket.send_dgram(buffer, offset, length, 0, remote);
    }

    /**
     * Sends buff_send's unread bytes as one datagram: the count sent, 0 when none, -1 on error.
     */
    public int flush_send(mm_sockaddr remote) {
        int rt = 0;
        int size = this.buff_send.size();
        if (0 < size) {
            // Sending starts at gptr, so bytes already read out of buff_send are not sent.
            rt = this.socket.send_dgram(this.buff_send.buff, this.buff_send.gptr, size, 0, remote);
            // Only a positive count empties the buffer. On 0 or -1 the bytes stay for a later
            // flush_send. For example, 120 unread bytes with a return of 120 leave size() at 0.
            if (0 < rt) {
                this.buff_send.reset();
            }
        }
        return rt;
    }
}
