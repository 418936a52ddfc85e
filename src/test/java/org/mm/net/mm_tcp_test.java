/*
 * Loopback integration tests run mm_mailbox servers against mm_net_tcp clients, and also cover
 * mm_mt_tcp, mm_mt_contact, mm_gl_tcp, crypto callbacks and stop races. server() builds a mailbox
 * whose handler upper-cases MID_ASK bodies into MID_ANSWER replies, while client() builds a
 * started client that records its answers and state callbacks. Callbacks run on network threads
 * and append to the shared events list, which tests poll with wait_for. Clients made by client()
 * are kept in cleanup and shut down, joined and destroyed after each test.
 */
package org.mm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mm.net.mm_net_test_support.body;
import static org.mm.net.mm_net_test_support.frame;
import static org.mm.net.mm_net_test_support.free_port;
import static org.mm.net.mm_net_test_support.stop_while_queued;
import static org.mm.core.mm_time_test_support.wait_for;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.mm.core.mm_time;

public class mm_tcp_test {
    static final int MID_ASK = 1;
    static final int MID_ANSWER = 2;

    /**
     * Written from network threads and read by the test thread, so a concurrent list is used.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Object> cleanup = new CopyOnWriteArrayList<>();

    /**
     * A mailbox whose handler for MID_ASK answers MID_ANSWER with the body upper-cased.
     */
    mm_mailbox server(String parameters, mm_crypto.mm_crypto_callback crypto) {
        mm_mailbox mailbox = new mm_mailbox();
        mailbox.init();
        // The parameters take the form "host-port", optionally with a bracketed count; "[2]"
        // yields a get_length of 2 in the first test.
        mailbox.assign_parameters(parameters);
        if (null != crypto) {
            mailbox.assign_crypto_callback(crypto);
        }
        mailbox.assign_callback(MID_ASK, (obj, u, p) -> {
            mm_tcp tcp = (mm_tcp) obj;
            byte[] answer = frame(MID_ANSWER, body(p).toUpperCase());
            // The answer is encrypted with the mailbox's crypto callback before sending, so a
            // client using the same callback can decrypt it.
            mailbox.crypto_encrypt(tcp, answer, 0, answer.length);
            tcp.buffer_send(answer, 0, answer.length);
        });
        mailbox.assign_mailbox_callback(new mm_mailbox.mm_mailbox_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p) {
                // Every mid without a handler of its own arrives here, such as mid 9 in the first
                // test.
                events.add("server other " + p.phead.mid + " " + body(p));
            }

            @Override
            public void broken(Object obj) {
                events.add("server broken");
            }
        });
        // Handlers are assigned first and the socket is then opened, bound, listening and started,
        // so a connection accepted right away is already dispatched.
        mailbox.fopen_socket();
        mailbox.bind();
        mailbox.listen();
        mailbox.start();
        return mailbox;
    }

    static void stop(mm_mailbox mailbox) {
        // Shutdown, join and destroy run in this order so that the threads stop before their
        // resources are freed.
        mailbox.shutdown();
        mailbox.join();
        mailbox.destroy();
    }

    /**
     * The client is started but not connected; each test calls fopen_socket and connect or check
     * itself.
     */
    mm_net_tcp client(int port, String name) {
        mm_net_tcp net_tcp = new mm_net_tcp();
        net_tcp.init();
        net_tcp.assign_remote("127.0.0.1", port);
        net_tcp.assign_callback(MID_ANSWER, (obj, u, p) -> events.add(name + " answer " + body(p)));
        net_tcp.assign_net_tcp_callback(new mm_net_tcp.mm_net_tcp_callback() {
            @Override
            public void broken(Object obj) {
                events.add(name + " broken");
            }

            @Override
            public void nready(Object obj) {
                events.add(name + " nready");
            }

            @Override
            public void finish(Object obj) {
                events.add(name + " finish");
            }
        });
        net_tcp.start();
        cleanup.add(net_tcp);
        return net_tcp;
    }

    static void send(mm_net_tcp net_tcp, int mid, String text) {
        byte[] b = frame(mid, text);
        // Encrypts the frame in place with the client's crypto callback before it is queued,
        // mirroring the server's answer path.
        net_tcp.crypto_encrypt(net_tcp.tcp, b, 0, b.length);
        net_tcp.buffer_send(b, 0, b.length);
    }

    @After
    public void close_clients() {
        for (Object o : cleanup) {
            mm_net_tcp net_tcp = (mm_net_tcp) o;
            net_tcp.shutdown();
            net_tcp.join();
            net_tcp.destroy();
        }
    }

    @Test
    public void mailbox_dispatches_by_mid_answers_and_recycles_a_closed_connection() throws Exception {
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port + "[2]", null);
        assertEquals(2, mailbox.get_length());
        mm_net_tcp a = client(port, "a");
        mm_net_tcp b = client(port, "b");
        a.fopen_socket();
        a.connect();
        b.fopen_socket();
        b.connect();
        // poll_size counts the live server-side connections: 2 here, 1 after b detaches, and 0
        // once the mailbox is stopped.
        assertTrue(wait_for(() -> 2 == mailbox.poll_size()));

        send(a, MID_ASK, "hello");
        send(b, 9, "unknown");
        assertTrue(wait_for(() -> events.contains("a answer HELLO") && events.contains("server other 9 unknown")));

        // Closing b's side shows up as "server broken" and frees its slot, while a stays connected
        // until the mailbox stops.
        b.detach_socket();
        assertTrue(wait_for(() -> events.contains("server broken") && 1 == mailbox.poll_size()));
        stop(mailbox);
        assertTrue(wait_for(() -> events.contains("a broken")));
    }

    @Test
    public void mailbox_destroy_releases_every_live_connection_of_a_poller() throws Exception {
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port + "[1]", null);
        mm_net_tcp a = client(port, "a");
        mm_net_tcp b = client(port, "b");
        a.fopen_socket();
        a.connect();
        b.fopen_socket();
        b.connect();
        assertTrue(wait_for(() -> 2 == mailbox.poll_size()));
        // One poller holds both connections, and stopping the mailbox must release both and leave
        // poll_size at 0 immediately.
        stop(mailbox);
        assertEquals(0, mailbox.poll_size());
        assertTrue(wait_for(() -> events.contains("a broken") && events.contains("b broken")));
    }

    @Test
    public void client_reports_nready_finish_broken_and_reconnects_on_check() throws Exception {
        int port = free_port();
        mm_net_tcp c = client(port, "c");
        // Sending before any socket exists only reports nready, and "early" never reaches a
        // server.
        send(c, MID_ASK, "early");
        assertEquals("[c nready]", events.toString());

        mm_mailbox mailbox = server("127.0.0.1-" + port, null);
        c.fopen_socket();
        c.connect();
        assertEquals(0, c.finally_state());
        send(c, MID_ASK, "one");
        assertTrue(wait_for(() -> events.contains("c answer ONE")));

        stop(mailbox);
        assertTrue(wait_for(() -> events.contains("c broken")));
        // finally_state reads 0 while connected and -1 after the connection breaks, and check()
        // brings it back to 0 against the new server.
        assertEquals(-1, c.finally_state());

        mailbox = server("127.0.0.1-" + port, null);
        c.check();
        assertEquals(0, c.finally_state());
        send(c, MID_ASK, "two");
        assertTrue(wait_for(() -> events.contains("c answer TWO")));
        assertEquals("[c nready, c finish, c answer ONE, c broken, c finish, c answer TWO]", events.toString());
        stop(mailbox);
    }

    @Test
    public void connect_retries_on_a_fresh_socket_until_the_listener_is_up() throws Exception {
        int port = free_port();
        mm_net_tcp c = client(port, "c");
        mm_mailbox[] mailbox = new mm_mailbox[1];
        // The server comes up about 400 ms after connect starts, so connect has to retry on new
        // sockets; it succeeds in under 2000 ms with a single finish and no broken event.
        Thread late = new Thread(() -> {
            mm_time.mm_msleep(400);
            mailbox[0] = server("127.0.0.1-" + port, null);
        });
        late.start();
        long begin = System.currentTimeMillis();
        c.fopen_socket();
        c.connect();
        late.join();
        assertEquals(0, c.finally_state());
        assertTrue(System.currentTimeMillis() - begin < 2000);
        assertEquals("[c finish]", events.toString());
        stop(mailbox[0]);
    }

    @Test
    public void an_invalid_frame_ends_only_its_own_connection() throws Exception {
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port, null);
        mm_net_tcp a = client(port, "a");
        mm_net_tcp b = client(port, "b");
        a.fopen_socket();
        a.connect();
        b.fopen_socket();
        b.connect();
        assertTrue(wait_for(() -> 2 == mailbox.poll_size()));

        // size 40 with a head of 30 bytes, longer than the 24 a head may have
        byte[] invalid = new byte[40];
        invalid[0] = 40;
        invalid[2] = 30;
        a.buffer_send(invalid, 0, invalid.length);
        send(a, MID_ASK, "after");
        // The bad head makes the server drop a's connection, so "after" is never answered, while b
        // keeps its connection and gets its answer.
        assertTrue(wait_for(() -> events.contains("server broken") && events.contains("a broken")));
        assertEquals(1, mailbox.poll_size());
        send(b, MID_ASK, "still");
        assertTrue(wait_for(() -> events.contains("b answer STILL")));
        assertFalse(events.contains("a answer AFTER"));
        stop(mailbox);
    }

    @Test
    public void mt_tcp_gives_each_thread_its_own_connection() throws Exception {
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port + "[2]", null);
        mm_mt_tcp mt_tcp = new mm_mt_tcp();
        mt_tcp.init();
        mt_tcp.assign_remote("127.0.0.1", port);
        java.util.Map<String, Object> answered_on = new java.util.concurrent.ConcurrentHashMap<>();
        // The callback's obj is the mm_tcp that delivered the answer, which lets the test match
        // each answer to the thread's connection.
        mt_tcp.assign_callback(MID_ANSWER, (obj, u, p) -> answered_on.put(body(p), obj));
        mt_tcp.start();
        mm_net_tcp[] used = new mm_net_tcp[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; ++i) {
            final int k = i;
            threads[i] = new Thread(() -> {
                mm_net_tcp net_tcp = mt_tcp.thread_instance();
                // used[k] is set only if two calls on the same thread return the same instance,
                // and the two threads must get different instances, two in total in list.
                used[k] = mt_tcp.thread_instance() == net_tcp ? net_tcp : null;
                net_tcp.check();
                send(net_tcp, MID_ASK, "t" + k);
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertNotSame(used[0], used[1]);
        assertEquals(2, mt_tcp.list.size());
        assertTrue(wait_for(() -> 2 == answered_on.size()));
        // Each upper-cased body came back on the connection of the thread that sent it.
        assertSame(used[0].tcp, answered_on.get("T0"));
        assertSame(used[1].tcp, answered_on.get("T1"));
        mt_tcp.shutdown();
        mt_tcp.join();
        mt_tcp.destroy();
        stop(mailbox);
    }

    @Test
    public void mt_contact_keeps_one_mt_tcp_per_id_and_readdresses_it() throws Exception {
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port, null);
        mm_mt_contact contact = new mm_mt_contact();
        contact.init();
        contact.start();
        mm_mt_tcp mt_tcp = contact.get_instance(7, "127.0.0.1", "127.0.0.1", port);
        // get_instance returns the same mm_mt_tcp for the same id, and a different id gets a new
        // one.
        assertSame(mt_tcp, contact.get_instance(7, "127.0.0.1", "127.0.0.1", port));
        assertNotSame(mt_tcp, contact.get_instance(8, "127.0.0.1", "127.0.0.1", port));
        mm_net_tcp net_tcp = mt_tcp.thread_instance();
        net_tcp.check();
        assertEquals(0, net_tcp.finally_state());

        int other = free_port();
        // Asking for id 7 with another node and port returns the same object but drops its
        // connection, to state -1, and stores the new remote.
        assertSame(mt_tcp, contact.get_instance(7, "127.0.0.1", "localhost", other));
        assertEquals(-1, net_tcp.finally_state());
        assertEquals("localhost", net_tcp.tcp.socket.ss_remote.node);
        assertEquals(other, net_tcp.tcp.socket.ss_remote.port);
        contact.shutdown();
        contact.join();
        contact.destroy();
        stop(mailbox);
    }

    @Test
    public void gl_tcp_connects_by_itself_flushes_and_queues_packets() throws Exception {
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port, null);
        mm_gl_tcp gl_tcp = new mm_gl_tcp();
        gl_tcp.init();
        gl_tcp.assign_n_default_callback(new mm_gl_tcp.mm_gl_tcp_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p) {
                events.add("direct " + Integer.toHexString(p.phead.mid) + " " + body(p));
            }
        });
        gl_tcp.assign_q_callback(MID_ANSWER, (obj, u, p) -> events.add("queued answer " + body(p)));
        gl_tcp.assign_q_default_callback(new mm_mq_tcp.mm_mq_tcp_callback() {
            @Override
            public void handle(Object obj, Object u, mm_packet p) {
                events.add("queued " + Integer.toHexString(p.phead.mid));
            }
        });
        byte[] b = frame(MID_ASK, "x");
        // With no remote set, the send is only reported through the direct default callback, as
        // mid f000001 with an empty body.
        gl_tcp.buffer_send(b, 0, b.length);
        assertEquals("[direct f000001 ]", events.toString());

        gl_tcp.assign_remote_target("127.0.0.1", port);
        gl_tcp.assign_state_check_flag(mm_gl_tcp.gl_tcp_check_activate);
        gl_tcp.start();
        // the state reads finished just before the finish callback runs
        assertTrue(wait_for(() -> events.contains("direct f000002 ")));
        assertEquals(0, gl_tcp.finally_state());

        gl_tcp.flush_lock();
        // The frame is written straight into the send buffer while flush_lock is held, and
        // flush_signal then has it sent.
        mm_streambuf_packet.encode_message_string(gl_tcp.net_tcp.tcp.buff_send, "flushed", new mm_packet.mm_packet_head() {
            {
                mid = MID_ASK;
            }
        }, new mm_packet());
        gl_tcp.flush_unlock();
        gl_tcp.flush_signal();
        assertTrue(wait_for(() -> events.contains("direct 2 FLUSHED")));

        // thread_handle drains the queued copies of the same three packets in arrival order, with
        // MID_ANSWER going to its own queue callback.
        gl_tcp.thread_handle();
        assertEquals("[direct f000001 , direct f000002 , direct 2 FLUSHED, queued f000001, queued f000002, queued answer FLUSHED]",
                events.toString());

        stop(mailbox);
        // Stopping the server is reported to the direct default callback as mid f000000.
        assertTrue(wait_for(() -> events.contains("direct f000000 ")));
        gl_tcp.shutdown();
        gl_tcp.join();
        gl_tcp.destroy();
    }

    @Test
    public void crypto_callbacks_turn_the_bytes_back_before_handlers_see_them() throws Exception {
        mm_crypto.mm_crypto_callback xor = new mm_crypto.mm_crypto_callback() {
            @Override
            public void encrypt(Object p, Object e, byte[] src, int src_off, byte[] dst, int dst_off, int length) {
                // XOR with 0x5A undoes itself, so decrypt can reuse encrypt; both ends use the
                // callback, and the readable "SECRET" proves each side turned the bytes back.
                for (int i = 0; i < length; ++i) {
                    dst[dst_off + i] = (byte) (src[src_off + i] ^ 0x5A);
                }
            }

            @Override
            public void decrypt(Object p, Object e, byte[] src, int src_off, byte[] dst, int dst_off, int length) {
                encrypt(p, e, src, src_off, dst, dst_off, length);
            }
        };
        int port = free_port();
        mm_mailbox mailbox = server("127.0.0.1-" + port, xor);
        mm_net_tcp c = client(port, "c");
        c.assign_crypto_callback(xor);
        c.fopen_socket();
        c.connect();
        send(c, MID_ASK, "secret");
        assertTrue(wait_for(() -> events.contains("c answer SECRET")));
        stop(mailbox);
    }

    @Test
    public void a_stop_that_comes_as_a_poller_or_join_takes_its_lock_is_not_lost() throws Exception {
        mm_nuclear nuclear = new mm_nuclear();
        nuclear.init();
        // For both objects, stop_while_queued holds the lock until the waiter queues on it, then
        // stops, and expects the waiter to end instead of missing that stop.
        assertTrue(stop_while_queued(nuclear.cond_locker, () -> {
            nuclear.start();
            nuclear.join();
        }, nuclear::interrupt));

        mm_nucleus nucleus = new mm_nucleus();
        nucleus.init();
        nucleus.set_length(1);
        nucleus.start();
        assertTrue(stop_while_queued(nucleus.signal_mutex, nucleus::join, nucleus::shutdown));
    }
}
