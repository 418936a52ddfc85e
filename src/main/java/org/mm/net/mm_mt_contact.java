/*
 * Keeps one mm_mt_tcp per integer id in an ordered map and is normally reached through
 * get_instance, which looks an id up and creates the entry through add when it is absent; for an
 * existing entry it re-targets the entry when the cached addresses or port differ. Callbacks,
 * context and lifecycle steps are stored on the contact and then passed to every entry, each under
 * the entry's own lock. The stored state lets add either start a new entry at once or copy the
 * state into it. event_mt_tcp_alloc hears of each entry that add creates and each entry that rmv
 * or clear removes.
 */
package org.mm.net;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

/**
 * Keeps one mm_mt_tcp per unique_id in rbtree and fans every setting and lifecycle call out to all
 * of them. rbtree_locker guards iteration, insertion, lookups and removal, and instance_locker
 * serializes add against clear.
 */
public class mm_mt_contact {
	/**
	 * Hook with no-op methods for callers to override: the alloc method runs after add has
	 * configured an entry but before it is stored or started, and the relax method runs after an
	 * entry leaves the map but before it is destroyed.
	 */
	public static class mm_mt_contact_event_mt_tcp_alloc{
	    Object obj;
	    public void event_mt_tcp_alloc(Object contact, mm_mt_tcp act){}
	    public void event_mt_tcp_relax(Object contact, mm_mt_tcp act){}
	    
	    public void init() {
		obj = null;
	    }
	    public void destroy() {
		obj = null;
	    }
	}

	
	/**
	 * init replaces this with a callback bound to this contact, and add hands the current value to
	 * each new entry.
	 */
	public mm_tcp.mm_tcp_callback tcp_callback = new mm_tcp.mm_tcp_callback();
	public mm_mt_contact_event_mt_tcp_alloc event_mt_tcp_alloc = new mm_mt_contact_event_mt_tcp_alloc();
	public mm_crypto.mm_crypto_callback crypto_callback = new mm_crypto.mm_crypto_callback();

	/**
	 * Keyed by unique_id; add checks for the id under instance_locker before it inserts, so no id
	 * is stored twice.
	 */
	public TreeMap<Integer,mm_mt_tcp> rbtree = new TreeMap<Integer,mm_mt_tcp>();
	
	/**
	 * Used only by join to wait and by interrupt and shutdown to wake it.
	 */
	public mm_thread.mutex signal_mutex = new mm_thread.mutex();
	public mm_thread.cond signal_cond = new mm_thread.cond(signal_mutex);
	
	public mm_spinlock instance_locker = new mm_spinlock();
	public mm_spinlock rbtree_locker = new mm_spinlock();
	public mm_spinlock locker = new mm_spinlock();

	/**
	 * Written by start, interrupt and shutdown under rbtree_locker; add reads it under the same
	 * lock to decide how a new entry begins.
	 */
	public int state = mm_thread.ts_closed;
	public Object u = null;


	/**
	 * Must run before any other call; tcp_callback is replaced last, after the init calls, so
	 * entries added later receive the callback bound to this contact.
	 */
	public void init() {
		
		tcp_callback.init();
		event_mt_tcp_alloc.init();
		crypto_callback.init();
		rbtree.clear();

		signal_mutex.init();
		signal_cond.init();
		instance_locker.init();
		rbtree_locker.init();
		locker.init();
		
		state = mm_thread.ts_closed;
		
		tcp_callback = new mm_net_tcp.mm_net_tcp_tcp_callback(this);
	}
	
	/**
	 * clear runs first, while the locks and hooks are still set up, so each entry gets its relax
	 * event and is destroyed before the fields are reset.
	 */
	public void destroy() {
		clear();  
		
		tcp_callback.destroy();
		event_mt_tcp_alloc.destroy();
		crypto_callback.destroy();
		rbtree.clear();
		
		signal_mutex.destroy();
		signal_cond.destroy();
		instance_locker.destroy();
		rbtree_locker.destroy();
		locker.destroy();
		
		state = mm_thread.ts_closed;
	}
	
	public void lock() {
		locker.lock();
	}
	
	public void unlock() {
		locker.unlock();
	}
	
	/**
	 * The stored value is also what later add calls give to new entries.
	 */
	public void assign_tcp_callback(mm_tcp.mm_tcp_callback tcp_callback) {

		rbtree_locker.lock();
		
		this.tcp_callback = tcp_callback;
		
		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.assign_tcp_callback(this.tcp_callback);
			mt_tcp.unlock();
		}

		rbtree_locker.unlock();
	}
	
	public void assign_crypto_callback(mm_crypto.mm_crypto_callback crypto_callback) {

		rbtree_locker.lock();
		
		this.crypto_callback = crypto_callback;

		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.assign_crypto_callback(this.crypto_callback);
			mt_tcp.unlock();
		}

		rbtree_locker.unlock();
	}
	
	public void assign_context(Object u) {
		
		rbtree_locker.lock();
		
		this.u = u;
		
		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.assign_context(this.u);
			mt_tcp.unlock();
		}

		rbtree_locker.unlock();
	}
	
	/**
	 * Does nothing when the map is empty.
	 */
	public void check() {

		rbtree_locker.lock();

		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.check();
			mt_tcp.unlock();
		}

		rbtree_locker.unlock();
	}
	
	public void start() {
		
		rbtree_locker.lock();

		// After shutdown, start yields ts_closed, so join returns at once; from ts_closed or
		// ts_motion it yields ts_motion, which means a second start is needed to run again after a
		// shutdown.
		state = mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion;
		
		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.start();
			mt_tcp.unlock();
		}
		
		rbtree_locker.unlock();
	}
	
	public void interrupt() {

		rbtree_locker.lock();
		
		state = mm_thread.ts_closed;
		
		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.interrupt();
			mt_tcp.unlock();
		}

		rbtree_locker.unlock();

		// Signals only after rbtree_locker is released; join re-tests state in its loop, so a
		// wake-up with state still in motion just waits again.
		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	public void shutdown() {
		
		rbtree_locker.lock();

		state = mm_thread.ts_finish;
		
		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.shutdown();
			mt_tcp.unlock();
		}
		
		rbtree_locker.unlock();

		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	/**
	 * Blocks only while state is 1, until interrupt() or shutdown() signals. state is read under
	 * signal_mutex, which both take to signal after they change it, so no signal is lost.
	 */
	public void join() {
		signal_mutex.lock();
		while(mm_thread.ts_motion == state){
			signal_cond.await();
		}
		signal_mutex.unlock();

		// rbtree_locker stays held until every entry's join returns, so get, add, rmv and every
		// fan-out wait for the whole join.
		rbtree_locker.lock();

		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			mt_tcp.join();
			mt_tcp.unlock();
		}

		rbtree_locker.unlock();
	}
	
	/**
	 * When the id already exists, its entry is returned as it is and the node and port arguments
	 * are ignored. Both native and remote addresses use the same port, so add(7, "a", "b", 80)
	 * binds a:80 and targets b:80.
	 */
	public mm_mt_tcp add(int unique_id, String node_n, String node_r, int port) {
		
		instance_locker.lock();
	
		mm_mt_tcp mt_tcp;

		// get() takes rbtree_locker, not instance_locker, so calling it here while instance_locker
		// is held does not self-deadlock.
		mt_tcp = get(unique_id);
		if(null == mt_tcp) {
			mt_tcp = new mm_mt_tcp();
			mt_tcp.init();
			mt_tcp.assign_native(node_n, port);
			mt_tcp.assign_remote(node_r, port);
			mt_tcp.unique_id = unique_id;
			mt_tcp.assign_crypto_callback(crypto_callback);
			mt_tcp.assign_tcp_callback(tcp_callback);
			
			event_mt_tcp_alloc.event_mt_tcp_alloc(this,mt_tcp);			

			// The entry is fully configured before it is put, so loops under rbtree_locker never
			// see it half built; the state is read under the same lock, where start, interrupt and
			// shutdown change it.
			rbtree_locker.lock();
			if(mm_thread.ts_motion == state) {
				mt_tcp.start();
			} else {
				mt_tcp.state = state;
			}
			
			rbtree.put(unique_id, mt_tcp);
			rbtree_locker.unlock();
		}
		
		instance_locker.unlock();		
		
		return mt_tcp;
	}
	
	/**
	 * An unknown id is a no-op. The relax hook and destroy both run while rbtree_locker is still
	 * held.
	 */
	public void rmv(int unique_id) {
		
		// Holds rbtree_locker, so no fan-out loop is iterating rbtree during the remove.
		rbtree_locker.lock();

		mm_mt_tcp mt_tcp;
		
		mt_tcp = rbtree.get(unique_id);
		if (null != mt_tcp) {
			mt_tcp.lock();
			rbtree.remove(unique_id);
			mt_tcp.unlock();
			
			event_mt_tcp_alloc.event_mt_tcp_relax(this, mt_tcp);
			
			mt_tcp.destroy();			
		}

		rbtree_locker.unlock();

	}
	
	/**
	 * Lookup only: returns null for an absent id and never creates one.
	 */
	public mm_mt_tcp get(int unique_id) {

		rbtree_locker.lock();

		mm_mt_tcp mt_tcp;
		
		mt_tcp = rbtree.get(unique_id);
		
		rbtree_locker.unlock();

		return mt_tcp;
	}
	
	/**
	 * Example: an entry cached as ("a", "b", 80) and requested with port 81 has both addresses
	 * reassigned to port 81, its cache updated and every per-thread connection detached; an equal
	 * request changes nothing. Objects.equals lets null nodes compare.
	 */
	public mm_mt_tcp get_instance(int unique_id, String node_n, String node_r, int port) {
		mm_mt_tcp mt_tcp;
		
		mt_tcp = get(unique_id);
		if(null == mt_tcp) {
			mt_tcp = add(unique_id, node_n, node_r, port);
			mt_tcp.cache_native_node = node_n;
			mt_tcp.cache_remote_node = node_r;
			mt_tcp.cache_remote_port = port;			
		}else {
			mt_tcp.lock();
			if(	!Objects.equals(mt_tcp.cache_native_node, node_n) ||
				!Objects.equals(mt_tcp.cache_remote_node, node_r) ||
				mt_tcp.cache_remote_port != port) {

				mt_tcp.assign_native(node_n, port);
				mt_tcp.assign_remote(node_r, port);
				mt_tcp.cache_native_node = node_n;
				mt_tcp.cache_remote_node = node_r;
				mt_tcp.cache_remote_port = port;
				
				mt_tcp.detach_socket();
			}
			mt_tcp.unlock();
		}
		
		return mt_tcp;
	}
	
	/**
	 * Takes instance_locker before rbtree_locker, the same order as add, and removes each entry
	 * through the iterator under that entry's lock before its relax event and destroy.
	 */
	public void clear() {
		instance_locker.lock();	
		
		rbtree_locker.lock();
		
		Iterator<Map.Entry<Integer, mm_mt_tcp>> it = rbtree.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, mm_mt_tcp> n = it.next();
			mm_mt_tcp mt_tcp = n.getValue();
			mt_tcp.lock();
			it.remove();
			mt_tcp.unlock();
			
			event_mt_tcp_alloc.event_mt_tcp_relax(this, mt_tcp);
			
			mt_tcp.destroy();
		}
		
		rbtree_locker.unlock();
		
		instance_locker.unlock();
	}	
}
