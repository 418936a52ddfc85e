/*
 * Growable byte buffer: bytes in [gptr, pptr) of buff are unread. sputn appends and grows buff by
 * 1024-byte pages when needed, and sgetn copies out bytes and advances gptr. removeget moves the
 * unread bytes to the front. aligned_memory, called before a write of n bytes, chooses between
 * compacting or shrinking and growing. init must run first, because buff starts null.
 */
package org.mm.core;

public class mm_streambuf
{
	public final static int MM_STREAMBUF_PAGE_SIZE=1024;
	
	/**
	 * 写指针
	 */
	public int pptr = 0;
	/**
	 * 读指针
	 */
	public int gptr = 0;

	/**
	 * size always equals buff.length.
	 */
	public int size = 0; 
	public byte[] buff = null;

	public mm_streambuf()
	{
	}

	public void init()
	{
		pptr = 0;
		gptr = 0;

		size = MM_STREAMBUF_PAGE_SIZE;
		buff = new byte[MM_STREAMBUF_PAGE_SIZE];
	}

	public void destroy()
	{
		pptr = 0;
		gptr = 0;

		size = 0;
		buff = null;
	}

	public void copy(mm_streambuf q)
	{
		// This is a deep copy: the two buffers do not share an array.
		byte[] buff = new byte[q.size];
		System.arraycopy(q.buff, 0, buff, 0, q.size);

		this.buff = buff;
		size = q.size;
		pptr = q.pptr;
		gptr = q.gptr;
	}

	public void add_size(int size)
	{
		int cursz = pptr - gptr;
		byte[] buff = new byte[this.size + size];
		// Only the unread bytes are copied, to the same offsets, so gptr and pptr stay valid;
		// bytes before gptr are not carried over. rmv_size copies the same way.
		System.arraycopy(this.buff, gptr, buff, gptr, cursz);

		this.buff = buff;
		this.size += size;
	}

	public void rmv_size(int size)
	{
		int cursz = pptr - gptr;
		byte[] buff = new byte[this.size - size];
		System.arraycopy(this.buff, gptr, buff, gptr, cursz);

		this.buff = buff;
		this.size -= size;
	}

	/**
	 * remove get
	 */
	public void removeget()
	{
		// For example, gptr=3 and pptr=10 move 7 bytes to offsets 0..6 and leave pptr=7, gptr=0.
		int rsize = gptr;
		if (rsize > 0)
		{
			System.arraycopy(buff, rsize, buff, 0, pptr - gptr);
			pptr -= rsize;
			gptr = 0;
		}
	}

	/**
	 * Drops the bytes already read, then up to rsize unread bytes from the front.
	 */
	public void removeget_size(int rsize)
	{
		removeget();

		int rdmax = pptr - gptr;
		if (rdmax < rsize)
		{
			rsize = rdmax;
		}

		if (rsize > 0)
		{
			// After removeget, gptr is 0. For example, pptr=10 and rsize=4 move bytes 4..9 to the
			// front and leave pptr=6.
			System.arraycopy(buff, rsize, buff, 0, pptr - rsize);
			pptr -= rsize;
			gptr = 0;
		}
	}

	public void clearget()
	{
		gptr = 0;
	}

	/**
	 * remove put: drops the bytes put but not read yet.
	 */
	public void removeput()
	{
		int wsize = pptr - gptr;
		if (wsize > 0)
		{
			pptr = gptr;
		}
	}

	/**
	 * Drops up to wsize of the last bytes put and not read yet.
	 */
	public void removeput_size(int wsize)
	{
		int wrmax = pptr - gptr;
		if (wrmax < wsize)
		{
			wsize = wrmax;
		}

		if (wsize > 0)
		{
			pptr -= wsize;
		}
	}

	public void clearput()
	{
		pptr = 0;
	}

	public int getsize()
	{
		return gptr;
	}

	public int putsize()
	{
		return pptr;
	}

	/**
	 * 可读取的字节数
	 */
	public int size()
	{
		return pptr - gptr;
	}

	public void setg_ptr(int new_ptr)
	{
		gptr = new_ptr;
	}

	public void setp_ptr(int new_ptr)
	{
		pptr = new_ptr;
	}

	public void reset()
	{
		pptr = 0;
		gptr = 0;
	}

	public int gptr()
	{
		return gptr;
	}

	public int pptr()
	{
		return pptr;
	}

	public int sgetn(byte[] s, int o, int n)
	{
		// While the read would pass the end of buff, the buffer is compacted if gptr is above 0,
		// or else grown by one page.
		while (gptr + n > size)
		{
			overflow_sgetn();
		}

		System.arraycopy(buff, gptr, s, o, n);

		gptr += n;

		return n;
	}

	public int sputn(byte[] s, int o, int n)
	{
		// The buffer grows one page at a time until n bytes fit at pptr; for example, size 1024,
		// pptr 1000 and n 100 need one added page, giving 2048.
		while (pptr + n > size)
		{
			overflow_sputn();
		}

		System.arraycopy(s, o, buff, pptr, n);

		pptr += n;

		return n;
	}

	public void gbump(int n)
	{
		gptr += n;
	}

	public void pbump(int n)
	{
		pptr += n;
	}

	public void overflow_sgetn()
	{
		if (gptr > 0)
		{
			removeget();
		}
		else
		{
			add_size(MM_STREAMBUF_PAGE_SIZE);
		}

	}

	public void overflow_sputn()
	{
		add_size(MM_STREAMBUF_PAGE_SIZE);
	}

	public void try_decrease(int n)
	{
		int cursz = pptr - gptr;
		int fresz = size - cursz;

		int ssize = fresz - n;
		// The buffer shrinks only when the free space after reserving n is more than a page and
		// more than three quarters of size. For example, size 4096, 100 unread and n=100 give
		// ssize=3896 > 3072, so the buffer is compacted and 1024 bytes are dropped, leaving 3072.
		// Every branch compacts.
		if (fresz > n && MM_STREAMBUF_PAGE_SIZE < ssize)
		{
			/*
			 * size:256K cursz:k fresz:256K - k
			 */
			int sz_1_4 = size / 4;
			int sz_3_4 = sz_1_4 * 3;

			int sz_sub = sz_1_4 / MM_STREAMBUF_PAGE_SIZE;

			if (fresz > n && sz_sub > 0 && sz_3_4 < ssize)
			{
				int sz_rel = sz_sub * MM_STREAMBUF_PAGE_SIZE;
				removeget();
				rmv_size(sz_rel);
			}
			else
			{
				removeget();
			}
		}
		else
		{
			removeget();
		}
	}

	public void try_increase(int n)
	{
		if (pptr + n > size)
		{
			// The shortfall is rounded up to whole pages: for example, size 1024, pptr 1000 and n
			// 100 give dsz=76, which is one page.
			int dsz = pptr + n - size;
			int asz = dsz / MM_STREAMBUF_PAGE_SIZE;
			int bsz = dsz % MM_STREAMBUF_PAGE_SIZE;

			int nsz = asz + (bsz == 0 ? 0 : 1);

			add_size(nsz * MM_STREAMBUF_PAGE_SIZE);
		}
	}

	public void aligned_memory(int n)
	{
		// 防止 put get 争夺空间
		if (pptr + n > size)
		{
			int cursz = pptr - gptr;
			// Compacting is enough when the free space holds n and fewer than one page is unread;
			// otherwise the buffer grows.
			if (size - cursz >= n && MM_STREAMBUF_PAGE_SIZE > cursz)
			{
				try_decrease(n);
			}
			else
			{
				try_increase(n);
			}
		}
	}
}
