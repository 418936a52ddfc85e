/*
 * Wraps one Java NIO channel behind a C-socket-style interface: fopen_socket picks a
 * SocketChannel, DatagramChannel or ServerSocketChannel from the client/server role in addr_type
 * and the type argument, and later calls cast socket back to the class that choice produced. The
 * expected order is set_addr_type, fopen_socket, the assign methods, then bind or connect, and
 * only then the I/O calls, because bind and connect read ss_native and ss_remote. Failures come
 * back as -1 or a null channel rather than exceptions, and the accept and I/O calls also record an
 * error code in mm_errno.
 */
package org.mm.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import org.mm.core.mm_errno;
import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_spinlock;

public class mm_socket {
	private int sock_type; // SOCK_STREAM tcp, otherwise udp
	// 0 client 1 server
	private int addr_type;
	/**
	 * Local address read by bind; remote address read by connect. Both are filled through the
	 * assign methods.
	 */
	public mm_sockaddr ss_native = new mm_sockaddr();
	public mm_sockaddr ss_remote = new mm_sockaddr();
	/**
	 * Holds whichever channel class fopen_socket opened; every method that uses it casts it to the
	 * class implied by addr_type and sock_type, so a mismatched cast throws.
	 */
	public AbstractSelectableChannel socket;
	/**
	 * Only lock and unlock touch this lock; no other method here takes it.
	 */
	public mm_spinlock locker = new mm_spinlock();
	public Object u;
	public static final int MM_SOCKET_PAGE_SIZE = 1024;
	public static final int MM_ADDR_CLIENT = 0;
	public static final int MM_ADDR_SERVER = 1;

	public mm_socket() {
		sock_type = mm_os_socket.SOCK_STREAM;
		addr_type = MM_ADDR_CLIENT;
		socket = null;
		u = null;
	}

	/**
	 * Resets addresses, channel reference, lock and context for reuse; addr_type is not reset, so
	 * the client or server role survives both init and destroy.
	 */
	public void init() {
		ss_native.init();
		ss_remote.init();
		socket = null;
		locker.init();
		u = null;
		sock_type = mm_os_socket.SOCK_STREAM;
	}

	/**
	 * Sets socket to null without calling close on it; close_socket is the method that closes the
	 * channel.
	 */
	public void destroy() {
		ss_native.destroy();
		ss_remote.destroy();
		socket = null;
		locker.destroy();
		u = null;
		sock_type = mm_os_socket.SOCK_STREAM;
	}

	public void lock() {
		locker.lock();
	}

	public void unlock() {
		locker.unlock();
	}

	public void set_addr_type(int _type) {
		addr_type = _type;
	}

	public int get_addr_type() {
		return addr_type;
	}

	/**
	 * Only type is read; domain and protocol are not used. A server role always gets a
	 * ServerSocketChannel whatever type says.
	 */
	public void fopen_socket(int domain, int type, int protocol) {
		// Closes any channel already held so reopening does not leave it open; if opening then
		// fails, the exception is only logged and socket keeps whatever close_socket left in it.
		close_socket();
		sock_type = type;
		if (addr_type == MM_ADDR_CLIENT) {
			if (mm_os_socket.SOCK_STREAM == sock_type) {
				try {
					socket = SocketChannel.open();
				} catch (Exception e) {
					mm_logger.logE("exception: " + e.toString());
				}
			} else {
				try {
					socket = DatagramChannel.open();
				} catch (Exception e) {
					mm_logger.logE("exception: " + e.toString());
				}
			}
		} else {
			try {
				socket = ServerSocketChannel.open();
			} catch (Exception e) {
				mm_logger.logE("exception: " + e.toString());
			}
		}
	}

	public void close_socket() {
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			socket = null;
		}
	}

	/**
	 * Unlike close_socket, this closes the channel but leaves socket referring to the closed
	 * channel.
	 */
	public void close_socket_event() {
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	// opcode: MM_READ_SHUTDOWN input, MM_SEND_SHUTDOWN output, otherwise both
	public void shutdown_socket(int opcode) {
		// Only a connected-type TCP client has half-close; server and UDP sockets return without
		// doing anything, and shutdown errors are swallowed.
		if (addr_type != MM_ADDR_CLIENT)
			return;
		if (mm_os_socket.MM_INVALID_SOCKET != socket
				&& mm_os_socket.SOCK_STREAM == sock_type) {
			SocketChannel _tcp_socket = (SocketChannel) socket;
			Socket _socket = _tcp_socket.socket();
			try {
				if (mm_os_socket.MM_READ_SHUTDOWN == opcode) {
					_socket.shutdownInput();
				} else if (mm_os_socket.MM_SEND_SHUTDOWN == opcode) {
					_socket.shutdownOutput();
				} else {
					_socket.shutdownInput();
					_socket.shutdownOutput();
				}
			} catch (Exception e) {
			}
		}
	}

	// native
	public void assign_native(String node, int port) {
		ss_native.assign(node, port);
	}

	// remote
	public void assign_remote(String node, int port) {
		ss_remote.assign(node, port);
	}

	// native
	public void assign_native_storage(mm_sockaddr ss_native) {
		this.ss_native.copy(ss_native);
	}

	// remote
	public void assign_remote_storage(mm_sockaddr ss_remote) {
		this.ss_remote.copy(ss_remote);
	}

	public void set_context(Object u) {
		this.u = u;
	}

	public Object get_context() {
		return u;
	}

	/**
	 * Any value other than MM_BLOCKING selects non-blocking mode. Failures are swallowed.
	 */
	public void set_block(int block) {
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			if (mm_os_socket.MM_BLOCKING == block) {
				try {
					socket.configureBlocking(true);
				} catch (Exception e) {
				}
			} else {
				try {
					socket.configureBlocking(false);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns 0 for a server role without doing anything, 0 when a client is or becomes connected,
	 * and -1 otherwise, including when an exception is swallowed.
	 */
	public int connect() {
		int rt = -1;
		if (addr_type != MM_ADDR_CLIENT)
			return (0);
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			if (mm_os_socket.SOCK_STREAM == sock_type) {
				SocketChannel _tcp_socket = (SocketChannel) socket;
				if (!_tcp_socket.isConnected()) {
					try {
						InetSocketAddress isa = new InetSocketAddress(
								ss_remote.node, ss_remote.port);
						// On a non-blocking channel connect returns false while the handshake is
						// still pending, so -1 here can mean in progress rather than failed.
						if (!_tcp_socket.connect(isa)) {
							rt = -1;
						} else {
							rt = 0;
						}
					} catch (Exception e) {
					}
				} else {
					rt = 0;
				}
			} else {
				// For UDP, connect only fixes the peer address for the channel, so it succeeds
				// without any network exchange.
				DatagramChannel _udp_socket = (DatagramChannel) socket;
				if (!_udp_socket.isConnected()) {
					try {
						InetSocketAddress isa = new InetSocketAddress(
								ss_remote.node, ss_remote.port);
						_udp_socket.connect(isa);
						rt = 0;
					} catch (Exception e) {
					}
				} else {
					rt = 0;
				}
			}
		}
		return (rt);
	}

	/**
	 * Returns 0 only when bind succeeded.
	 */
	public int bind() {
		// Client channels bind through their TCP or UDP socket, servers through the ServerSocket;
		// any exception, such as an address already in use, leaves rt at -1.
		int rt = -1;
		if (addr_type == MM_ADDR_CLIENT) {
			if (mm_os_socket.MM_INVALID_SOCKET != socket) {
				if (mm_os_socket.SOCK_STREAM == sock_type) {
					SocketChannel _tcp_socket = (SocketChannel) socket;
					try {
						InetSocketAddress isa = new InetSocketAddress(
								ss_native.node, ss_native.port);
						Socket _socket = _tcp_socket.socket();
						_socket.bind(isa);
						rt = 0;
					} catch (Exception e) {
					}
				} else {
					DatagramChannel _udp_socket = (DatagramChannel) socket;
					try {
						InetSocketAddress isa = new InetSocketAddress(
								ss_native.node, ss_native.port);
						DatagramSocket _socket = _udp_socket.socket();
						_socket.bind(isa);
						rt = 0;
					} catch (Exception e) {
					}
				}
			}
		} else { // MM_ADDR_SERVER
			if (mm_os_socket.MM_INVALID_SOCKET != socket) {
				ServerSocketChannel _tcp_socket = (ServerSocketChannel) socket;
				try {
					InetSocketAddress isa = new InetSocketAddress(
							ss_native.node, ss_native.port);
					ServerSocket _server_socket = _tcp_socket.socket();
					_server_socket.bind(isa);
					rt = 0;
				} catch (Exception e) {
				}
			}
		}
		return (rt);
	}

	public int listen(int backlog) {
		return (0);
	}

	/**
	 * Clients return 0 and leave ss_native untouched. For servers the bound local address and port
	 * are copied in; if the lookup throws, for example on an unbound socket where getInetAddress
	 * gives null, ss_native keeps its old values and 0 is still returned.
	 */
	public int obtain_bind_socket_sockaddr(mm_sockaddr ss_native) {
		int rt;
		if (addr_type == MM_ADDR_CLIENT) {
			rt = 0;
		} else {
			if (mm_os_socket.MM_INVALID_SOCKET != socket) {
				ServerSocketChannel _tcp_socket = (ServerSocketChannel) socket;
				try {
					ServerSocket _server_socket = _tcp_socket.socket();
					ss_native.node = _server_socket.getInetAddress()
							.getHostAddress();
					ss_native.port = _server_socket.getLocalPort();
				} catch (Exception e) {
				}
			}
			rt = 0;
		}
		return (rt);
	}

	/**
	 * Returns the accepted channel or null, and sets mm_errno to 0 on success; in non-blocking
	 * mode accept can also return null with code 0 when no connection is waiting.
	 */
	public SocketChannel accept() {
		SocketChannel afd = null;
		if (addr_type == MM_ADDR_CLIENT) {
			mm_errno.set_code(mm_errno.MM_EINVAL);
		} else {
			if (mm_os_socket.MM_INVALID_SOCKET != socket) {
				ServerSocketChannel _tcp_socket = (ServerSocketChannel) socket;
				try {
					afd = _tcp_socket.accept();
					mm_errno.set_code(0);
				} catch (ClosedByInterruptException e) {
					mm_errno.set_code(mm_errno.MM_EINTR);
				} catch (AsynchronousCloseException e) {
					mm_errno.set_code(mm_errno.MM_ECONNABORTED);
				} catch (ClosedChannelException e) {
					mm_errno.set_code(mm_errno.MM_ENETRESET);
				} catch (NotYetBoundException e) {
					mm_errno.set_code(mm_errno.MM_EINVAL);
				} catch (SecurityException e) {
					mm_errno.set_code(mm_errno.MM_EINVAL);
				} catch (IOException e) {
					mm_errno.set_code(mm_errno.MM_EIO);
				} catch (Exception e) {
					mm_logger.logE("exception: " + e.toString());
					mm_errno.set_code(mm_errno.MM_EINVAL);
				}
			} else {
				mm_errno.set_code(mm_errno.MM_EINVAL);
			}
		}
		return (afd);
	}

	/**
	 * Assumes a SocketChannel; returns the read count, -1 at end of stream, or 0 on a non-blocking
	 * channel with nothing available. flags is not used.
	 */
	public int recv(byte[] buffer, int offset, int length, int flags) {
		int rt = -1;
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			SocketChannel _tcp_socket = (SocketChannel) socket;
			try {
				// The wrapped buffer exposes exactly buffer[offset, offset+length), so the read
				// never writes outside that range.
				ByteBuffer byte_buffer = ByteBuffer
						.wrap(buffer, offset, length);
				rt = _tcp_socket.read(byte_buffer);
				mm_errno.set_code(0);
			} catch (NotYetConnectedException e) {
				mm_errno.set_code(mm_errno.MM_ENOTCONN);
			} catch (IOException e) {
				mm_errno.set_code(mm_errno.MM_EIO);
			} catch (Exception e) {
				mm_logger.logE("exception: " + e.toString());
				mm_errno.set_code(mm_errno.MM_EINVAL);
			}
		}
		return (rt);
	}

	/**
	 * On a non-blocking channel write may send fewer than length bytes, so callers must check the
	 * count and resend the rest. flags is not used.
	 */
	public int send(byte[] buffer, int offset, int length, int flags) {
		int rt = -1;
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			SocketChannel _tcp_socket = (SocketChannel) socket;
			try {
				ByteBuffer byte_buffer = ByteBuffer
						.wrap(buffer, offset, length);
				rt = _tcp_socket.write(byte_buffer);
				mm_errno.set_code(0);
			} catch (NotYetConnectedException e) {
				mm_errno.set_code(mm_errno.MM_ENOTCONN);
			} catch (IOException e) {
				mm_errno.set_code(mm_errno.MM_EIO);
			} catch (Exception e) {
				mm_logger.logE("exception: " + e.toString());
				mm_errno.set_code(mm_errno.MM_EINVAL);
			}
		}
		return (rt);
	}

	/**
	 * Each call sends to the given remote, so the channel need not be connected;
	 * DatagramChannel.send returns either the whole length or 0 when a non-blocking channel has no
	 * room.
	 */
	public int send_dgram(byte[] buffer, int offset, int length, int flags,
			mm_sockaddr remote) {
		int rt = -1;
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			DatagramChannel _udp_socket = (DatagramChannel) socket;
			try {
				ByteBuffer byte_buffer = ByteBuffer
						.wrap(buffer, offset, length);
				InetSocketAddress isa = new InetSocketAddress(remote.node,
						remote.port);
				rt = _udp_socket.send(byte_buffer, isa);
				mm_errno.set_code(0);
			} catch (ClosedByInterruptException e) {
				mm_errno.set_code(mm_errno.MM_EINTR);
			} catch (AsynchronousCloseException e) {
				mm_errno.set_code(mm_errno.MM_ECONNABORTED);
			} catch (ClosedChannelException e) {
				mm_errno.set_code(mm_errno.MM_ENETRESET);
			} catch (SecurityException e) {
				mm_errno.set_code(mm_errno.MM_EINVAL);
			} catch (IOException e) {
				mm_errno.set_code(mm_errno.MM_EIO);
			} catch (Exception e) {
				mm_logger.logE("exception: " + e.toString());
				mm_errno.set_code(mm_errno.MM_EINVAL);
			}
		}
		return (rt);
	}

	/**
	 * Fills remote with the sender's address and returns the datagram's byte count; if the
	 * datagram is longer than length, DatagramChannel.receive drops the excess, so the count is
	 * capped at length.
	 */
	public int recv_dgram(byte[] buffer, int offset, int length, int flags,
			mm_sockaddr remote) {
		int rt = -1;
		if (mm_os_socket.MM_INVALID_SOCKET != socket) {
			DatagramChannel _udp_socket = (DatagramChannel) socket;
			try {
				ByteBuffer byte_buffer = ByteBuffer
						.wrap(buffer, offset, length);
				InetSocketAddress isa = (InetSocketAddress) _udp_socket
						.receive(byte_buffer);
				if (null == isa) {
					// no datagram available on a non-blocking channel
					mm_errno.set_code(mm_errno.MM_EAGAIN);
				} else {
					remote.node = isa.getAddress().getHostAddress();
					remote.port = isa.getPort();
					// wrap sets the start position to offset, so the length is counted from there.
					rt = byte_buffer.position() - offset;
					mm_errno.set_code(0);
				}
			} catch (ClosedByInterruptException e) {
				mm_errno.set_code(mm_errno.MM_EINTR);
			} catch (AsynchronousCloseException e) {
				mm_errno.set_code(mm_errno.MM_ECONNABORTED);
			} catch (ClosedChannelException e) {
				mm_errno.set_code(mm_errno.MM_ENETRESET);
			} catch (SecurityException e) {
				mm_errno.set_code(mm_errno.MM_EINVAL);
			} catch (IOException e) {
				mm_errno.set_code(mm_errno.MM_EIO);
			} catch (Exception e) {
				mm_logger.logE("exception: " + e.toString());
				mm_errno.set_code(mm_errno.MM_EINVAL);
			}
		}
		return (rt);
	}

	/**
	 * Includes hashCode so that two sockets with the same addresses still print differently.
	 */
	public String to_string() {
		return (mm_sockaddr.sockaddr_native_remote_string(ss_native, ss_remote,
				hashCode()));
	}
}
