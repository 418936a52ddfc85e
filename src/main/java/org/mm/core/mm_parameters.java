package org.mm.core;

import org.mm.net.mm_sockaddr;

/**
 * Parses address strings in the form of mm_sockaddr.sockaddr_string: "node-port", the port after
 * the last '-' so that IPv6 nodes work. A server string adds the poller count in brackets, for
 * example "127.0.0.1-10000[2]"; a missing count means 1. A string that does not parse leaves the
 * info at its defaults.
 */
public class mm_parameters
{
	public final static int MM_PARAMETERS_DEFAULT_LENGTH = 1;

	public static class mm_server_info
	{
		public String node = mm_sockaddr.MM_ADDR_DEFAULT_NODE;
		public int port = mm_sockaddr.MM_ADDR_DEFAULT_PORT;
		public int length = MM_PARAMETERS_DEFAULT_LENGTH;
	}

	public static class mm_client_info
	{
		public String node = mm_sockaddr.MM_ADDR_DEFAULT_NODE;
		public int port = mm_sockaddr.MM_ADDR_DEFAULT_PORT;
	}

	/**
	 * Returns 0 when the string parsed, -1 when the info was left as it was.
	 */
	public static int server(String parameters, mm_server_info info)
	{
		int rt = -1;
		do
		{
			if (null == parameters)
			{
				break;
			}
			String address = parameters.trim();
			int length = MM_PARAMETERS_DEFAULT_LENGTH;
			// The bracketed count is cut off before the node and port are parsed.
			int l = address.indexOf('[');
			if (-1 != l)
			{
				int r = address.indexOf(']', l);
				if (-1 == r)
				{
					break;
				}
				try
				{
					// The count is not range-checked, so "[0]" gives length 0.
					length = Integer.parseInt(address.substring(l + 1, r).trim());
				}
				catch (NumberFormatException e)
				{
					break;
				}
				address = address.substring(0, l);
			}
			// Parsed into a scratch info, so info changes only when the whole string parses.
			mm_client_info client_info = new mm_client_info();
			if (0 != client(address, client_info))
			{
				break;
			}
			info.node = client_info.node;
			info.port = client_info.port;
			info.length = length;
			rt = 0;
		} while (false);
		return rt;
	}

	public static int client(String parameters, mm_client_info info)
	{
		int rt = -1;
		do
		{
			if (null == parameters)
			{
				break;
			}
			String address = parameters.trim();
			int p = address.lastIndexOf('-');
			// A p of -1 means no '-' and 0 means an empty node; both fail.
			if (0 >= p)
			{
				break;
			}
			int port;
			try
			{
				// Example: "::1-10000" gives node "::1" and port 10000. The port is not
				// range-checked.
				port = Integer.parseInt(address.substring(p + 1).trim());
			}
			catch (NumberFormatException e)
			{
				break;
			}
			info.node = address.substring(0, p).trim();
			info.port = port;
			rt = 0;
		} while (false);
		return rt;
	}
}
