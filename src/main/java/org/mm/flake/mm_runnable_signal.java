package org.mm.flake;

/**
 * Runnable posted through a mm_flake_handler; run() calls on_run() and then signals the handler, so
 * a synchronous poster waiting in post_sync_await_signal() wakes once on_run() has finished.
 */
public abstract class mm_runnable_signal implements Runnable
{
	public Object value = null;
	/**
	 * Must be set before posting or running; every method uses it directly.
	 */
	public mm_flake_handler d_flake_handler = null;

	public abstract void on_run();

	public void set_flake_handler(mm_flake_handler flake_handler)
	{
		d_flake_handler = flake_handler;
	}

	public void post_sync_event_signal()
	{
		d_flake_handler.post_sync_event_signal();
	}

	public void post_asyn()
	{
		d_flake_handler.post_asyn(this);
	}

	public void post_sync_await_signal()
	{
		d_flake_handler.post_sync_await_signal();
	}

	@Override
	public void run()
	{
		on_run();
		// An exception from on_run skips this signal.
		d_flake_handler.event_signal();
	}
}
