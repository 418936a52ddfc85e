/*
 * Holds one message as a head of four numeric fields plus a header buffer and a body buffer.
 * head_encode writes the fields into a 24-byte little-endian image and copies it into hbuff;
 * head_decode reads hbuff back into the fields. The copy methods size the target's buffers as
 * offset plus the source length, copy both buffers, and rebuild the target head from its copied
 * header bytes. The shadow and free methods only attach or drop the byte arrays.
 */
package org.mm.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.mm.core.mm_byte_buffer;

public class mm_packet {

    public static final int MM_MSG_SIZE_BIT_NUM = 16;
    /**
     * High and low 16-bit halves of a 32-bit word, matching MM_MSG_SIZE_BIT_NUM.
     */
    public static final int MM_MSG_HEAD_H_MASK = 0xFFFF0000;
    public static final int MM_MSG_HEAD_L_MASK = 0x0000FFFF;

    public static final int MM_MSG_BASE_HEAD_SIZE = 4;
    /**
     * 24 bytes are mid and pid (4 each) followed by sid and uid (8 each), in that order.
     */
    public static final int MM_MSG_COMM_HEAD_SIZE = 24;
    public static final int MM_PACKET_PAGE_SIZE = 1024;

    // call back
    public interface tcp_callBack {
        void handle_tcp(Object u, mm_packet tp);
    }

    public interface udp_callBack {
        void handle_udp(Object u, mm_packet ptr, mm_sockaddr addr);
    }

    public static class mm_packet_head {
        public int mid = 0;
        public int pid = 0;
        public long sid = 0;
        public long uid = 0;

        public void init() {
            mid = 0;
            pid = 0;
            sid = 0;
            uid = 0;
        }

        public void destroy() {
            mid = 0;
            pid = 0;
            sid = 0;
            uid = 0;
        }

        public void reset() {
            mid = 0;
            pid = 0;
            sid = 0;
            uid = 0;
        }
    }

    public mm_packet_head phead = new mm_packet_head();
    public mm_byte_buffer hbuff = new mm_byte_buffer();
    public mm_byte_buffer bbuff = new mm_byte_buffer();

    public void init() {
        phead.init();
        hbuff.init();
        bbuff.init();
    }

    public void destroy() {
        phead.destroy();
        hbuff.destroy();
        bbuff.destroy();
    }

    public void reset() {
        phead.reset();
        hbuff.reset();
        bbuff.reset();
    }

    public void head_base_zero() {
        phead.reset();
    }

    public void head_base_copy(mm_packet r) {
        // Assigns the reference, so both packets share one head object and a later change through
        // either one shows in both.
        phead = r.phead;
    }

    // decode into this packet's head
    public void head_decode(mm_byte_buffer hbuff, mm_packet_head phead) {
        byte[] buffer = new byte[MM_MSG_COMM_HEAD_SIZE];
        // Copies hbuff.length bytes into a 24-byte scratch array; a shorter header leaves the rest
        // zero.
        System.arraycopy(hbuff.buffer, hbuff.offset, buffer, 0, hbuff.length);
        ByteBuffer byte_buffer = ByteBuffer.wrap(buffer);
        // Little-endian, so a mid of 1 is read from the bytes 01 00 00 00.
        byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.phead.mid = byte_buffer.getInt();
        this.phead.pid = byte_buffer.getInt();
        this.phead.sid = byte_buffer.getLong();
        this.phead.uid = byte_buffer.getLong();
    }

    // encode this packet's head
    public void head_encode(mm_byte_buffer hbuff, mm_packet_head phead) {
        byte[] buffer = new byte[MM_MSG_COMM_HEAD_SIZE];
        ByteBuffer byte_buffer = ByteBuffer.wrap(buffer);
        byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte_buffer.putInt(this.phead.mid);
        byte_buffer.putInt(this.phead.pid);
        byte_buffer.putLong(this.phead.sid);
        byte_buffer.putLong(this.phead.uid);
        // Only hbuff.length bytes of the 24-byte image land in hbuff at its offset.
        System.arraycopy(buffer, 0, hbuff.buffer, hbuff.offset, hbuff.length);
    }

    public void copy_realloc(mm_packet t) {
        // alloc
        t.hbuff.buffer = new byte[t.hbuff.offset + hbuff.length];
        t.bbuff.buffer = new byte[t.bbuff.offset + bbuff.length];
        copy_weak(t);
    }

    public void copy_alloc(mm_packet t) {
        // alloc
        t.hbuff.buffer = new byte[t.hbuff.offset + hbuff.length];
        t.bbuff.buffer = new byte[t.bbuff.offset + bbuff.length];
        copy_weak(t);
    }

    /**
     * Expects t's arrays to be large enough already; it sets t's lengths, copies both buffers,
     * then decodes t's own header into t.phead.
     */
    public void copy_weak(mm_packet t) {
        mm_packet_head phead = new mm_packet_head();
        // copy hbuff
        // copy bbuff
        t.hbuff.length = hbuff.length;
        t.bbuff.length = bbuff.length;
        System.arraycopy(hbuff.buffer, hbuff.offset, t.hbuff.buffer, t.hbuff.offset, hbuff.length);
        System.arraycopy(bbuff.buffer, bbuff.offset, t.bbuff.buffer, t.bbuff.offset, bbuff.length);
        t.head_decode(t.hbuff, phead);
    }

    public void free_copy_realloc() {
        hbuff.buffer = null;
        bbuff.buffer = null;
        reset();
    }

    public void free_copy_alloc() {
        hbuff.buffer = null;
        bbuff.buffer = null;
        reset();
    }

    public void shadow_alloc() {
        // Arrays hold exactly length bytes, leaving no room in front for any offset.
        hbuff.buffer = new byte[hbuff.length];
        bbuff.buffer = new byte[bbuff.length];
    }

    public void shadow_free() {
        hbuff.buffer = null;
        bbuff.buffer = null;
    }

}
