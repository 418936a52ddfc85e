/*
 * Buffers packets and delivers them later in batches. push takes a pooled element, fills it from
 * the packet and tags it with its source object. pop drains up to max_pop + 1 elements, routing
 * each by header mid to a handler in rbtree or to the default callback, then recycling it. The
 * pool and the handler map each have their own spinlock. destroy clears handlers and disposes
 * queued elements before the pool and queue themselves are destroyed.
 */
package org.mm.net;

import java.util.Iterator;
import java.util.TreeMap;

import org.mm.container.mm_lock_queue;
import org.mm.core.mm_spinlock;

public class mm_mq_tcp {

    public static final int MM_MQ_TCP_MAX_POPER_NUMBER = 25;

    /**
     * Fallback for packets whose mid has no handler in rbtree; does nothing unless overridden.
     */
    public static class mm_mq_tcp_callback {
        public Object obj = null;

        public void handle(Object obj, Object u, mm_packet p) {
        }

        public void init() {
            obj = null;
        }

        public void destroy() {
            obj = null;
        }
    }

    public mm_pool_packet pool_packet = new mm_pool_packet();
    public mm_lock_queue lock_queue = new mm_lock_queue();

    public TreeMap<Integer, mm_net_tcp.mm_net_tcp_handle_callback> rbtree = new TreeMap<>();

    public mm_mq_tcp_callback callback = new mm_mq_tcp_callback();

    public mm_spinlock rbtree_locker = new mm_spinlock();
    public mm_spinlock pool_locker = new mm_spinlock();
    public mm_spinlock locker = new mm_spinlock();

    /**
     * Bound on one pop pass; the loop test n <= max_pop lets max_pop + 1 packets through, so the
     * default 25 allows 26.
     */
    public int max_pop = MM_MQ_TCP_MAX_POPER_NUMBER;

    /**
     * Passed as u to every handler; set through assign_context.
     */
    public Object u = null;

    public void init() {
        pool_packet.init();
        lock_queue.init();
        rbtree.clear();
        callback.init();
        rbtree_locker.init();
        pool_locker.init();
        locker.init();
        max_pop = MM_MQ_TCP_MAX_POPER_NUMBER;
    }

    public void destroy() {
        clear_callback_rbtree();
        dispose();
        pool_packet.destroy();
        lock_queue.destroy();
        rbtree.clear();
        callback.destroy();
        rbtree_locker.destroy();
        pool_locker.destroy();
        locker.destroy();
        max_pop = Integer.MAX_VALUE;
    }

    public void lock() {
        locker.lock();
    }

    public void unlock() {
        locker.unlock();
    }

    public void assign_callback(int k, mm_net_tcp.mm_net_tcp_handle_callback v) {
        rbtree_locker.lock();
        rbtree.put(k, v);
        rbtree_locker.unlock();
    }

    public void assign_queue_tcp_callback(mm_mq_tcp_callback v) {
        callback = v;
    }

    public void assign_max_poper_number(int v) {
        max_pop = v;
    }

    public void assign_context(Object obj) {
        u = obj;
    }

    public void clear_callback_rbtree() {
        rbtree_locker.lock();
        rbtree.clear();
        rbtree_locker.unlock();
    }

    public void cond_not_null() {
        lock_queue.cond_not_null();
    }

    public void cond_not_full() {
        lock_queue.cond_not_full();
    }

    public void thread_handle() {
        pop();
    }

    //operator
    public void dispose() {
        // Walks the queue's list under its list_locker, returning each undelivered element to the
        // pool and removing it from the list.
        lock_queue.list_locker.lock();
        Iterator<Object> itr = lock_queue.l.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            mm_pool_packet.mm_pool_packet_elem data = (mm_pool_packet.mm_pool_packet_elem) obj;
            pool_locker.lock();
            pool_packet.recycle(data);
            pool_locker.unlock();
            itr.remove();
        }
        lock_queue.list_locker.unlock();
    }

    public void push(Object obj, mm_packet p) {
        pool_locker.lock();
        // The element is sized from the header and body buffer lengths of p and filled through
        // copy_weak, so it is the element that gets queued, not p itself.
        mm_pool_packet.mm_pool_packet_elem data = pool_packet.produce(p.hbuff.length, p.bbuff.length);
        pool_locker.unlock();
        data.obj = obj;
        p.copy_weak(data.packet);
        lock_queue.blpush(data);
    }

    public void pop() {
        int n = 0;
        // Stops when the queue is empty or after max_pop + 1 iterations; a null from brpop still
        // counts as one, so with max_pop 25 a pass makes at most 26 pops.
        for (; lock_queue.size != 0 && n <= max_pop; ++n) {
            mm_pool_packet.mm_pool_packet_elem data = (mm_pool_packet.mm_pool_packet_elem) lock_queue.brpop();
            if (data != null) {
                mm_packet p = data.packet;
                Object obj = data.obj;
                // Only the lookup holds rbtree_locker, so handlers run without blocking
                // assign_callback.
                rbtree_locker.lock();
                mm_net_tcp.mm_net_tcp_handle_callback phandle = rbtree.get(p.phead.mid);
                rbtree_locker.unlock();
                if (phandle != null) {
                    phandle.handle(obj, u, p);
                } else {
                    callback.handle(obj, u, p);
                }
                // The element goes back to the pool as soon as the handler returns, so the handler
                // must not keep p.
                pool_locker.lock();
                pool_packet.recycle(data);
                pool_locker.unlock();
            }
        }
    }
}
