package org.mm.net;

import org.mm.core.mm_os_socket;
import org.mm.core.mm_streambuf;

/**
 * One TCP connection: its socket, a receive and a send stream buffer, and the callback that gets
 * the received bytes. It takes no lock itself; owners hold lock() around shared use.
 */
public class mm_tcp {
    /**
     * clone uses Object.clone, so the copy keeps the runtime subclass with its handle and broken
     * overrides; obj is shared by reference.
     */
    public static class mm_tcp_callback implements Cloneable {
        public Object obj = null;

        /**
         * buffer, offset and length are the bytes just read, inside buff_recv.
         */
        public int handle(Object obj, byte[] buffer, int offset, int length) {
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
            mm_tcp_callback o = null;
            try {
                o = (mm_tcp_callback) super.clone();
                o.obj = this.obj;
            } catch (CloneNotSupportedException e) {
                // Not reached, since the class implements Cloneable; the method would then return
                // null.
                e.printStackTrace();
            }
            return o;
        }
    }

    public mm_socket socket = new mm_socket();
    public mm_streambuf buff_recv = new mm_streambuf();
    public mm_streambuf buff_send = new mm_streambuf();
    public mm_tcp_callback callback = new mm_tcp_callback();

    public mm_tcp() {
    }

    public void init() {
        this.socket.init();
        this.buff_recv.init();
        this.buff_send.init();
        this.callback.init();
    }

    /**
     * Closes a channel that is still held before the references are dropped.
     */
    public void destroy() {
        this.socket.close_socket();
        this.socket.destroy();
        this.buff_recv.destroy();
        this.buff_send.destroy();
        this.callback.destroy();
    }

    public void lock() {
        // The lock lives on the mm_socket, so everything holding the same socket shares it.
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

    public void assign_callback(mm_tcp_callback callback) {
        this.callback = callback;
    }

    public void fopen_socket() {
        this.socket.set_addr_type(mm_socket.MM_ADDR_CLIENT);
        this.socket.fopen_socket(mm_os_socket.MM_AF_INET6, mm_os_socket.SOCK_STREAM, 0);
    }

    public int connect() {
        return this.socket.connect();
    }

    public void close_socket() {
        this.socket.close_socket();
    }

    public void shutdown_socket(int opcode) {
        this.socket.shutdown_socket(opcode);
    }

    public void streambuf_reset() {
        this.buff_recv.reset();
        this.buff_send.reset();
    }

    /**
     * Reads what the channel has into buff_recv and hands the new bytes to callback.handle. At end
     * of stream, on a read error or when handle returns -1 (an invalid frame) the channel is
     * closed, the reference kept, and broken is called.
     */
    public void handle_recv() {
        this.buff_recv.aligned_memory(mm_socket.MM_SOCKET_PAGE_SIZE);
        int offset = this.buff_recv.pptr;
        int rt = this.socket.recv(this.buff_recv.buff, offset, this.buff_recv.size - offset, 0);
        // A recv result of 0 neither reaches handle nor closes the channel.
        if (0 < rt) {
            // pbump comes first so buff_recv already holds the new bytes when handle splits them
            // into packets.
            this.buff_recv.pbump(rt);
            rt = this.callback.handle(this, this.buff_recv.buff, offset, rt);
        }
        if (-1 == rt) {
            this.socket.close_socket_event();
            this.callback.broken(this);
        }
    }

    public void handle_send() {
        this.flush_send();
    }

    /**
     * Appends to buff_send, then flushes it.
     */
    public int buffer_send(byte[] buffer, int offset, int length) {
        // Appends after any bytes still unsent, so send order is kept.
        this.buff_send.sputn(buffer, offset, length);
        return this.flush_send();
    }

    /**
     * Writes buff_send's unread bytes: the count written, 0 when none could go, -1 on error.
     */
    public int flush_send() {
        int rt = 0;
        int size = this.buff_send.size();
        if (0 < size) {
            rt = this.socket.send(this.buff_send.buff, this.buff_send.gptr, size, 0);
            if (0 < rt) {
                this.buff_send.gbump(rt);
                // Reset only when every queued byte has gone, so nothing unsent is dropped.
                if (0 == this.buff_send.size()) {
                    this.buff_send.reset();
                }
            }
        }
        // A partial write returns its count and leaves the rest in buff_send for the next flush.
        return rt;
    }
}
