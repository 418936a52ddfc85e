package org.mm.net;

/**
 * Hook that transforms message bytes; the default leaves them as they are.
 */
public class mm_crypto
{
	/**
	 * Overrides must keep the byte count, because callers transform in place in the same range.
	 */
	public static class mm_crypto_callback
	{
		public Object obj = null;

		/**
		 * p is the owner, e the tcp or udp; callers pass the same array and offset as source and
		 * destination.
		 */
		public void encrypt(Object p, Object e, byte[] src, int src_off, byte[] dst, int dst_off, int length)
		{
			// An in-place call copies nothing.
			if (src != dst || src_off != dst_off)
			{
				System.arraycopy(src, src_off, dst, dst_off, length);
			}
		}

		public void decrypt(Object p, Object e, byte[] src, int src_off, byte[] dst, int dst_off, int length)
		{
			if (src != dst || src_off != dst_off)
			{
				System.arraycopy(src, src_off, dst, dst_off, length);
			}
		}

		public void init()
		{
			obj = null;
		}

		public void destroy()
		{
			obj = null;
		}
	}
}
