/*
 * Maps int keys to values and keeps a sorted copy of the keys, which traver() walks in ascending
 * order. The map is updated at once under locker_m, but the key set is changed only while locker_s
 * is held. When add() or rmv() cannot get locker_s, the key is queued in l_a or l_r and merged by
 * a later add(), rmv() or traver(). traver() looks each key up in the map again and skips keys
 * whose value is gone.
 */
package org.mm.container;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

import org.mm.core.mm_spinlock;

public class mm_rbtree_visible {
	public TreeMap<Integer,Object>	rbtree_m;
	public TreeSet<Integer> rbtset_s;
	public LinkedList<Integer> l_a;
	public LinkedList<Integer> l_r;
	public mm_spinlock locker_m;
	public mm_spinlock locker_s;
	public mm_spinlock locker_a;
	public mm_spinlock locker_r;

	{
		this.rbtree_m = new TreeMap<Integer,Object>();
		this.rbtset_s = new TreeSet<Integer>();
		this.l_a = new LinkedList<Integer>();
		this.l_r = new LinkedList<Integer>();
		this.locker_m = new mm_spinlock();
		this.locker_s = new mm_spinlock();
		this.locker_a = new mm_spinlock();
		this.locker_r = new mm_spinlock();
	}

	public mm_rbtree_visible() {
	}

	public void init() {
		this.rbtree_m.clear();
		this.rbtset_s.clear();
		this.l_a.clear();
		this.l_r.clear();
		this.locker_m.init();
		this.locker_s.init();
		this.locker_a.init();
		this.locker_r.init();
	}

	public void destroy() {
		this.rbtree_m.clear();
		this.rbtset_s.clear();
		this.l_a.clear();
		this.l_r.clear();
		this.locker_m.destroy();
		this.locker_s.destroy();
		this.locker_a.destroy();
		this.locker_r.destroy();
	}

	public void add(int k,Object v) {
		this.locker_m.lock();
		this.rbtree_m.put(k,v);
		this.locker_m.unlock();
		// Example: while traver() holds locker_s, add(7, v) stores 7 in the map and queues 7 in
		// l_a; the next traver() merges it first and then visits 7.
		if (this.locker_s.trylock()) {
			this.try_merge_add();
			this.rbtset_s.add(k);
			this.locker_s.unlock();
		} else {
			this.locker_a.lock();
			this.l_a.add(k);
			this.locker_a.unlock();
		}
	}

	public void rmv(int k) {
		this.locker_m.lock();
		this.rbtree_m.remove(k);
		this.locker_m.unlock();
		if (this.locker_s.trylock()) {
			this.try_merge_rmv();
			this.rbtset_s.remove(k);
			this.locker_s.unlock();
		} else {
			this.locker_r.lock();
			this.l_r.add(k);
			this.locker_r.unlock();
		}
	}

	public Object get(Integer k) {
		Object e;
		this.locker_m.lock();
		e = this.rbtree_m.get(k);
		this.locker_m.unlock();
		return e;
	}

	public void clear() {
		// Each structure is cleared under its own lock in turn, not under all four at once.
		this.locker_m.lock();
		this.rbtree_m.clear();
		this.locker_m.unlock();
		this.locker_s.lock();
		this.rbtset_s.clear();
		this.locker_s.unlock();
		this.locker_a.lock();
		this.l_a.clear();
		this.locker_a.unlock();
		this.locker_r.lock();
		this.l_r.clear();
		this.locker_r.unlock();
	}

	public int size() {
		// Counts map entries, which can differ from the key set until queued keys are merged.
		return this.rbtree_m.size();
	}

	public void traver(mm_rbtree_visible_callback handle,Object u) {
		Iterator<Integer> iter_k;
		Integer e;
		this.locker_s.lock();
		this.try_merge_add();
		this.try_merge_rmv();
		// Each pending key is merged by what the map holds now, so the order of deferred adds and
		// removals does not matter.
		if (0 != this.rbtset_s.size()) {
			iter_k = this.rbtset_s.iterator();
			while (iter_k.hasNext()) {
				e = iter_k.next();
				// get() takes locker_m for each key, so a value removed after the merge is skipped
				// rather than passed on as null.
				Object v = get(e);
				if (null != v) {
					// locker_s is still held here, so add() and rmv() from other threads queue
					// their keys instead of changing the set being iterated.
					handle.handle(this,u,e,v);
				}
			}
		}
		this.locker_s.unlock();
	}

	private void try_merge_add() {
		// If the queue is empty or locker_a is busy, any queued keys wait for a later merge.
		if (0 != this.l_a.size() && this.locker_a.trylock()) {
			Iterator<Integer> iter;
			Integer u;
			iter = this.l_a.iterator();
			while (iter.hasNext()) {
				u = iter.next();
				this.merge_key(u);
				iter.remove();
			}
			this.locker_a.unlock();
		}
	}

	private void try_merge_rmv() {
		if (0 != this.l_r.size() && this.locker_r.trylock()) {
			Iterator<Integer> iter;
			Integer u;
			iter = this.l_r.iterator();
			while (iter.hasNext()) {
				u = iter.next();
				this.merge_key(u);
				iter.remove();
			}
			this.locker_r.unlock();
		}
	}

	/**
	 * Puts k in the set exactly when the map holds it.
	 */
	private void merge_key(Integer k) {
		this.locker_m.lock();
		// Every caller holds locker_s, so the set change below stays guarded even though locker_m
		// is released first.
		boolean held = this.rbtree_m.containsKey(k);
		this.locker_m.unlock();
		if (held) {
			this.rbtset_s.add(k);
		} else {
			this.rbtset_s.remove(k);
		}
	}

	public interface mm_rbtree_visible_callback {
		public void handle(Object container,Object user,int k,Object v);
	}
}
