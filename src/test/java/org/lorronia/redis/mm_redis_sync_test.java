/*
 * Tests mm_redis_sync and mm_redis_sync_array against a live Redis server and checks each result
 * through a separate Jedis connection. Every test instance writes to its own list key, which the
 * @After step deletes. The tests check that lpush pushes exactly the given slice and returns the
 * list length, that a failed attempt returns 0 and leaves the client broken until the next call
 * reconnects, that a wrong password stores nothing, that a shut-down broken client makes no
 * attempt, and that the array gives each thread a separate client that picks up settings given
 * later.
 */
package org.lorronia.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;

/**
 * Runs against the Redis server that .ci/run starts; its address and password come from the
 * settings mm.redis.host, mm.redis.port and mm.redis.auth (or MM_REDIS_HOST, MM_REDIS_PORT,
 * MM_REDIS_AUTH).
 */
public class mm_redis_sync_test {
    /**
     * A system property wins over the environment variable. When neither is set, the assertion
     * fails, and because the fields below call this while the test object is built, every test
     * fails with that message.
     */
    static String setting(String name) {
        String v = System.getProperty("mm.redis." + name, System.getenv("MM_REDIS_" + name.toUpperCase()));
        assertNotNull("the Redis server's " + name + " is not set (see README)", v);
        return v;
    }

    final String host = setting("host");
    final int port = Integer.parseInt(setting("port"));
    final String auth = setting("auth");
    /**
     * nanoTime makes the key differ between test instances, so a list left by another run is not
     * counted.
     */
    final String key = "mm_redis_sync_test:" + System.nanoTime();
    Jedis reader;

    @Before
    public void connect_reader() {
        reader = new Jedis(host, port);
        reader.auth(auth);
    }

    @After
    public void drop_key() {
        reader.del(key);
        reader.close();
    }

    /**
     * The steps run in this order: init, remote address, password, then start.
     */
    mm_redis_sync client() {
        mm_redis_sync c = new mm_redis_sync();
        c.init();
        c.assign_remote(host, port);
        c.assign_auth(auth);
        c.start();
        return c;
    }

    @Test
    public void lpush_sends_exactly_the_slice_and_returns_the_list_length() {
        mm_redis_sync c = client();
        // Offset 2 with length 5 gives "hello", and offset 9 with length 5 gives "world". LPUSH
        // puts each at the head, so lrange returns "world" first.
        byte[] buffer = "..hello..world".getBytes();
        assertEquals(1, c.lpush(key, buffer, 2, 5));
        assertEquals(2, c.lpush(key, buffer, 9, 5));
        List<byte[]> list = reader.lrange(key.getBytes(), 0, -1);
        assertArrayEquals("world".getBytes(), list.get(0));
        assertArrayEquals("hello".getBytes(), list.get(1));
        c.destroy();
    }

    @Test
    public void a_refused_port_or_a_lost_connection_gives_0_and_the_next_lpush_connects() throws Exception {
        int closed;
        // Binding port 0 gets a free port and the socket is closed at once, so nothing listens
        // there when the client connects.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        mm_redis_sync c = client();
        c.assign_remote(host, closed);
        assertEquals(0, c.lpush(key, new byte[] { 1 }, 0, 1));
        assertEquals(mm_redis_sync.rs_state_broken, c.state());
        c.assign_remote(host, port);
        // The same call that follows the failure reconnects to the right port and returns length
        // 1.
        assertEquals(1, c.lpush(key, new byte[] { 1 }, 0, 1));
        // the server drops the connection between two calls
        reader.clientKill(new ClientKillParams().type(ClientType.NORMAL).skipMe(ClientKillParams.SkipMe.YES));
        assertEquals(0, c.lpush(key, new byte[] { 1 }, 0, 1));
        assertEquals(mm_redis_sync.rs_state_broken, c.state());
        // The push that failed stored nothing, so the reconnected push makes the length 2.
        assertEquals(2, c.lpush(key, new byte[] { 1 }, 0, 1));
        c.destroy();
    }

    @Test
    public void a_wrong_password_gives_0() {
        mm_redis_sync c = client();
        // The password changes after start, and the next lpush is expected to fail without adding
        // anything.
        c.assign_auth(auth + "-wrong");
        assertEquals(0, c.lpush(key, new byte[] { 1 }, 0, 1));
        assertEquals(0, (long) reader.llen(key));
        c.destroy();
    }

    @Test
    public void a_shut_down_broken_client_makes_no_attempt() {
        mm_redis_sync c = client();
        assertEquals(1, c.lpush(key, new byte[] { 1 }, 0, 1));
        // Once apply_broken and shutdown have run, check stays broken, so lpush returns 0 and the
        // length stays 1.
        c.apply_broken();
        c.shutdown();
        assertEquals(mm_redis_sync.rs_state_broken, c.check());
        assertEquals(0, c.lpush(key, new byte[] { 2 }, 0, 1));
        assertEquals(1, (long) reader.llen(key));
        c.destroy();
    }

    @Test
    public void array_gives_each_thread_its_own_client() throws Exception {
        mm_redis_sync_array array = new mm_redis_sync_array();
        array.init();
        array.assign_parameters(host + "-" + port);
        array.assign_auth(auth + "-old");
        mm_redis_sync[] used = new mm_redis_sync[2];
        // created makes sure both per-thread clients exist before the password changes, and go
        // holds the pushes back until after start.
        java.util.concurrent.CountDownLatch created = new java.util.concurrent.CountDownLatch(2);
        java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; ++i) {
            final int k = i;
            threads[i] = new Thread(() -> {
                used[k] = array.thread_instance();
                created.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                // The thread asks again and expects the instance it got first, which the state
                // checks on used below rely on.
                array.thread_instance().lpush(key, new byte[] { (byte) k }, 0, 1);
            });
            threads[i].start();
        }
        created.await();
        assertNotSame(used[0], used[1]);
        // settings given now reach the clients that already exist
        array.assign_auth(auth);
        array.start();
        go.countDown();
        for (Thread t : threads) {
            t.join();
        }
        // Both pushes succeeded with the password given later, so the list holds 2 items.
        assertEquals(2, (long) reader.llen(key));
        assertEquals(mm_redis_sync.rs_state_finish, used[0].state());
        assertEquals(mm_redis_sync.rs_state_finish, used[1].state());
        array.shutdown();
        array.destroy();
        // shutdown and destroy leave the clients broken, and the list of clients ends up empty.
        assertEquals(mm_redis_sync.rs_state_broken, used[0].state());
        assertEquals(mm_redis_sync.rs_state_broken, used[1].state());
        assertEquals(0, array.list.size());
    }
}
