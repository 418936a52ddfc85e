/*
 * A queue test pushes framed packets into mm_mq_tcp, pops them while later ones are still being
 * pushed, and then drains the rest with thread_handle. Packets with mid 5 go to the handler
 * assigned for that mid and all others go to the fallback callback, which also receives the object
 * passed to push. The test checks that every body arrives whole and in push order.
 */
package org.mm.net;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.mm.core.mm_streambuf;

public class mm_mq_tcp_test {
    static mm_packet packet(int mid, String body) {
        mm_streambuf buf = new mm_streambuf();
        buf.init();
        mm_packet pack = new mm_packet();
        mm_packet.mm_packet_head head = new mm_packet.mm_packet_head();
        head.mid = mid;
        mm_streambuf_packet.encode_message_string(buf, body, head, pack);
        return pack;
    }

    @Test
    public void packets_pushed_and_popped_interleaved_over_many_chunks_keep_their_bytes() {
        mm_mq_tcp queue = new mm_mq_tcp();
        queue.init();
        ArrayList<String> seen = new ArrayList<>();
        // Only mid 5 has a handler of its own, so every fourth packet (n = 0, 4, 8 and so on)
        // lands here and is recorded under "h5" instead of its push object.
        queue.assign_callback(5, (obj, u, p) -> seen.add("h5:" + new String(p.bbuff.buffer, p.bbuff.offset, p.bbuff.length)));
        mm_mq_tcp.mm_mq_tcp_callback fallback = new mm_mq_tcp.mm_mq_tcp_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p) {
                seen.add(obj + ":" + new String(p.bbuff.buffer, p.bbuff.offset, p.bbuff.length));
            }
        };
        queue.assign_queue_tcp_callback(fallback);

        ArrayList<String> expected = new ArrayList<>();
        // one packet stays queued while the next is pushed, so chunks are read and written at once
        queue.assign_max_poper_number(0);
        for (int n = 0; n < 120; ++n) {
            // bodies of varied length so that frames cross chunk ends
            StringBuilder body = new StringBuilder("m" + n + "-");
            // The filler length (n * 137) % 700 jumps around, for example 685 characters for n = 5
            // and 122 for n = 6.
            for (int k = 0; k < (n * 137) % 700; ++k) {
                body.append((char) ('a' + (n + k) % 26));
            }
            int mid = n % 4 == 0 ? 5 : 6;
            queue.push("c" + n, packet(mid, body.toString()));
            expected.add((mid == 5 ? "h5" : "c" + n) + ":" + body);
            // From the second push on, each push is followed by a pop, so reading and writing of
            // the queue interleave.
            if (n > 0) {
                queue.pop();
            }
        }
        // Raising the limit lets one thread_handle call handle every packet still queued, after
        // which seen must equal expected in push order.
        queue.assign_max_poper_number(1000);
        queue.thread_handle();
        assertEquals(expected, seen);
        queue.destroy();
    }
}
