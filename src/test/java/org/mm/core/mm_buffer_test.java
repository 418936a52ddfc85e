/*
 * Tests the byte-level helpers: mm_streambuf growth, compaction and removal, little-endian integer
 * codecs, packet head encoding, splitting whole packets out of TCP and UDP bytes, logger output
 * and callback, per-thread mm_errno, and mm_pool_element hooks. Expected values are derived by
 * hand from small inputs, so each assertion pins down an exact size or pointer position.
 */
package org.mm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mm.net.mm_buffer_packet;
import org.mm.net.mm_packet;

public class mm_buffer_test {
    /**
     * Byte i holds seed + i, which wraps past 255, so every position can be checked against its
     * source.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; ++i) {
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    @Test
    public void streambuf_grows_and_reads_back_what_was_put() {
        mm_streambuf s = new mm_streambuf();
        s.init();
        byte[] in = bytes(3000, 7);
        s.sputn(in, 0, in.length);
        // 3000 bytes round the capacity up to 3072, a multiple of 1024.
        assertEquals(3072, s.size);
        byte[] out = new byte[1000];
        s.sgetn(out, 0, 1000);
        assertArrayEquals(java.util.Arrays.copyOf(in, 1000), out);
        // removeget drops the 1000 bytes already read and moves the 2000 unread ones to the front.
        s.removeget();
        assertEquals(0, s.gptr);
        assertEquals(2000, s.size());
        out = new byte[2000];
        s.sgetn(out, 0, 2000);
        assertArrayEquals(java.util.Arrays.copyOfRange(in, 1000, 3000), out);
    }

    @Test
    public void streambuf_removes_read_bytes_and_unread_ones_from_either_end() {
        mm_streambuf s = new mm_streambuf();
        s.init();
        s.sputn(bytes(10, 0), 0, 10);
        s.gbump(2);
        // With gptr at 2, removeget_size(3) drops the 2 read bytes and 3 more: 5 bytes remain,
        // starting with the value 5.
        s.removeget_size(3);
        assertEquals(0, s.gptr);
        assertEquals(5, s.pptr);
        assertEquals(5, s.buff[0]);
        s.gbump(1);
        // With gptr at 1, removeput_size(3) takes 3 bytes off the put end, moving pptr from 5 to
        // 2.
        s.removeput_size(3);
        assertEquals(1, s.gptr);
        assertEquals(2, s.pptr);
        // removeput drops every unread byte, so size() becomes 0 while gptr stays at 1.
        s.removeput();
        assertEquals(1, s.gptr);
        assertEquals(0, s.size());
    }

    @Test
    public void streambuf_resizes_as_its_comments_work_through() {
        mm_streambuf s = new mm_streambuf();
        s.init();
        s.add_size(3072);
        s.sputn(bytes(100, 1), 0, 100);
        // With only 100 bytes in 3072, try_decrease(100) leaves the capacity unchanged.
        s.try_decrease(100);
        assertEquals(3072, s.size);

        s = new mm_streambuf();
        s.init();
        s.pptr = 1000;
        // pptr 1000 plus 100 more does not fit in 1024, so the capacity grows to 2048.
        s.try_increase(100);
        assertEquals(2048, s.size);

        // under one page of data that fits once compacted: moved to the front, not grown
        s = new mm_streambuf();
        s.init();
        s.sputn(bytes(900, 3), 0, 900);
        s.gbump(800);
        // 100 unread bytes plus 300 fit in 1024, so the data moves to the front. buff[0] becomes
        // the byte that was at index 800.
        s.aligned_memory(300);
        assertEquals(1024, s.size);
        assertEquals(0, s.gptr);
        assertEquals(100, s.pptr);
        assertEquals((byte) (3 + 800), s.buff[0]);
        // no room even when compacted: grown
        s.aligned_memory(1000);
        // 100 unread bytes plus 1000 exceed 1024, so the capacity grows to 2048.
        assertEquals(2048, s.size);
    }

    @Test
    public void byte_codecs_are_little_endian_and_signed() {
        byte[] b = new byte[8];
        // 0x1234 is stored low byte first: 0x34, then 0x12.
        mm_byte.le_le_int16_encode_bytes(b, 0, (short) 0x1234);
        assertEquals(0x34, b[0]);
        assertEquals(0x12, b[1]);
        mm_byte.le_le_int16_encode_bytes(b, 0, (short) -1);
        assertEquals(-1, mm_byte.le_le_int16_decode_bytes(b, 0));
        // At offset 1 the low byte 0x01 goes to b[1], and decoding gives back the negative value.
        mm_byte.le_le_int32_encode_bytes(b, 1, 0x80000001);
        assertEquals(0x01, b[1]);
        assertEquals(0x80000001, mm_byte.le_le_int32_decode_bytes(b, 1));
        mm_byte.le_le_int64_encode_bytes(b, 0, 0x8070605040302010L);
        assertEquals(0x10, b[0]);
        // The high byte is cast because Java bytes are signed.
        assertEquals((byte) 0x80, b[7]);
        assertEquals(0x8070605040302010L, mm_byte.le_le_int64_decode_bytes(b, 0));
    }

    /**
     * The layout is a 16-bit total size at 0, a 16-bit head size at 2, and mid at 4 when the head
     * has room for it.
     */
    static byte[] message(int size, int head_size, int mid) {
        byte[] b = new byte[size];
        mm_byte.le_le_int16_encode_bytes(b, 0, (short) size);
        mm_byte.le_le_int16_encode_bytes(b, 2, (short) head_size);
        if (head_size >= 4) {
            mm_byte.le_le_int32_encode_bytes(b, 4, mid);
        }
        return b;
    }

    @Test
    public void packet_head_encodes_and_decodes_its_fields() {
        mm_packet p = new mm_packet();
        p.hbuff.malloc(24);
        p.phead.mid = 0x01020304;
        p.phead.pid = -2;
        p.phead.sid = Long.MIN_VALUE;
        p.phead.uid = 99;
        p.head_encode(p.hbuff, p.phead);
        // mid is encoded low byte first, so the first head byte is 0x04.
        assertEquals(0x04, p.hbuff.buffer[0]);
        mm_packet q = new mm_packet();
        q.head_decode(p.hbuff, q.phead);
        assertEquals(0x01020304, q.phead.mid);
        assertEquals(-2, q.phead.pid);
        assertEquals(Long.MIN_VALUE, q.phead.sid);
        assertEquals(99, q.phead.uid);
    }

    @Test
    public void buffer_packet_takes_a_whole_message_and_rejects_bad_ones() {
        List<String> seen = new ArrayList<>();
        mm_packet.tcp_callBack tcp = (obj, p) -> seen.add("tcp " + p.phead.mid + " body " + p.bbuff.length);
        // 40 bytes less the two 2-byte size fields and a 24-byte head leave a 12-byte body.
        assertEquals(0, mm_buffer_packet.handle_tcp(message(40, 24, 5), 0, 40, tcp, null));
        // 39 of 40 bytes return 0 and call nothing, which is why seen has no entry for mid 6.
        assertEquals(0, mm_buffer_packet.handle_tcp(message(40, 24, 6), 0, 39, tcp, null));
        // A head size of 25 is rejected with -1 and no callback.
        assertEquals(-1, mm_buffer_packet.handle_tcp(message(40, 25, 7), 0, 40, tcp, null));
        assertEquals(0, mm_buffer_packet.handle_udp(message(30, 24, 8), 0, 30, (obj, p, remote) -> seen.add("udp " + p.phead.mid), null, null));
        // 4 + 27 is 31 bytes, more than the 30 the message declares, so the result is -1.
        assertEquals(-1, mm_buffer_packet.handle_udp(message(30, 27, 8), 0, 30, (obj, p, remote) -> seen.add("bad"), null, null));
        assertEquals("[tcp 5 body 12, udp 8]", seen.toString());
    }

    @Test
    public void logger_prints_a_marked_line_or_hands_it_to_the_assigned_callback() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped to capture the default printing and is restored in finally even if
        // a log call throws.
        System.setOut(new PrintStream(captured, true));
        try {
            mm_logger.logW("careful");
            mm_logger.logV("chatty");
        } finally {
            System.setOut(out);
        }
        // Each line is the level number, the mark and the message: 5 for W and 10 for V.
        assertEquals(" 5 W careful\n 10 V chatty\n", captured.toString());

        List<String> lines = new ArrayList<>();
        // The current callback is kept so the finally block can put it back for the other tests.
        mm_logger.mm_logger_callback_default previous = (mm_logger.mm_logger_callback_default) mm_logger.instance().callback;
        mm_logger.assign_callback(new mm_logger.mm_logger_callback_default() {
            @Override
            public void EventLogger(Object obj, int lvl, String message) {
                lines.add(lvl + " " + mm_logger.level_mark_by_lvl(lvl).m + " " + message);
            }
        });
        try {
            mm_logger.logE("bad");
            mm_logger.logU("what");
        } finally {
            mm_logger.assign_callback(previous);
        }
        // The callback gets level 3 for logE and 0 for logU instead of the printed form.
        assertEquals("[3 E bad, 0 U what]", lines.toString());
    }

    @Test
    public void errno_is_kept_per_thread() throws Exception {
        mm_errno.set_code(11);
        Thread t = new Thread(() -> mm_errno.set_code(88));
        t.start();
        t.join();
        // The other thread's 88 does not change this thread's 11.
        assertEquals(11, mm_errno.get_code());
    }

    public static class element {
        public int id = 0;
    }

    @Test
    public void pool_element_produces_and_recycles_through_its_callbacks() {
        mm_pool_element pool = new mm_pool_element();
        pool.init();
        pool.assign_element_type(element.class);
        List<String> seen = new ArrayList<>();
        mm_pool_element.mm_pool_element_callback callback = new mm_pool_element.mm_pool_element_callback() {
            @Override
            public void alloc(Object obj, Object u, Object v) {
                // u is the callback's obj and v is the new element. The id is set to the number of
                // hook calls so far, which is 1.
                seen.add("alloc " + u + " " + (null != v));
                if (null != v) {
                    ((element) v).id = seen.size();
                }
            }

            @Override
            public void relax(Object obj, Object u, Object v) {
                seen.add("relax " + ((element) v).id);
            }
        };
        callback.obj = "owner";
        // clone carries obj over to the copy.
        assertEquals("owner", ((mm_pool_element.mm_pool_element_callback) callback.clone()).obj);
        pool.assign_callback(callback);
        element e = (element) pool.produce();
        assertEquals(1, e.id);
        pool.recycle(e);
        assertEquals("[alloc owner true, relax 1]", seen.toString());

        // a type that cannot be made gives null, and the alloc hook still sees it
        pool.assign_element_type(Runnable.class);
        // Runnable cannot be instantiated, so produce gives null, and alloc still runs with v
        // null.
        assertNull(pool.produce());
        assertEquals("[alloc owner true, relax 1, alloc owner false]", seen.toString());
    }
}
