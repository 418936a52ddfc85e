/*
 * Exercises the UDP networking layer over loopback. Before each test a headset is bound to a free
 * port, started and set to answer MID_ASK and to record every other mid in the shared events list,
 * and after each test it is shut down, joined and destroyed. The tests send datagrams to it from
 * raw sockets, from an mm_net_udp client and from an mm_gl_udp that binds by itself, then wait
 * until the expected events appear. The last two tests check that a stop racing a join is not
 * lost, and check mm_socket bind failure and recv_dgram lengths directly.
 */
package org.mm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mm.net.mm_net_test_support.body;
import static org.mm.net.mm_net_test_support.frame;
import static org.mm.net.mm_net_test_support.free_port;
import static org.mm.net.mm_net_test_support.stop_while_queued;
import static org.mm.core.mm_time_test_support.wait_for;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class mm_udp_test {
    /**
     * Only MID_ASK gets its own headset callback, so any other mid, such as 9, reaches the headset
     * default callback.
     */
    static final int MID_ASK = 1;
    static final int MID_ANSWER = 2;

    /**
     * Callbacks append from socket threads while the test thread polls through wait_for, so the
     * list must tolerate concurrent reads and writes.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    mm_headset headset;
    int port;

    /**
     * A headset whose handler for MID_ASK answers the sender MID_ANSWER with the body upper-cased.
     */
    @Before
    public void start_headset() throws Exception {
        port = free_port();
        headset = new mm_headset();
        headset.init();
        // The bracketed 2 matches the get_length() of 2 asserted in the first test, and the two
        // reading threads noted in the second.
        headset.assign_parameters("127.0.0.1-" + port + "[2]");
        // The callback's obj is the receiving mm_udp, so the answer goes out through the same
        // socket back to the sender's remote address.
        headset.assign_callback(MID_ASK, (obj, u, p, remote) -> {
            byte[] answer = frame(MID_ANSWER, body(p).toUpperCase());
            ((mm_udp) obj).buffer_send(answer, 0, answer.length, remote);
        });
        // Records the mid, body and sender port, so tests can check both dispatch and the reported
        // remote address.
        headset.assign_headset_callback(new mm_headset.mm_headset_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p, mm_sockaddr remote) {
                events.add("server other " + p.phead.mid + " " + body(p) + " from " + remote.port);
            }
        });
        // Open, bind, then start: the reading threads only begin after the socket is bound to the
        // chosen port.
        headset.fopen_socket();
        headset.bind();
        headset.start();
    }

    @After
    public void stop_headset() {
        headset.shutdown();
        headset.join();
        headset.destroy();
    }

    static void send_raw(DatagramSocket s, byte[] b, int port) throws Exception {
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void headset_dispatches_by_mid_and_answers_the_sender() throws Exception {
        assertEquals(2, headset.get_length());
        // The 5 second timeout makes receive throw instead of hanging if no answer comes.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            s.setSoTimeout(5000);
            send_raw(s, frame(MID_ASK, "hi"), port);
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            s.receive(reply);
            // Decodes the reply bytes as frames; exactly one frame, mid 2 with body "HI", is
            // expected.
            mm_buffer_packet.handle_tcp(reply.getData(), 0, reply.getLength(), (obj, p) -> events.add(p.phead.mid + " " + body(p)), null);
            assertEquals("[2 HI]", events.toString());

            // Mid 9 has no callback, so it lands in the default callback, and the recorded port
            // must equal this socket's local port.
            send_raw(s, frame(9, "x"), port);
            assertTrue(wait_for(() -> events.contains("server other 9 x from " + s.getLocalPort())));
        }
    }

    @Test
    public void a_datagram_is_handled_by_whole_frames_only() throws Exception {
        byte[] a = frame(9, "a");
        byte[] b = frame(9, "b");
        byte[] two = new byte[a.length + b.length];
        System.arraycopy(a, 0, two, 0, a.length);
        System.arraycopy(b, 0, two, a.length, b.length);
        // cut is frame a with its last byte dropped, so it holds no complete frame.
        byte[] cut = new byte[a.length - 1];
        System.arraycopy(a, 0, cut, 0, cut.length);
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            send_raw(s, cut, port);
            send_raw(s, two, port);
            send_raw(s, frame(9, "c"), port);
            // Exactly 3 events are expected: none from cut, a and b from the joined datagram, and
            // c.
            assertTrue(wait_for(() -> 3 == events.size()));
            String from = " from " + s.getLocalPort();
            // two mic threads read the socket, so the order is not kept
            assertEquals("[server other 9 a" + from + ", server other 9 b" + from + ", server other 9 c" + from + "]",
                    new java.util.TreeSet<>(events).toString());
        }
    }

    /**
     * Each lifecycle callback logs its name under the given prefix, so the test can check their
     * order among the answers.
     */
    mm_net_udp.mm_net_udp_callback recorder(String name) {
        return new mm_net_udp.mm_net_udp_callback() {
            @Override
            public void nready(Object obj) {
                events.add(name + " nready");
            }

            @Override
            public void finish(Object obj) {
                events.add(name + " finish");
            }

            @Override
            public void broken(Object obj) {
                events.add(name + " broken");
            }
        };
    }

    @Test
    public void net_udp_receives_through_its_selector_and_sends_both_ways() throws Exception {
        mm_sockaddr server = new mm_sockaddr();
        server.assign("127.0.0.1", port);
        mm_net_udp net_udp = new mm_net_udp();
        net_udp.init();
        net_udp.assign_native("127.0.0.1", 0);
        net_udp.assign_net_udp_callback(recorder("e"));
        net_udp.assign_callback(MID_ANSWER, (obj, u, p, remote) -> events.add("e answer " + body(p) + " from " + remote.port));
        byte[] ask = frame(MID_ASK, "one");
        // Sending before fopen_socket fails with -1.
        assertEquals(-1, net_udp.buffer_send(ask, 0, ask.length, server));

        net_udp.fopen_socket();
        net_udp.bind();
        net_udp.start();
        net_udp.buffer_send(ask, 0, ask.length, server);
        assertTrue(wait_for(() -> events.contains("e answer ONE from " + port)));

        // The udp lock is held across both writing "two" into buff_send and flushing it to the
        // server.
        net_udp.udp.lock();
        mm_packet.mm_packet_head head = new mm_packet.mm_packet_head();
        head.mid = MID_ASK;
        mm_streambuf_packet.encode_message_string(net_udp.udp.buff_send, "two", head, new mm_packet());
        net_udp.flush_send(server);
        net_udp.udp.unlock();
        assertTrue(wait_for(() -> events.contains("e answer TWO from " + port)));
        // Both lifecycle events come before either answer, and the answers keep their send order.
        assertEquals("[e nready, e finish, e answer ONE from " + port + ", e answer TWO from " + port + "]", events.toString());

        net_udp.shutdown();
        net_udp.join();
        net_udp.destroy();
    }

    @Test
    public void gl_udp_binds_by_itself_flushes_and_queues_packets() throws Exception {
        // A separate free port for gl_udp's own bind, distinct from the headset's port.
        int native_port = free_port();
        mm_gl_udp gl_udp = new mm_gl_udp();
        gl_udp.init();
        gl_udp.assign_n_default_callback(new mm_gl_udp.mm_gl_udp_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p, mm_sockaddr remote) {
                events.add("direct " + Integer.toHexString(p.phead.mid) + " " + body(p));
            }
        });
        gl_udp.assign_q_callback(MID_ANSWER, (obj, u, p, remote) -> events.add("queued answer " + body(p) + " from " + remote.port));
        gl_udp.assign_q_default_callback(new mm_mq_udp.mm_mq_udp_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p, mm_sockaddr remote) {
                events.add("queued " + Integer.toHexString(p.phead.mid));
            }
        });
        byte[] b = frame(MID_ASK, "x");
        // With no targets yet, the send is reported to the direct default callback with an empty
        // body rather than being sent.
        gl_udp.buffer_send(b, 0, b.length, new mm_sockaddr());
        assertEquals("[direct f000011 ]", events.toString());

        gl_udp.assign_native_target("127.0.0.1", native_port);
        gl_udp.assign_remote_target("127.0.0.1", port);
        // With the activate flag set, start makes gl_udp bind by itself and reach finally_state 0
        // once the f000012 event has appeared.
        gl_udp.assign_state_check_flag(mm_gl_udp.gl_udp_check_activate);
        gl_udp.start();
        // the state reads finished just before the finish callback runs
        assertTrue(wait_for(() -> events.contains("direct f000012 ")));
        assertEquals(0, gl_udp.finally_state());

        // Encoding happens under the flush lock; flush_signal then sends buff_send, and the
        // headset's answer, mid 2 "FLUSHED", arrives at the direct callback.
        gl_udp.flush_lock();
        mm_packet.mm_packet_head head = new mm_packet.mm_packet_head();
        head.mid = MID_ASK;
        mm_streambuf_packet.encode_message_string(gl_udp.net_udp.udp.buff_send, "flushed", head, new mm_packet());
        gl_udp.flush_unlock();
        gl_udp.flush_signal();
        assertTrue(wait_for(() -> events.contains("direct 2 FLUSHED")));

        // Running thread_handle on the test thread is what produces the queued events: the f000011
        // and f000012 packets go to the queue default callback, and the answer goes to the
        // MID_ANSWER queue callback.
        gl_udp.thread_handle();
        assertEquals("[direct f000011 , direct f000012 , direct 2 FLUSHED, queued f000011, queued f000012, queued answer FLUSHED from "
                + port + "]", events.toString());
        gl_udp.shutdown();
        gl_udp.join();
        gl_udp.destroy();
    }

    @Test
    public void a_stop_that_comes_as_join_takes_its_lock_is_not_lost() throws Exception {
        // stop_while_queued must report true, meaning a shutdown issued while join takes
        // signal_mutex still ends the join.
        assertTrue(stop_while_queued(headset.signal_mutex, headset::join, headset::shutdown));
    }

    @Test
    public void socket_reports_a_failed_server_bind_and_the_datagram_length_behind_an_offset() throws Exception {
        // The ServerSocket keeps a loopback port busy, so binding a server-type mm_socket to that
        // port has to return -1.
        try (java.net.ServerSocket busy = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mm_socket server = new mm_socket();
            server.init();
            server.set_addr_type(mm_socket.MM_ADDR_SERVER);
            server.fopen_socket(org.mm.core.mm_os_socket.MM_AF_INET6, org.mm.core.mm_os_socket.SOCK_STREAM, 0);
            server.assign_native("127.0.0.1", busy.getLocalPort());
            assertEquals(-1, server.bind());
            server.close_socket();
        }
        mm_socket s = new mm_socket();
        s.init();
        s.fopen_socket(org.mm.core.mm_os_socket.MM_AF_INET6, org.mm.core.mm_os_socket.SOCK_DGRAM, 0);
        int p = free_port();
        s.assign_native("127.0.0.1", p);
        assertEquals(0, s.bind());
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The sender is closed before reading, but the datagram already waits in s's receive
            // buffer.
            send_raw(sender, "hello".getBytes(), p);
        }
        mm_sockaddr remote = new mm_sockaddr();
        remote.init();
        // Offset 10 plus length 54 fills the 64-byte buffer exactly; the result is 5, the payload
        // length of "hello", not counting the offset.
        assertEquals(5, s.recv_dgram(new byte[64], 10, 54, 0, remote));
        s.close_socket();
    }
}
