/*
 * Runs one logical TCP endpoint as a set of per-thread connections: thread_instance gives each
 * calling thread its own mm_net_tcp, built from the shared native and remote addresses, context
 * and callbacks, and records it in list. Setters and lifecycle calls update the shared value first
 * and then pass it to every listed connection under list_locker, holding each connection's lock
 * around its call. Incoming packets and connection events return through
 * __mt_tcp_net_tcp_callback, which picks a handler from rbtree by the packet's mid or falls back
 * to callback. state uses the same closed, motion and finish rules as mm_mt_contact, and join
 * waits on signal_cond until it leaves motion.
 */
package org.mm.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

public class mm_mt_tcp {
	/**
	 * Default handler with no-op methods: it gets packets whose mid has no entry in rbtree, plus
	 * broken, nready and finish events, each time with the mm_tcp that raised it.
	 */
	public static class mm_mt_tcp_callback{
	    Object obj;
		public void handle(Object mt_tcp, Object u, mm_packet pack){}
		public void broken(Object mt_tcp){}
		public void nready(Object mt_tcp){}
		public void finish(Object mt_tcp){}
	    
	    public void init() {
		obj = null;
	    }
	    public void destroy() {
		obj = null;
	    }
	}
	
	/**
	 * Last node and port set by mm_mt_contact.get_instance, which compares them to decide whether
	 * to reassign; init resets them to empty strings and 0.
	 */
	public String cache_native_node;
	public String cache_remote_node;
	public int cache_remote_port;	
	
	/**
	 * Shared address storage that thread_instance hands to every new connection.
	 */
	public mm_sockaddr ss_native = new mm_sockaddr();
	public mm_sockaddr ss_remote = new mm_sockaddr();
	
	/**
	 * list holds each connection made by thread_instance, guarded by list_locker; rbtree maps a
	 * packet mid to its handler, guarded by rbtree_locker.
	 */
	public ArrayList<mm_net_tcp> list = new ArrayList<mm_net_tcp>();
	public TreeMap<Integer,mm_net_tcp.mm_net_tcp_handle_callback> rbtree = new TreeMap<Integer,mm_net_tcp.mm_net_tcp_handle_callback>();
	
	public mm_tcp.mm_tcp_callback tcp_callback = new mm_tcp.mm_tcp_callback();
	public mm_mt_tcp_callback callback = new mm_mt_tcp_callback();
	public mm_crypto.mm_crypto_callback crypto_callback = new mm_crypto.mm_crypto_callback();
	
	public mm_thread.mutex signal_mutex = new mm_thread.mutex();
	public mm_thread.cond signal_cond = new mm_thread.cond(signal_mutex);
	public mm_spinlock list_locker = new mm_spinlock();
	public mm_spinlock rbtree_locker = new mm_spinlock();
	public mm_spinlock locker = new mm_spinlock();
	/**
	 * Holds the calling thread's connection, so thread_instance builds one on a thread's first
	 * call and returns the same one after.
	 */
	public ThreadLocal<mm_net_tcp> thread_key = new ThreadLocal<mm_net_tcp>();
	
	public int nonblock_timeout = 1000;
	public int trytimes = Integer.MAX_VALUE;
	public int unique_id = 0;
	public int state = mm_thread.ts_closed;	
	public Object u = null;

	/**
	 * tcp_callback is replaced last with one bound to this object; thread_instance clones that
	 * value for each connection.
	 */
	public void init() {
		
		ss_native.init();
		ss_remote.init();
		list.clear();
		rbtree.clear();
		
		tcp_callback.init();
		callback.init();
		crypto_callback.init();

		cache_native_node = "";
		cache_remote_node = "";
		cache_remote_port = 0;
		
		signal_mutex.init();
		signal_cond.init();
		list_locker.init();
		rbtree_locker.init();
		locker.init();

		nonblock_timeout = 1000;
		trytimes = Integer.MAX_VALUE;
		unique_id = 0;	
		state = mm_thread.ts_closed;
		u = null;
		
		tcp_callback = new mm_net_tcp.mm_net_tcp_tcp_callback(this);
	}
	
	/**
	 * Handlers are dropped first, then every connection is detached and destroyed, then the fields
	 * are reset.
	 */
	public void destroy() {

		clear_callback_rbtree();
		clear();
		
		ss_native.destroy();
		ss_remote.destroy();
		list.clear();
		rbtree.clear();
		
		tcp_callback.destroy();
		callback.destroy();
		crypto_callback.destroy();
		
		cache_native_node = "";
		cache_remote_node = "";
		
		signal_mutex.destroy();
		signal_cond.destroy();
		list_locker.destroy();
		rbtree_locker.destroy();
		locker.destroy();
		
		cache_remote_port = 0;	
		
		nonblock_timeout = 0;
		trytimes = 0;
		unique_id = 0;	
		state = mm_thread.ts_closed;
		u = null;
	}
	
	/**
	 * New connections pick this up through ss_native in thread_instance; existing ones get it in
	 * the loop.
	 */
	public void assign_native(String node, int port) {
		list_locker.lock();
		
		ss_native.assign(node,port);
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.assign_native(node, port);
			net_tcp.unlock();
		}

		list_locker.unlock();
	}
	
	public void assign_remote(String node, int port) {
		
		list_locker.lock();
		
		ss_remote.assign(node,port);
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.assign_remote(node, port);
			net_tcp.unlock();
		}

		list_locker.unlock();
	}
	
	/**
	 * Replaces any handler already stored under the same id; dispatch looks it up by the packet's
	 * mid.
	 */
	public void assign_callback(int id, mm_net_tcp.mm_net_tcp_handle_callback callback) {

		rbtree_locker.lock();
		rbtree.put(id, callback);
		rbtree_locker.unlock();
	}
	
	/**
	 * Needs no fan-out, because the dispatch methods read mt_tcp.callback each time, so the new
	 * default applies to all connections at once.
	 */
	public void mm_mt_tcp_assign_default_callback(mm_mt_tcp_callback  callback) {
		this.callback = callback;
	}
	
	public void assign_tcp_callback(mm_tcp.mm_tcp_callback tcp_callback) {

		list_locker.lock();

		this.tcp_callback = tcp_callback;
		
		mm_tcp.mm_tcp_callback _tcp_callback = (mm_tcp.mm_tcp_callback)this.tcp_callback.clone();
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			_tcp_callback.obj = net_tcp;
			net_tcp.lock();
			net_tcp.assign_tcp_callback(this.tcp_callback);
			net_tcp.unlock();
		}
		
		list_locker.unlock();
	}
	
	public void assign_crypto_callback(mm_crypto.mm_crypto_callback crypto_callback) {

		list_locker.lock();
		
		this.crypto_callback = crypto_callback;
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.assign_crypto_callback(this.crypto_callback);
			net_tcp.unlock();
		}

		list_locker.unlock();
	}
	
	public void assign_context(Object u) {
		
		list_locker.lock();
		
		this.u = u;
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.assign_context(this.u);
			net_tcp.unlock();
		}

		list_locker.unlock();
	}
	
	/**
	 * Afterwards every packet goes to the default callback.
	 */
	public void clear_callback_rbtree() {
		rbtree_locker.lock();
		rbtree.clear();
		rbtree_locker.unlock();
	}
	
	public void lock() {
		locker.lock();
	}
	
	public void unlock() {
		locker.unlock();
	}

	/**
	 * Like the other fan-outs below, this does nothing until some thread has called
	 * thread_instance.
	 */
	public void fopen_socket() {
		list_locker.lock();
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			
			net_tcp.lock();
			net_tcp.fopen_socket();
			net_tcp.unlock();
		}
		
		list_locker.unlock();
	}
	
	public void connect() {
        
		list_locker.lock();

	    Iterator<mm_net_tcp> it = list.iterator();
	    while (it.hasNext()) {    	
	    	mm_net_tcp net_tcp = it.next();  
	    	net_tcp.lock();
	    	net_tcp.connect();
	    	net_tcp.unlock();
	    }

		list_locker.unlock();
	}

	public void close_socket() {
		list_locker.lock();
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.close_socket();
			net_tcp.unlock();
		}
		
		list_locker.unlock();
	}
	
	public void check() {
		
		list_locker.lock();

		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.check();
			net_tcp.unlock();
		}

		list_locker.unlock();
	}
	
	public void attach_socket() {
		
		list_locker.lock();

		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.attach_socket();
			net_tcp.unlock();
		}

		list_locker.unlock();
	}

	public void detach_socket() {
		
		list_locker.lock();

		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.detach_socket();
			net_tcp.unlock();
		}

		list_locker.unlock();
	}
	
	/**
	 * The stored tcp_callback is cloned so that each connection gets its own copy, whose obj can
	 * point at that connection.
	 */
	public mm_net_tcp thread_instance() {
		
		mm_net_tcp net_tcp = thread_key.get();
		if(null == net_tcp) {
			
			mm_tcp.mm_tcp_callback _tcp_callback = (mm_tcp.mm_tcp_callback)this.tcp_callback.clone();
			
			net_tcp = new mm_net_tcp();
			
			thread_key.set(net_tcp);
			
			net_tcp.init();
			
			net_tcp.assign_native_storage(ss_native);
			net_tcp.assign_remote_storage(ss_remote);
			net_tcp.assign_context(u);
		
			// Carries this object as obj, which the dispatch methods use to find the owner again.
			net_tcp.assign_net_tcp_callback(new __mt_tcp_net_tcp_callback(this));
			net_tcp.assign_crypto_callback(crypto_callback);
			// The dispatch methods below read the connection back from tcp.callback.obj.
			_tcp_callback.obj = net_tcp;
			net_tcp.assign_tcp_callback(_tcp_callback);
			
			// The state is read and the connection listed under list_locker, where start, interrupt
			// and shutdown change the state, so none of them can miss it. Fan-out loops reach this
			// connection only after it is fully set up.
			list_locker.lock();
			if(mm_thread.ts_motion == state) {
				net_tcp.start();
			} else {
				net_tcp.state =  state;
			}

			list.add(net_tcp);
			list_locker.unlock();
		}
		
		return net_tcp;
	}

	/**
	 * Each connection leaves the list before it is detached and destroyed.
	 */
	public void clear() {
		
		list_locker.lock();

		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			
			mm_net_tcp net_tcp = it.next();
			it.remove();
			
			net_tcp.lock();
			net_tcp.detach_socket();
			net_tcp.unlock();
			
			net_tcp.destroy();
		}

		list_locker.unlock();
	}

	public void start() {
		
		list_locker.lock();

		// After shutdown this yields ts_closed; otherwise ts_motion.
		state = mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion;
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.start();
			net_tcp.unlock();
		}
		
		list_locker.unlock();
	}
	
	public void interrupt() {

		list_locker.lock();
		
		state = mm_thread.ts_closed;
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.interrupt();
			net_tcp.unlock();
		}
		
		list_locker.unlock();
		
		// Signals after list_locker is released; join re-tests state, so waking while state is
		// still in motion only makes it wait again.
		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	public void shutdown() {

		list_locker.lock();
		
		state = mm_thread.ts_finish;
		
		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.shutdown();
			net_tcp.unlock();
		}

		list_locker.unlock();

		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	public void join() {
		// state is read under signal_mutex, which interrupt and shutdown take to signal after they
		// change it, so no signal is lost
		signal_mutex.lock();
		while(mm_thread.ts_motion == state){
			signal_cond.await();
		}
		signal_mutex.unlock();

		// list_locker stays held until every connection's join returns, so thread_instance on a
		// new thread and every fan-out wait until then.
		list_locker.lock();

		Iterator<mm_net_tcp> it = list.iterator();
		while (it.hasNext()) {
			mm_net_tcp net_tcp = it.next();
			net_tcp.lock();
			net_tcp.join();
			net_tcp.unlock();
		}
		
		list_locker.unlock();
	}
	
    /**
     * Bridges connection events back to the owning mm_mt_tcp: each method casts obj to mm_tcp,
     * follows tcp.callback.obj to its mm_net_tcp and that connection's callback.obj to the owner.
     */
    static final class __mt_tcp_net_tcp_callback extends mm_net_tcp.mm_net_tcp_callback {
		__mt_tcp_net_tcp_callback(mm_mt_tcp mt_tcp){
			obj = mt_tcp;
		}
		
		public void handle(Object obj, Object u, mm_packet pack){
    		mm_tcp tcp = (mm_tcp)obj;
    		mm_net_tcp net_tcp = (mm_net_tcp)tcp.callback.obj;
    		mm_mt_tcp mt_tcp = (mm_mt_tcp)net_tcp.callback.obj;
    		mm_net_tcp.mm_net_tcp_handle_callback handle = null;
			mt_tcp.rbtree_locker.lock();
			// Example: after assign_callback(5, h), a packet whose mid is 5 goes to h and any
			// other mid goes to the default callback. The lock is released before the handler
			// runs, so a handler can call assign_callback without waiting on it.
			handle = mt_tcp.rbtree.get(pack.phead.mid);
			mt_tcp.rbtree_locker.unlock();
			if(null != handle) {
    			handle.handle(tcp,u,pack);
    		}else {
    			mt_tcp.callback.handle(tcp,u,pack);
    		}
		}
		public void broken(Object obj){
    		mm_tcp tcp = (mm_tcp)obj;
    		mm_net_tcp net_tcp = (mm_net_tcp)tcp.callback.obj;
    		mm_mt_tcp mt_tcp = (mm_mt_tcp)net_tcp.callback.obj;    	
    		mt_tcp.callback.broken(tcp);
		}
		public void nready(Object obj){
    		mm_tcp tcp = (mm_tcp)obj;
    		mm_net_tcp net_tcp = (mm_net_tcp)tcp.callback.obj;
    		mm_mt_tcp mt_tcp = (mm_mt_tcp)net_tcp.callback.obj;    	
    		mt_tcp.callback.nready(tcp);
		}
		public void finish(Object obj){
    		mm_tcp tcp = (mm_tcp)obj;
    		mm_net_tcp net_tcp = (mm_net_tcp)tcp.callback.obj;
    		mm_mt_tcp mt_tcp = (mm_mt_tcp)net_tcp.callback.obj;    	
    		mt_tcp.callback.finish(tcp);
		}
    }
}
