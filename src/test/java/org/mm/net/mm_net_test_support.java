package org.mm.net;

import java.net.ServerSocket;

import org.mm.core.mm_streambuf;
import org.mm.core.mm_thread;
import org.mm.core.mm_time_test_support;

/**
 * Helpers shared by the network tests: a free loopback port and framing.
 */
public class mm_net_test_support {
    /**
     * Port 0 lets the system choose a free port; the socket is closed before returning so a test
     * can bind that port.
     */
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
        // buf.size() covers head and body, so the array holds exactly one whole frame.
        byte[] b = new byte[buf.size()];
        buf.sgetn(b, 0, b.length);
        return b;
    }

    public static String body(mm_packet p) {
        return new String(p.bbuff.buffer, p.bbuff.offset, p.bbuff.length);
    }

    /**
     * Holds lock while waiter runs until a thread queues on it, runs stop, then lets the lock go:
     * true when the waiter then ends, so the stop came between its state check and its wait.
     */
    public static boolean stop_while_queued(mm_thread.mutex lock, Runnable waiter, Runnable stop) throws Exception {
        lock.lock();
        Thread t = new Thread(waiter);
        t.start();
        // If the waiter never blocks on the lock, queued is false and so is the result.
        boolean queued = mm_time_test_support.wait_for(() -> lock.impl.hasQueuedThreads());
        stop.run();
        lock.unlock();
        // The join is bounded to 5 seconds; a waiter that missed the stop is still alive and makes
        // the result false.
        t.join(5000);
        return queued && !t.isAlive();
    }
}
