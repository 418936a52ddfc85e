/*
 * Tests the blocking and non-blocking ends of mm_lock_queue and the walk of mm_rbtree_visible
 * while the tree is changed. The queue tests look at thread states after short sleeps or polls to
 * see that a consumer or producer blocks, and they hold cond_locker themselves to decide what a
 * woken thread finds.
 */
package org.mm.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mm.core.mm_time;
import org.mm.core.mm_time_test_support;

public class mm_container_test {
    @Test
    public void lock_queue_pushes_and_pops_at_both_ends() {
        mm_lock_queue q = new mm_lock_queue();
        q.init();
        // Pushing b left, a left and c right gives a, b, c, so the pops at alternating ends return
        // a, c, b.
        q.lpush("b");
        q.lpush("a");
        q.rpush("c");
        assertEquals(3, q.size);
        assertEquals("a", q.lpop());
        assertEquals("c", q.rpop());
        assertEquals("b", q.lpop());
        assertEquals(0, q.size);
    }

    @Test
    public void blocking_pop_waits_for_an_item_and_blocking_push_for_room() throws Exception {
        mm_lock_queue q = new mm_lock_queue();
        q.init();
        // A limit of one item makes any push onto a non-empty queue block.
        q.max_size = 1;
        List<Object> popped = new ArrayList<>();
        Thread consumer = new Thread(() -> popped.add(q.brpop()));
        consumer.start();
        mm_time.mm_msleep(100);
        // brpop on an empty queue parks the consumer until the push.
        assertEquals(Thread.State.WAITING, consumer.getState());
        q.blpush("first");
        consumer.join(5000);
        assertEquals("[first]", popped.toString());

        // With "second" filling the only slot, brpush waits until blpop takes it, and "third" then
        // takes the slot.
        q.blpush("second");
        Thread producer = new Thread(() -> q.brpush("third"));
        producer.start();
        mm_time.mm_msleep(100);
        assertEquals(Thread.State.WAITING, producer.getState());
        assertEquals("second", q.blpop());
        producer.join(5000);
        assertEquals("third", q.blpop());
    }

    @Test
    public void each_push_wakes_a_waiting_consumer_and_a_taken_item_is_waited_for_again() throws Exception {
        mm_lock_queue q = new mm_lock_queue();
        q.init();
        List<Object> popped = java.util.Collections.synchronizedList(new ArrayList<>());
        Thread a = new Thread(() -> popped.add(q.brpop()));
        Thread b = new Thread(() -> popped.add(q.blpop()));
        a.start();
        b.start();
        assertTrue(mm_time_test_support.wait_for(() -> Thread.State.WAITING == a.getState() && Thread.State.WAITING == b.getState()));
        // both pushes land before either consumer can wake
        q.cond_locker.lock();
        q.blpush("x");
        q.blpush("y");
        q.cond_locker.unlock();
        a.join(5000);
        b.join(5000);
        assertEquals(2, popped.size());

        // a woken consumer whose item another takes first waits for the next one
        Thread c = new Thread(() -> popped.add(q.blpop()));
        c.start();
        assertTrue(mm_time_test_support.wait_for(() -> Thread.State.WAITING == c.getState()));
        q.cond_locker.lock();
        // z is pushed and taken before the lock is released, so c wakes to an empty queue.
        q.blpush("z");
        assertEquals("z", q.blpop());
        q.cond_locker.unlock();
        mm_time.mm_msleep(100);
        // After 100 ms c is still alive, which shows it went back to waiting instead of returning.
        assertTrue(c.isAlive());
        q.blpush("w");
        c.join(5000);
        assertEquals("w", popped.get(2));
    }

    @Test
    public void rbtree_visible_walks_in_order_and_applies_changes_made_meanwhile() {
        mm_rbtree_visible tree = new mm_rbtree_visible();
        tree.init();
        tree.add(3, "c");
        tree.add(1, "a");
        tree.add(2, "b");
        List<String> seen = new ArrayList<>();
        tree.traver((container, user, k, v) -> {
            seen.add(k + "" + v);
            if (1 == k) {
                tree.add(4, "d");
                tree.rmv(3);
                tree.rmv(1);
                tree.add(1, "A");
            }
        }, null);
        // 3 is gone from the map at once and skipped; 4 waits for the next access, and 1, taken
        // out and put back, stays
        assertEquals("[1a, 2b]", seen.toString());
        seen.clear();
        // 3, whose removal waits in the queue, is put back after the walk
        tree.add(3, "C");
        tree.traver((container, user, k, v) -> seen.add(k + "" + v), null);
        assertEquals("[1A, 2b, 3C, 4d]", seen.toString());
        assertEquals(4, tree.size());
        // wait_for polls until get sees 4 with "d".
        assertTrue(mm_time_test_support.wait_for(() -> "d".equals(tree.get(4))));
    }
}
