/*
 * Double-ended queue of objects with non-blocking and blocking ends. The list is guarded by
 * list_locker, while size is a separate count guarded by cond_locker. The blocking methods read
 * size to wait on cond_not_null when the queue is empty and on cond_not_full when it is at
 * max_size. Only the blocking variants signal, so a waiter in blpop() is woken by blpush(),
 * brpush() or cond_not_null(), not by lpush() or rpush() alone.
 */
package org.mm.container;

import java.util.LinkedList;

import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

public class mm_lock_queue {
	public LinkedList<Object> 				l;
	public mm_thread.mutex		cond_locker;
	public mm_thread.cond		cond_not_null;
	public mm_thread.cond		cond_not_full;
	public mm_spinlock		list_locker;
	public mm_spinlock		locker;
	public int 							size;
	public int 							max_size;

	{
		this.l = new LinkedList<Object>();
		this.cond_locker = new mm_thread.mutex();
		this.cond_not_null = new mm_thread.cond(cond_locker);
		this.cond_not_full = new mm_thread.cond(cond_locker);
		this.list_locker = new mm_spinlock();
		this.locker = new mm_spinlock();
		this.size = 0;
		// With this default no push ever waits; max_size must be lowered for the full-queue wait
		// to matter.
		this.max_size = Integer.MAX_VALUE;
	}

	public mm_lock_queue() {}

	public void init() {
		this.l.clear();
		this.cond_locker.init();
		this.cond_not_null.init();
		this.cond_not_full.init();
		this.list_locker.init();
		this.locker.init();
		this.size = 0;
		this.max_size = Integer.MAX_VALUE;
	}

	public void destroy() {
		this.l.clear();
		this.cond_locker.destroy();
		this.cond_not_null.destroy();
		this.cond_not_full.destroy();
		this.list_locker.destroy();
		this.locker.destroy();
		this.size = 0;
		this.max_size = Integer.MAX_VALUE;
	}

	public void lock() { this.locker.lock(); }
	public void unlock() { this.locker.unlock(); }

	public void cond_not_null() {
		this.cond_locker.lock();
		this.cond_not_null.signal();
		this.cond_locker.unlock();
	}

	public void cond_not_full() {
		this.cond_locker.lock();
		this.cond_not_full.signal();
		this.cond_locker.unlock();
	}

	public void lpush(Object e) {
		this.list_locker.lock();
		this.l.addFirst(e);
		// size changes under cond_locker, nested inside list_locker, so waiters that read it under
		// cond_locker see each change.
		this.cond_locker.lock();
		++size;
		this.cond_locker.unlock();
		this.list_locker.unlock();
	}

	public Object lpop() {
		Object v;
		this.list_locker.lock();
		// On an empty list removeFirst() throws before size is touched, so the count is left
		// unchanged.
		v = this.l.removeFirst();
		this.cond_locker.lock();
		--size;
		this.cond_locker.unlock();
		this.list_locker.unlock();
		return v;
	}

	public void rpush(Object e) {
		this.list_locker.lock();
		this.l.addLast(e);
		this.cond_locker.lock();
		++size;
		this.cond_locker.unlock();
		this.list_locker.unlock();
	}

	public Object rpop() {
		Object v;
		this.list_locker.lock();
		v = this.l.removeLast();
		this.cond_locker.lock();
		--size;
		this.cond_locker.unlock();
		this.list_locker.unlock();
		return v;
	}

	public void blpush(Object e) {
		// The unlocked check skips the mutex in the common case; the loop then rechecks size under
		// cond_locker.
		if (max_size <= this.size) {
			this.cond_locker.lock();
			while (max_size <= this.size) {
				this.cond_not_full.await();
			}
			this.cond_locker.unlock();
		}
		lpush(e);
		// Every push wakes one waiting consumer, so two pushes wake two.
		if (0 < this.size) {
			this.cond_locker.lock();
			this.cond_not_null.signal();
			this.cond_locker.unlock();
		}
	}

	public Object blpop() {
		Object v;
		// The item is counted off under cond_locker, so no other consumer can take it.
		this.cond_locker.lock();
		while (this.size <= 0) {
			this.cond_not_null.await();
		}
		// cond_locker is released before list_locker is taken, so a blocking pop never holds the
		// two in the opposite order from the pushes.
		--size;
		this.cond_locker.unlock();
		this.list_locker.lock();
		v = this.l.removeFirst();
		this.list_locker.unlock();
		// Every pop wakes one waiting producer.
		if (max_size > this.size) {
			this.cond_locker.lock();
			this.cond_not_full.signal();
			this.cond_locker.unlock();
		}
		return v;
	}

	/**
	 * brpush() followed by blpop() is first-in first-out: pushing A and then B to the tail and
	 * popping the head returns A.
	 */
	public void brpush(Object e) {
		if (max_size <= this.size) {
			this.cond_locker.lock();
			while (max_size <= this.size) {
				this.cond_not_full.await();
			}
			this.cond_locker.unlock();
		}
		rpush(e);
		if (0 < this.size) {
			this.cond_locker.lock();
			this.cond_not_null.signal();
			this.cond_locker.unlock();
		}
	}

	public Object brpop() {
		Object v;
		// The item is counted off under cond_locker, so no other consumer can take it.
		this.cond_locker.lock();
		while (this.size <= 0) {
			this.cond_not_null.await();
		}
		--size;
		this.cond_locker.unlock();
		this.list_locker.lock();
		v = this.l.removeLast();
		this.list_locker.unlock();
		if (max_size > this.size) {
			this.cond_locker.lock();
			this.cond_not_full.signal();
			this.cond_locker.unlock();
		}
		return v;
	}
}
