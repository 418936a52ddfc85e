/*
 * Runs Runnables on a thread's android Handler, and queues them while no thread is attached.
 * Before attach_current_thread, and again after detach_current_thread, post_asyn puts runnables
 * into an idle list guarded by a spinlock. attach_current_thread binds a Handler to the calling
 * thread and moves the queued runnables onto it in order. post_sync blocks its caller until the
 * posted runnable reports back. It does this through a shared flag: the flag is set to 1 before
 * posting, event_signal resets it to 0 and wakes the condition variable, and await_signal waits
 * while the flag is still 1.
 */
package org.mm.flake;

import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import org.mm.core.mm_spinlock;
import org.mm.core.mm_thread;

@SuppressWarnings("unused")
class mm_flake_handler
{
	private static final String TAG = mm_flake_handler.class.getSimpleName();
	
	public    mm_thread.mutex                                  d_signal_mutex               = new mm_thread.mutex();
	public    mm_thread.cond                                   d_signal_cond                = new mm_thread.cond(d_signal_mutex);
	public    LinkedList<Runnable>                             d_idle_runnable_list         = new LinkedList<Runnable>();
	/**
	 * This spinlock guards only the idle list; the Handler field is read without it.
	 */
	public    mm_spinlock                                      d_idle_runnable_locker       = new mm_spinlock();
	/**
	 * 1 means a synchronous post is waiting for its signal, and 0 means none is pending.
	 */
	public    AtomicReference<Integer>                         d_signal_atomic              = new AtomicReference<Integer>(0);
	public    Handler                                          d_handler                    = null;
	
	public    void                                             init()
	{
		d_signal_mutex.init();
		d_signal_cond.init();
		d_idle_runnable_list.clear();
		d_idle_runnable_locker.init();
		d_signal_atomic.set(0);
		d_handler = null;
		
		Log.i(TAG, TAG+" init succeed.");
	}
	
	public    void                                             destroy()
	{
		d_signal_mutex.destroy();
		d_signal_cond.destroy();
		d_idle_runnable_list.clear();
		d_idle_runnable_locker.destroy();
		d_signal_atomic.set(0);
		d_handler = null;
		
		Log.i(TAG, TAG+" destroy succeed.");
	}
	
	public    void                                             attach_current_thread()
	{
		// Handler() with no arguments binds to the calling thread's Looper, so this must run on
		// the thread that is meant to execute the posts.
		d_handler = new Handler();
		
		// Queued runnables are handed to the new handler first to last and removed, which leaves
		// the idle list empty.
		d_idle_runnable_locker.lock();
		if(d_idle_runnable_list.size() != 0)
		{
			Iterator<Runnable>  _iter = d_idle_runnable_list.iterator();
			while( _iter.hasNext() )
			{
				Runnable _runnable = _iter.next();
				d_handler.post(_runnable);
				_iter.remove();
			}
		}
		d_idle_runnable_locker.unlock();
	}
	
	public    void                                             detach_current_thread()
	{
		// After this, new posts go back into the idle list until the next attach.
		d_handler = null;
	}
	
	public    void                                             event_signal()
	{
		// The compare-and-set lets only the first signal after the flag was set do any work. For
		// example, with the flag at 1 the first call sets it to 0 and signals, and a second call
		// finds 0 and does nothing.
		if(d_signal_atomic.compareAndSet(1, 0) == true)
		{
		    d_signal_mutex.lock();
		    d_signal_cond.signal();
	        d_signal_mutex.unlock();
		}
	}
	
	/**
	 * Waits while the flag is still 1, testing it under the mutex that event_signal takes before
	 * it signals; if the signal already fired, it returns at once.
	 */
	public    void                                             await_signal()
	{
	    d_signal_mutex.lock();
		while(1 == d_signal_atomic.get().intValue())
		{
	        d_signal_cond.await();
		}
	    d_signal_mutex.unlock();
	}
	
	public    void                                             post_sync_event_signal()
	{
		// The flag has to be 1 before the runnable is posted. Otherwise a runnable that finishes
		// quickly would call event_signal while the flag is still 0, and the waiter would block on
		// a flag that nothing resets.
		d_signal_atomic.set(1);
	}
	
	public    void                                             post_sync_await_signal()
	{
		await_signal();
	}
	
	/**
	 * The order matters: bind the handler, raise the flag, post the runnable, then block until
	 * event_signal clears the flag.
	 */
	public    void                                             post_sync(mm_runnable_signal _runnable)
	{
		_runnable.set_flake_handler(this);
		_runnable.post_sync_event_signal();
		_runnable.post_asyn();
		_runnable.post_sync_await_signal();
	}
	
	public    void                                             post_asyn(Runnable _runnable)
	{
		// With no handler attached, the runnable waits in the idle list for the next
		// attach_current_thread.
		if(d_handler != null)
			d_handler.post(_runnable);
		else
		{
			d_idle_runnable_locker.lock();
			d_idle_runnable_list.addLast(_runnable);
			d_idle_runnable_locker.unlock();
		}
	}
	
	/**
	 * Handler.removeCallbacks drops every pending post of this runnable, while LinkedList.remove
	 * drops only its first queued occurrence.
	 */
	public    void                                             undo_asyn(Runnable _runnable)
	{
		if(d_handler != null)
			d_handler.removeCallbacks(_runnable);
		else
		{
			d_idle_runnable_locker.lock();
			d_idle_runnable_list.remove(_runnable);
			d_idle_runnable_locker.unlock();
		}
	}
}
