/*
 * Gives each calling thread its own mm_redis_sync, built on first use from the shared node, port
 * and auth, and keeps every instance it builds in a list. Settings and life-cycle calls made on
 * the array are passed to each listed instance under list_locker. An instance built later starts
 * from its own init() defaults, so array calls made before it existed do not reach it.
 */
package org.lorronia.redis;

import java.util.Iterator;
import java.util.LinkedList;

import org.mm.core.mm_parameters;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

public class mm_redis_sync_array {
	public String						auth;
	public String						node;
	public LinkedList<mm_redis_sync>	list;
	public mm_thread.mutex	signal_mutex;
	public mm_thread.cond	signal_cond;
	public mm_spinlock	list_locker;
	public mm_spinlock	locker;
	public ThreadLocal<mm_redis_sync>	thread_key;
	public int							port;
	public int 							state;// 0 interrupt, 1 runnable, 2 shutdown

	{
		// Members are created here, before any constructor runs, so init() and destroy() only
		// reset them.
		this.auth = "";
		this.node = "127.0.0.1";
		this.list = new LinkedList<mm_redis_sync>();
		this.signal_mutex = new mm_thread.mutex();
		this.signal_cond = new mm_thread.cond(this.signal_mutex);
		this.list_locker = new mm_spinlock();
		this.locker = new mm_spinlock();
		this.thread_key = new ThreadLocal<mm_redis_sync>();
		if (mm_thread.ts_motion == this.state) {
			this.signal_mutex.lock();
			this.signal_cond.await();
			this.signal_mutex.unlock();
		}
		this.list_locker.lock();
		Iterator<mm_redis_sync> iter;
		mm_redis_sync e;
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			e.lock();
			e.join();
			e.unlock();
		}
		this.list_locker.unlock();
	}

	public mm_redis_sync_array() {}

	public void init() {
		this.auth = "";
		this.node = "127.0.0.1";
		this.list.clear();
		this.signal_mutex.init();
		this.signal_cond.init();
		this.list_locker.init();
		this.locker.init();
		// 6379 is the standard Redis port.
		this.port = 6379;
		this.state = mm_thread.ts_closed;
	}

	public void destroy() {
		// clear() waits on each instance lock, so sockets are shut first, without taking those
		// locks.
		this.shutdown_socket();
		this.clear();
		this.auth = "";
		this.node = "127.0.0.1";
		this.list.clear();
		this.signal_mutex.destroy();
		this.signal_cond.destroy();
		this.list_locker.destroy();
		this.locker.destroy();
		this.port = 6379;
		this.state = mm_thread.ts_closed;
	}

	public void lock() {
		this.locker.lock();
	}

	public void unlock() {
		this.locker.unlock();
	}

	public void assign_remote(String node,int port) {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		// The array's own copy is updated first, so instances that thread_instance() builds later
		// pick up the new address.
		this.node = node;
		this.port = port;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			e.lock();
			e.assign_remote(this.node,this.port);
			e.unlock();
		}
		this.list_locker.unlock();
	}

	public void assign_parameters(String parameters) {
		mm_parameters.mm_client_info client_info = new mm_parameters.mm_client_info();
		mm_parameters.client(parameters, client_info);
		// Parsing is left to mm_parameters.client(); only node and port are used from its result.
		this.assign_remote(client_info.node, client_info.port);
	}

	public void assign_auth(String auth) {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.auth = auth;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			e.lock();
			e.assign_auth(this.auth);
			e.unlock();
		}
		this.list_locker.unlock();
	}

	public void apply_broken() {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			e.lock();
			// Each instance reconnects on its next check(), because check() acts only when
			// conn_state is broken.
			e.apply_broken();
			e.unlock();
		}
		this.list_locker.unlock();
	}

	public mm_redis_sync thread_instance() {
		mm_redis_sync e;
		// ThreadLocal gives each thread its own slot, so this lookup needs no lock; only the
		// shared list is guarded.
		e = this.thread_key.get();
		if (null == e) {
			e = new mm_redis_sync();
			e.init();
			e.assign_remote(this.node,this.port);
			e.assign_auth(this.auth);
			this.thread_key.set(e);
			// Listing the instance is what lets broadcast calls such as shutdown() reach this
			// thread's client.
			this.list_locker.lock();
			list.add(e);
			this.list_locker.unlock();
			return e;
		}
		return e;
	}

	public void clear() {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			// The instance is unlinked before it is destroyed, and taking then releasing its lock
			// waits out any current holder.
			iter.remove();
			e.lock();
			e.unlock();
			e.destroy();
		}
		this.list_locker.unlock();

	}

	public void shutdown_socket() {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			// Instance locks are not taken here, so this call does not wait for a thread that
			// holds one.
			e.shutdown_socket();
		}
		this.list_locker.unlock();
	}

	public void start() {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.state = (mm_thread.ts_finish == this.state ? mm_thread.ts_closed : mm_thread.ts_motion);
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			e.lock();
			e.start();
			e.unlock();
		}
		this.list_locker.unlock();
	}

	public void join() {
		
	}

	public void interrupt() {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.state = mm_thread.ts_closed;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			e.interrupt();
		}
		this.list_locker.unlock();
	}

	public void shutdown() {
		mm_redis_sync e;
		Iterator<mm_redis_sync> iter;
		this.state = mm_thread.ts_finish;
		this.list_locker.lock();
		iter = list.iterator();
		while (iter.hasNext()) {
			e = iter.next();
			// ts_finish makes a retry loop in check() stop after its current attempt.
			e.shutdown();
		}
		this.list_locker.unlock();
	}
}
