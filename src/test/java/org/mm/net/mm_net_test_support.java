package org.mm.net;

import java.net.ServerSocket;

import org.mm.core.mm_streambuf;

/**
 * Helpers shared by the network tests: a free loopback port and framing.
 */
public class mm_net_test_support {
    public static int free_port() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static byte[] frame(int mid, String body) {
        mm_streambuf buf = new mm_streambuf();
        buf.init();
        mm_packet.mm_packet_head head = new mm_packet.mm_packet_head();
        head.mid = mid;
        mm_streambuf_packet.encode_message_string(buf, body, head, new mm_packet());
        byte[] b = new byte[buf.size()];
        buf.sgetn(b, 0, b.length);
        return b;
    }

    public static String body(mm_packet p) {
        return new String(p.bbuff.buffer, p.bbuff.offset, p.bbuff.length);
    }
}
