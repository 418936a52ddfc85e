package org.mm.poller;

/**
 * One ready channel: mask bit 1 readable, bit 2 writable; s is the context given with the channel.
 */
public class mm_poll_event
{
	/**
	 * Both bits can be set in one event.
	 */
	public int mask = 0;
	public Object s = null;
}
