/*
 * Busy-wait lock that stores the owning Thread in an AtomicReference, where null means free. lock
 * spins until compareAndSet installs the caller, and trylock tries once. unlock clears the
 * reference only when the caller is the owner. The lock is not reentrant.
 */
package org.mm.core;

import java.util.concurrent.atomic.AtomicReference;

public class mm_spinlock
{
	public AtomicReference<Thread> atomic = new AtomicReference<Thread>();

	public void init()
	{
	}

	public void destroy()
	{
	}

	public void lock()
	{
		Thread current = Thread.currentThread();

		while (!atomic.compareAndSet(null, current))
		{
		}
	}

	public boolean trylock()
	{
		Thread current = Thread.currentThread();
		return atomic.compareAndSet(null, current);
	}

	public void unlock()
	{
		Thread current = Thread.currentThread();
		atomic.compareAndSet(current, null);
	}
}
