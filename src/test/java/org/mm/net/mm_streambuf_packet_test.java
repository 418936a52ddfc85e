/*
 * Tests encode frames with encode_message_string into an mm_streambuf and read them back with
 * handle_tcp, which passes each complete frame to a callback and returns a status code. The cases
 * cover head fields that round-trip, a partial frame that stays buffered, a head length over 24
 * that is rejected, and packet copies into targets whose buffers have offsets.
 */
package org.mm.net;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.mm.core.mm_streambuf;

public class mm_streambuf_packet_test {
    static mm_packet.mm_packet_head head(int mid, int pid, long sid, long uid) {
        mm_packet.mm_packet_head h = new mm_packet.mm_packet_head();
        h.mid = mid;
        h.pid = pid;
        h.sid = sid;
        h.uid = uid;
        return h;
    }

    static String body(mm_packet p) {
        return new String(p.bbuff.buffer, p.bbuff.offset, p.bbuff.length);
    }

    @Test
    public void encoded_messages_are_read_back_whole_and_a_partial_one_waits() {
        mm_streambuf buf = new mm_streambuf();
        buf.init();
        mm_packet pack = new mm_packet();
        mm_streambuf_packet.encode_message_string(buf, "hello", head(7, 8, 9L, 10L), pack);
        // The second head uses a mid with high bits set, negative pid and sid, and a uid above 32
        // bits, and all of them must come back unchanged.
        mm_streambuf_packet.encode_message_string(buf, "world!", head(0x0F000001, -1, -2L, 1L << 40), pack);
        // a third frame of which only 3 bytes have arrived
        buf.sputn(new byte[] { 40, 0, 24 }, 0, 3);

        ArrayList<String> seen = new ArrayList<>();
        int code = mm_streambuf_packet.handle_tcp(buf, (obj, p) -> seen.add(p.phead.mid + "/" + p.phead.pid
                + "/" + p.phead.sid + "/" + p.phead.uid + ":" + body(p)), null);

        // Status 0 with two packets handed over; the 3 bytes of the partial third frame stay in
        // the buffer for the next read.
        assertEquals(0, code);
        assertEquals("7/8/9/10:hello", seen.get(0));
        assertEquals(0x0F000001 + "/-1/-2/" + (1L << 40) + ":world!", seen.get(1));
        assertEquals(2, seen.size());
        assertEquals(3, buf.size());
    }

    @Test
    public void a_head_over_24_bytes_is_rejected_and_left_unread() {
        mm_streambuf buf = new mm_streambuf();
        buf.init();
        // A 29-byte frame whose first byte is its length and whose byte at index 2 is a head
        // length of 25, one more than allowed.
        byte[] frame = new byte[4 + 25];
        frame[0] = (byte) frame.length;
        frame[2] = 25;
        buf.sputn(frame, 0, frame.length);
        ArrayList<mm_packet> seen = new ArrayList<>();
        // The rejection returns -1, hands over no packet and consumes nothing, so all 29 bytes
        // remain.
        assertEquals(-1, mm_streambuf_packet.handle_tcp(buf, (obj, p) -> seen.add(p), null));
        assertEquals(0, seen.size());
        assertEquals(frame.length, buf.size());
    }

    @Test
    public void a_copy_into_a_packet_with_offsets_lands_behind_them() {
        mm_streambuf buf = new mm_streambuf();
        buf.init();
        mm_packet pack = new mm_packet();
        mm_streambuf_packet.encode_message_string(buf, "abc", head(7, 0, 0L, 0L), pack);
        mm_packet[] targets = { new mm_packet(), new mm_packet() };
        // Nonzero offsets in both buffers check that copy_alloc and copy_realloc write behind the
        // offsets, so head and body still read back through offset and length.
        for (mm_packet t : targets) {
            t.init();
            t.hbuff.offset = 4;
            t.bbuff.offset = 5;
        }
        pack.copy_alloc(targets[0]);
        pack.copy_realloc(targets[1]);
        for (mm_packet t : targets) {
            assertEquals(7, t.phead.mid);
            assertEquals("abc", body(t));
        }
    }
}
