/*
 * Time value in seconds plus microseconds, with comparisons, add and sub that normalise the
 * result, and conversion to a total in microseconds.
 */
package org.mm.core;

public class mm_timeval
{
	public long tv_sec = 0;
	public long tv_usec = 0;

	public void init()
	{
		tv_sec = 0;
		tv_usec = 0;
	}

	public void destroy()
	{
		tv_sec = 0;
		tv_usec = 0;
	}

	public void normalize()
	{
		// For example, (1 s, 2500000 µs) becomes (3, 500000), and (2, -300000) borrows a second to
		// become (1, 700000). The borrow happens only when tv_sec is positive.
		tv_sec += tv_usec / mm_time.MM_USEC_PER_SEC;
		tv_usec %= mm_time.MM_USEC_PER_SEC;

		if (0 < tv_sec && 0 > tv_usec)
		{
			tv_sec -= 1;
			tv_usec += mm_time.MM_USEC_PER_SEC;
		}
	}

	public boolean equal(mm_timeval q)
	{
		return tv_sec == q.tv_sec && tv_usec == q.tv_usec;
	}

	/**
	 * The comparisons assume both values are normalised.
	 */
	public boolean greater(mm_timeval q)
	{
		return tv_sec > q.tv_sec || (tv_sec == q.tv_sec && tv_usec > q.tv_usec);
	}

	public boolean greater_or_equal(mm_timeval q)
	{
		return greater(q) || equal(q);
	}

	public boolean less(mm_timeval q)
	{
		return !greater_or_equal(q);
	}

	public boolean less_or_equal(mm_timeval q)
	{
		return !greater(q);
	}

	public void add(mm_timeval q)
	{
		tv_sec += q.tv_sec;
		tv_usec += q.tv_usec;
		normalize();
	}

	public void sub(mm_timeval q)
	{
		tv_sec -= q.tv_sec;
		tv_usec -= q.tv_usec;
		normalize();
	}

	/**
	 * The result goes into timecode[0], so the array needs at least one element.
	 */
	public void usec(long[] timecode)
	{
		timecode[0] = tv_sec * mm_time.MM_USEC_PER_SEC + tv_usec;
	}

	public long to_usec()
	{
		return tv_sec * mm_time.MM_USEC_PER_SEC + tv_usec;
	}
}
