package org.mm.poller;

import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * mm_poll for one channel: wait_event fills poll_event in place.
 */
public class mm_select
{
	public mm_poll poll = new mm_poll();
	public AbstractSelectableChannel fd = null;
	/**
	 * The channel add_event registered, which del_event drops even once fd is null.
	 */
	public AbstractSelectableChannel fd_event = null;
	public mm_poll_event poll_event = new mm_poll_event();

	public void init()
	{
		poll.init();
		fd = null;
		fd_event = null;
	}

	public void destroy()
	{
		poll.destroy();
		fd = null;
		fd_event = null;
	}

	public void assign_fd(AbstractSelectableChannel fd)
	{
		this.fd = fd;
	}

	public int add_event(int mask, Object u)
	{
		fd_event = fd;
		return poll.add_event(fd, mask, u);
	}

	public int del_event(int mask, Object u)
	{
		if (null != fd_event)
		{
			// Once fd is null, both bits are removed, so the key is cancelled and fd_event is
			// cleared. Otherwise only the given mask is taken out and fd_event is kept.
			poll.del_event(fd_event, null == fd ? 3 : mask, u);
			fd_event = null == fd ? null : fd_event;
		}
		return 0;
	}

	/**
	 * Returns 1 with poll_event filled, 0 on timeout, or -1 with MM_ENOTSOCK once closed.
	 */
	public int wait_event(int milliseconds)
	{
		int n = poll.wait_event(milliseconds);
		if (0 < n)
		{
			// Only the first event is copied; with just this channel registered there is at most
			// one.
			mm_poll_event e = poll.pe.get(0);
			poll_event.mask = e.mask;
			poll_event.s = e.s;
			n = 1;
		}
		return n;
	}
}
