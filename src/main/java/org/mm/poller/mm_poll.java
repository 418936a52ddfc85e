package org.mm.poller;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.Iterator;

import org.mm.core.mm_errno;
import org.mm.core.mm_logger;

/**
 * java.nio Selector over many channels. Mask bit 1 is readable, bit 2 writable. Every change of
 * interest wakes a thread blocked in wait_event, so a channel added meanwhile is polled at once.
 */
public class mm_poll
{
	/**
	 * Stays null when Selector.open fails in init, which only logs the exception.
	 */
	public Selector selector = null;
	/**
	 * Filled by wait_event; entries past the returned count are stale.
	 */
	public ArrayList<mm_poll_event> pe = new ArrayList<mm_poll_event>();

	public void init()
	{
		pe.clear();
		try
		{
			selector = Selector.open();
		}
		catch (Exception e)
		{
			mm_logger.logE("exception: " + e.toString());
		}
	}

	public void destroy()
	{
		if (null != selector)
		{
			try
			{
				selector.close();
			}
			catch (Exception e)
			{
			}
		}
		pe.clear();
	}

	/**
	 * Masked by validOps because interestOps rejects operations a channel does not support. A
	 * ServerSocketChannel gets OP_ACCEPT for bit 1 and nothing for bit 2; a SocketChannel gets
	 * OP_READ and OP_WRITE.
	 */
	public static int interest_ops(AbstractSelectableChannel fd, int mask)
	{
		int ops = 0;
		if (0 != (mask & 1))
		{
			ops |= fd.validOps() & (SelectionKey.OP_READ | SelectionKey.OP_ACCEPT);
		}
		if (0 != (mask & 2))
		{
			ops |= fd.validOps() & SelectionKey.OP_WRITE;
		}
		return ops;
	}

	public static int ready_mask(SelectionKey key)
	{
		int mask = 0;
		int ops = key.readyOps();
		if (0 != (ops & (SelectionKey.OP_READ | SelectionKey.OP_ACCEPT)))
		{
			mask |= 1;
		}
		// Connect-ready counts as writable too.
		if (0 != (ops & (SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT)))
		{
			mask |= 2;
		}
		return mask;
	}

	/**
	 * Adds the mask to the channel's interest, registering it first when needed. Returns 0, or -1
	 * with an mm_errno code.
	 */
	public int add_event(AbstractSelectableChannel fd, int mask, Object u)
	{
		int rt = -1;
		try
		{
			SelectionKey key = fd.keyFor(selector);
			// A key cancelled by del_event stays until the next select; registering again before
			// then throws, so add_event returns -1.
			if (null != key && key.isValid())
			{
				// ORed in, so interest already set is kept; the attachment is replaced by u.
				key.interestOps(key.interestOps() | interest_ops(fd, mask));
				key.attach(u);
			}
			else
			{
				fd.register(selector, interest_ops(fd, mask), u);
			}
			selector.wakeup();
			rt = 0;
		}
		catch (Exception e)
		{
			mm_logger.logE("exception: " + e.toString());
			mm_errno.set_code(mm_errno.MM_EINVAL);
		}
		return rt;
	}

	/**
	 * Takes the mask out of the channel's interest; a channel left with none is deregistered.
	 */
	public int del_event(AbstractSelectableChannel fd, int mask, Object u)
	{
		SelectionKey key = fd.keyFor(selector);
		if (null != key)
		{
			try
			{
				int ops = key.interestOps() & ~interest_ops(fd, mask);
				if (0 == ops)
				{
					// Cancelling deregisters the channel at the next select; interestOps(0) would
					// keep it registered.
					key.cancel();
				}
				else
				{
					key.interestOps(ops);
				}
			}
			catch (CancelledKeyException e)
			{
			}
			selector.wakeup();
		}
		return 0;
	}

	/**
	 * Sets the interest to exactly the mask.
	 */
	public int mod_event(AbstractSelectableChannel fd, int mask, Object u)
	{
		int rt = -1;
		SelectionKey key = fd.keyFor(selector);
		// A channel that was never registered gives -1 without setting an mm_errno code. Mask 0
		// keeps the registration with no interest, unlike del_event.
		if (null != key)
		{
			try
			{
				key.interestOps(interest_ops(fd, mask));
				key.attach(u);
				selector.wakeup();
				rt = 0;
			}
			catch (CancelledKeyException e)
			{
				mm_errno.set_code(mm_errno.MM_EINVAL);
			}
		}
		return rt;
	}

	/**
	 * Waits at most milliseconds, 0 for no wait. Returns the number of events filled into pe, 0 on
	 * timeout, or -1 with MM_ENOTSOCK once the selector is closed.
	 */
	public int wait_event(int milliseconds)
	{
		int n = 0;
		try
		{
			// select(0) would block with no limit, so 0 and negative values poll without waiting.
			if (0 < milliseconds)
			{
				selector.select(milliseconds);
			}
			else
			{
				selector.selectNow();
			}
			Iterator<SelectionKey> it = selector.selectedKeys().iterator();
			while (it.hasNext())
			{
				SelectionKey key = it.next();
				// The selector never clears selectedKeys itself; a key left there would be
				// reported again by the next wait.
				it.remove();
				try
				{
					// pe only grows; its entries are reused by later waits.
					if (n == pe.size())
					{
						pe.add(new mm_poll_event());
					}
					mm_poll_event e = pe.get(n);
					e.mask = ready_mask(key);
					e.s = key.attachment();
					++n;
				}
				catch (CancelledKeyException e)
				{
				}
			}
		}
		catch (ClosedSelectorException e)
		{
			mm_errno.set_code(mm_errno.MM_ENOTSOCK);
			n = -1;
		}
		catch (Exception e)
		{
			mm_errno.set_code(mm_errno.MM_EIO);
			n = -1;
		}
		return n;
	}
}
