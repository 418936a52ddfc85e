/*
 * Keeps one Redis connection per instance and pushes byte slices onto a Redis list with it.
 * Callers set node, port and auth, then call lpush(), which goes through check() so that a broken
 * connection is rebuilt before the push. check() retries connect() a bounded number of times.
 * conn_state tracks the socket, while state tracks the start/interrupt/shutdown cycle, and only
 * shutdown() makes check() stop retrying early.
 */
package org.lorronia.redis;

import org.mm.core.mm_logger;
import org.mm.core.mm_spinlock;
import org.mm.core.mm_time;
import org.mm.core.mm_thread;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Synchronous Redis client holding one Jedis connection; conn_state is rs_state_finish only after
 * connect() has reached the server, and detach_socket() returns it to rs_state_broken.
 */
public class mm_redis_sync {
	public static final String			TAG									= mm_redis_sync.class.getSimpleName();
	public static final int				MM_REDIS_SYNC_CONN_TIMEOUT			= 		3000;
	public static final int				MM_REDIS_SYNC_IO_TIMEOUT			= 			-1;
	public static final int				MM_REDIS_SYNC_TRYTIMES				= 		3;
	public static final int				MM_REDIS_SYNC_TRY_MSLEEP_TIME		= 		200;

	public static final int				rs_state_broken						= 		0;
	public static final int				rs_state_finish						= 		1;

	public String						auth = "";
	public String						node = "::";
	/**
	 * Nothing inside this class takes this lock; mm_redis_sync_array holds it around calls it
	 * forwards, such as assign_remote() and start().
	 */
	public mm_spinlock	locker = new mm_spinlock();
	public int							port = 0;
	public int							conn_timeout;
	public int 							io_timeout;
	/**
	 * Upper bound on connect attempts per check(); a value of 0 or less still allows one attempt.
	 */
	public int							trytimes;
	public int 							state;// 0 interrupt, 1 runnable, 2 shutdown
	public int 							conn_state;// ctx state
	Jedis								c = null;

	public void init() {
		this.auth = "";
		this.node = "127.0.0.1";
		this.locker.init();
		this.port = 0;
		this.conn_timeout = MM_REDIS_SYNC_CONN_TIMEOUT;
		this.io_timeout = MM_REDIS_SYNC_IO_TIMEOUT;
		this.trytimes = MM_REDIS_SYNC_TRYTIMES;
		this.conn_state = rs_state_broken;
		this.state = mm_thread.ts_closed;
		this.c = null;
	}

	public void destroy() {
		// The client is closed before the fields are reset, because detach_socket() still needs c;
		// locker is destroyed, so init() must run again before reuse.
		this.detach_socket();
		this.auth = "";
		this.node = "127.0.0.1";
		this.locker.destroy();
		this.port = 0;
		this.conn_timeout = MM_REDIS_SYNC_CONN_TIMEOUT;
		this.io_timeout = MM_REDIS_SYNC_IO_TIMEOUT;
		this.trytimes = MM_REDIS_SYNC_TRYTIMES;
		this.conn_state = rs_state_broken;
		this.state = mm_thread.ts_closed;
		this.c = null;
	}

	public void lock() { locker.lock(); }
	public void unlock() { locker.unlock(); }

	public void assign_remote(String node,int port) {
		this.node = node;
		// Takes effect on the next connect(); a client that is already open keeps its old address.
		this.port = port;
	}

	public void assign_auth(String auth) {
		this.auth = auth;
	}

	public int connect() {
		int rt = 0;
		// The old client is closed before a new one is opened, and conn_state starts from broken.
		this.detach_socket();
		// The Jedis constructor opens the socket; a refused connection or auth gives -1 and leaves
		// conn_state broken.
		try {
			c = new Jedis(node, port, conn_timeout);
			if (null == c) {
				mm_logger.logI(TAG + " connect " + node + ":" + port + " failure.can't allocate redis context.");
				rt = -1;
			} else {
				conn_state = rs_state_finish;
				if (!auth.isEmpty()) {
					c.auth(auth);
				}
			}
		} catch (JedisException e) {
			mm_logger.logI(TAG + " connect " + node + ":" + port + " failure." + e.getMessage());
			// conn_state was set to finish before auth ran, so this detach is what returns a
			// failed auth to broken.
			this.detach_socket();
			rt = -1;
		}
		return rt;
	}

	public int reconnect() {
		return this.connect();
	}

	public int check() {
		int rt;
		int try_times;
		try_times = 0;
		// Nothing is retried while conn_state is finish; a dead socket shows up only after lpush()
		// catches the error or apply_broken() is called.
		if (rs_state_broken == conn_state) {
			if (null == c) {
				// With the defaults, three failed attempts cost up to three 3000 ms connect
				// timeouts plus three 200 ms sleeps, since a sleep also follows the last failure;
				// ts_finish skips or ends the loop, but ts_closed from interrupt() does not.
				while (mm_thread.ts_finish != state) {
					try_times++;
					rt = connect();
					if (mm_thread.ts_finish == state) {
						break;
					}
					if (0 != rt) {
						mm_logger.logI(TAG + " connect " + node + ":" + port + " failure.try times:" + try_times);
						mm_time.mm_msleep(MM_REDIS_SYNC_TRY_MSLEEP_TIME);
					}
					if (0 == rt)
						break;
					if (try_times >= trytimes) {
						break;
					}
				}
			} else {
				// reconnect() only calls connect(), which detaches the stale client itself, so
				// this branch makes the same attempts as the one above.
				while (mm_thread.ts_finish != state) {
					try_times++;
					rt = reconnect();
					if (mm_thread.ts_finish == state) {
						break;
					}
					if (0 != rt) {
						mm_logger.logI(TAG + " connect " + node + ":" + port + " failure.try times:" + try_times);
						mm_time.mm_msleep(MM_REDIS_SYNC_TRY_MSLEEP_TIME);
					}
					if (0 == rt)
						break;
					if (try_times >= trytimes) {
						break;
					}
				}
			}
		}
		// The result is conn_state, not the last return code, so callers compare it with
		// rs_state_finish.
		return conn_state;
	}

	public void apply_broken() {
		this.conn_state = rs_state_broken;
	}

	public int state() {
		return this.conn_state;
	}

	public void attach_socket() {
		this.connect();
	}

	public void detach_socket() {
		if (null != c) {
			// Setting c to null afterwards is what steers check() into its first branch on the
			// next call.
			c.disconnect();
			c.close();
			c = null;
		}
		this.conn_state = rs_state_broken;
	}

	public void shutdown_socket() {
		// Read once: another thread may detach the client meanwhile.
		Jedis _c = this.c;
		if (null != _c) {
			// Only the socket is closed; c and conn_state are left as they are.
			_c.disconnect();
		}
	}

	public void set_io_timeout(int milliseconds) { // milliseconds
		this.io_timeout = milliseconds;
	}

	/**
	 * Copies the slice so only buffer[offset, offset+length) is sent; returns 0 without sending
	 * when check() fails to reach rs_state_finish, or when the connection is lost while sending.
	 */
	@SuppressWarnings("deprecation")
	public long lpush(String key, byte[] buffer, int offset, int length) {
		long rt = 0;
		if (rs_state_finish == this.check()) {
			// Example: a 10-byte buffer with offset 2 and length 5 sends bytes 2 to 6; an
			// out-of-range slice makes arraycopy throw, and that exception is not caught here.
			byte[] b = new byte[length];
			System.arraycopy(buffer, offset, b, 0, length);
			try {
				// key is encoded with the platform default charset; only connection errors are
				// caught, so other Jedis errors reach the caller.
				rt = c.lpush(key.getBytes(), b);
			} catch (JedisConnectionException e) {
				// A connection lost since check() is marked broken, so the next call reconnects.
				mm_logger.logI(TAG + " lpush " + node + ":" + port + " failure." + e.getMessage());
				this.apply_broken();
			}
		}
		return rt;
	}

	public void start() {
		// A shut-down client goes back to ts_closed, so it takes two start() calls to reach
		// ts_motion: finish, then closed, then motion.
		this.state = (mm_thread.ts_finish == this.state ? mm_thread.ts_closed : mm_thread.ts_motion);
	}

	public void join() {
		
	}

	public void interrupt() {
		this.state = mm_thread.ts_closed;
		this.shutdown_socket();
	}

	public void shutdown() {
		this.state = mm_thread.ts_finish;
		this.shutdown_socket();
	}

}
