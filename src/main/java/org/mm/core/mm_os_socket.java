/*
 * Small helpers that each set one option on a java.net socket, plus constants that mirror
 * socket-API values. keepalive ignores any failure, while set_reuse_address reports a failure as
 * -1.
 */
package org.mm.core;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class mm_os_socket
{
	// enumeration_of_sock_val
	public final static int SOCK_STREAM = 0x01; // sock_stream
	public final static int SOCK_DGRAM = 0x02; // sock_dgram
	public final static int SOCK_ROW = 0x03; // sock_row

	// enumeration_of_af_inet_val
	public final static int MM_AF_INET4 = 2; // AF_INET
	public final static int MM_AF_INET6 = 10; // AF_INET6

	public final static int MM_KEEPALIVE_INACTIVE = 0;
	public final static int MM_KEEPALIVE_ACTIVATE = 1;

	public final static int MM_NONBLOCK = 0;
	public final static int MM_BLOCKING = 1;

	public final static Object MM_INVALID_SOCKET = null;

	public final static int MM_READ_SHUTDOWN = 0;
	public final static int MM_SEND_SHUTDOWN = 1;
	public final static int MM_BOTH_SHUTDOWN = 2;

	public static void keepalive(Socket socket, int keepalive)
	{
		try
		{
			// Only MM_KEEPALIVE_ACTIVATE (1) turns keep-alive on; any other value turns it off,
			// and an exception leaves the socket as it was.
			socket.setKeepAlive((MM_KEEPALIVE_ACTIVATE == keepalive));
		}
		catch (Exception e)
		{
		}
	}

	public static int set_reuse_address(ServerSocket socket, boolean value)
	{
		// rt stays -1 unless setReuseAddress returns normally; the do/while(false) gives a block
		// that break can leave.
		int rt = -1;

		do
		{
			try
			{
				socket.setReuseAddress(value);
				rt = 0;
			}
			catch (Exception e)
			{
				break;
			}

		} while (false);

		return rt;
	}

	/**
	 * The same for a datagram socket: 0 on success, -1 if setReuseAddress threw.
	 */
	public static int set_reuse_address(DatagramSocket socket, boolean value)
	{
		int rt = -1;

		do
		{
			try
			{
				socket.setReuseAddress(value);
				rt = 0;
			}
			catch (Exception e)
			{
				break;
			}

		} while (false);

		return rt;
	}
}
