/*
 * Runs a TCP listening endpoint. fopen_socket creates an IPv6 stream socket, and bind and listen
 * each retry once per second until they succeed, trytimes runs out or shutdown is requested. start
 * then launches a thread whose accept loop hands each new connection to the callback. bind, listen
 * and accept each return at once on an invalid socket, so the calls are meant to run in that
 * order. accepter_state records the setup outcome, while state drives the accept loop and is the
 * field that interrupt and shutdown change.
 */
package org.mm.net;

import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import org.mm.core.mm_errno;
import org.mm.core.mm_logger;
import org.mm.core.mm_os_socket;
import org.mm.core.mm_thread;
import org.mm.core.mm_time;

public class mm_accepter {
    public static final    String   TAG = mm_accepter.class.getSimpleName();
    
    /**
     * Values shared by accepter_state and state: motion means work in progress, finish means setup
     * succeeded or shutdown was asked for, broken means setup or accept failed.
     */
    public static final    int      accepter_state_closed                  = 0;
    public static final    int      accepter_state_motion                  = 1;
    public static final    int      accepter_state_finish                  = 2;	
    public static final    int      accepter_state_broken                  = 3;	
    public static final    int      MM_ACCEPTER_BACKLOG                    = 5;
    public static final    int      MM_ACCEPTER_NONBLOCK_TIMEOUT           = 1000;
    public static final    int      MM_ACCEPTER_TRY_MSLEEP_TIME            = 1000;
    /**
     * Integer.MAX_VALUE makes the bind and listen retry loops effectively unbounded unless
     * shutdown sets state to finish.
     */
    public static final    int      MM_NET_ACCEPTER_TRYTIME                = Integer.MAX_VALUE;
    
    public    mm_socket             socket = new mm_socket();
    public    int                   accepter_state = accepter_state_closed;
	public    mm_accepter_callback  callback = new mm_accepter_callback();
	public    int                   backlog = MM_ACCEPTER_BACKLOG;
	public    mm_thread             accept_thread = new mm_thread();
	public    int                   keepalive = 1;			/* socket keepalive */
	public    int                   nonblock_timeout = MM_ACCEPTER_NONBLOCK_TIMEOUT;	/* millisecond */
	public    int                   trytimes = MM_NET_ACCEPTER_TRYTIME;

	/**
	 * Read by the bind, listen and accept loops as their stop signal; accept keeps running only
	 * while this is motion.
	 */
	public    int                   state = accepter_state_closed;
	
	/**
	 * Default handler whose accept does nothing; replace it through assign_callback to receive
	 * connections. The accepter passes itself, not obj, as the first argument.
	 */
	public static class  mm_accepter_callback { 
	    Object obj = null;
	    
		public void accept (Object obj, AbstractSelectableChannel fd, mm_sockaddr remote) {
                     
		}
		
		public void init () {
		    obj = null;
		}
		
		public void destroy () {
		    obj = null;
		}
	}

	/**
	 * Body of accept_thread; it only runs the blocking accept loop of the owning accepter.
	 */
	static final class  __accepter_accept_thread_runnable implements Runnable {
	    public mm_accepter p = null;
	    
	    __accepter_accept_thread_runnable (mm_accepter _p) {
	        p = _p;
	    }
	    
		@Override
        public void run () {
		    p.accept();
        }
 	}
	
	public void init () {
	    socket.init();
	    callback.init();
	    backlog = MM_ACCEPTER_BACKLOG;
	    accept_thread.init();
	    keepalive = 1;
	    accepter_state = accepter_state_closed;
	    nonblock_timeout = MM_ACCEPTER_NONBLOCK_TIMEOUT;
	    trytimes = MM_NET_ACCEPTER_TRYTIME;
	    state = accepter_state_closed;
	}
	
	/**
	 * Unlike init, this zeroes backlog, nonblock_timeout and trytimes, so init must run again
	 * before reuse.
	 */
	public void destroy () {
	    socket.destroy();
	    callback.destroy();
	    backlog = 0x0;
	    accept_thread.destroy();
	    keepalive = 1;
	    accepter_state = accepter_state_closed;
	    nonblock_timeout = 0x0;
	    trytimes = 0x0;
	    state = accepter_state_closed;
	}

	public void assign_native(String node, int port) {
	    socket.assign_native(node, port);
	}

	public void assign_remote(String node, int port) {
	    socket.assign_remote(node, port);
	}
	
   public void assign_callback (mm_accepter_callback cb) {
        callback = cb;
    }

	public void apply_broken() { accepter_state = accepter_state_broken; }
	public void apply_finish() { accepter_state = accepter_state_finish; }

	/**
	 * The socket must exist before bind, listen and accept, which all return early on
	 * MM_INVALID_SOCKET.
	 */
	public void fopen_socket() {
	    socket.set_addr_type(1);
		socket.fopen_socket(mm_os_socket.MM_AF_INET6, mm_os_socket.SOCK_STREAM, 0);
		
		if(mm_os_socket.MM_INVALID_SOCKET != socket.socket) {
		    mm_logger.logI(mm_accepter.TAG + " fopen_socket " + socket.to_string() + " success.");
        } else {
            mm_logger.logE(mm_accepter.TAG + " fopen_socket " + socket.to_string() + " failure.");
        }
		
		// Address reuse is requested only for a fixed port; port 0 leaves the choice to the
		// system.
		if (0x0 != socket.ss_native.port) {
		    // set_reuse_address returns 0 on success.
		    if ( 0 == mm_os_socket.set_reuse_address(((ServerSocketChannel)socket.socket).socket(), true)) {
		        mm_logger.logI(mm_accepter.TAG + " reuseaddr " + socket.to_string() + " success.");
		    } else {
                mm_logger.logI(mm_accepter.TAG + " reuseaddr " + socket.to_string() + " failure.");
            }
		}
	}

	public void bind () {
	    if (mm_os_socket.MM_INVALID_SOCKET == socket.socket) {
	        mm_logger.logE(mm_accepter.TAG + " " + "bind target fd is invalid.");
	        return;
	    }
	    
	    int rt = 0;
	    int _try_times = 0x0;
	    
	    accepter_state = accepter_state_motion;
          
		socket.set_block(mm_os_socket.MM_BLOCKING);
		
		// With trytimes 3 and every bind failing, this makes attempts 1, 2 and 3 and sleeps 1000
		// ms after each, so it ends after about 3 s with the accepter broken and the socket
		// closed.
		do {
			_try_times++;
		    rt = socket.bind();
		    // Checks state, not accepter_state, so a shutdown from another thread ends the retries
		    // after the current attempt.
		    if ((0 == rt) || (accepter_state_finish == state)) {
		        break;
		    }
		    mm_logger.logE(mm_accepter.TAG + " " + "bind "+ socket.to_string() + " failure.try times:" + _try_times);
		    mm_time.mm_msleep(MM_ACCEPTER_TRY_MSLEEP_TIME);
		} while (0 != rt && _try_times < trytimes);
		
		socket.set_block(mm_os_socket.MM_BLOCKING);
		
		if (0 == rt) {
		    // For a system-chosen port, ss_native is refilled from the bound socket, so to_string
		    // and later link names show the real port.
		    if (0 == socket.ss_native.port) {
    			socket.obtain_bind_socket_sockaddr(socket.ss_native);
			}
		    apply_finish();
		    mm_logger.logI(mm_accepter.TAG + " " + "bind "+ socket.to_string() + " success.try times:" + _try_times);
		    return;
		}
		mm_logger.logE(mm_accepter.TAG + " " + "bind "+ socket.to_string() + " failure.try times:" + _try_times);
		// A failed bind marks the accepter broken and closes the socket, so a later listen returns
		// at its invalid-socket check.
		apply_broken();
		socket.close_socket();
	}

	/**
	 * Same retry scheme as bind, using backlog as the queue length; it does not reread the bound
	 * address.
	 */
	public void listen() {
	    if (mm_os_socket.MM_INVALID_SOCKET == socket.socket) {
	        mm_logger.logE(mm_accepter.TAG + " " + "listen target fd is invalid.");
            return;
        }
	   int rt = 0;
	   int _try_times = 0x0;
	    
	   accepter_state = accepter_state_motion;
          
	   socket.set_block(mm_os_socket.MM_BLOCKING);
		
	    do {
		    _try_times++;
            rt = socket.listen(backlog);
            if ((0 == rt) || (accepter_state_finish == state)) {
                break;
            }
            mm_logger.logE(mm_accepter.TAG + " " + "listen "+ socket.to_string() + " failure.try times:" + _try_times);
            mm_time.mm_msleep(MM_ACCEPTER_TRY_MSLEEP_TIME);
        } while (0 != rt && _try_times < trytimes);

	    socket.set_block(mm_os_socket.MM_BLOCKING);
	    
	    if (0 == rt) {
	        apply_finish();
	        mm_logger.logI(mm_accepter.TAG + " " + "listen "+ socket.to_string() + " success.try times:" + _try_times);
	        return ;
	    }
	    mm_logger.logE(mm_accepter.TAG + " " + "listen "+ socket.to_string() + " failure.try times:" + _try_times);
	    apply_broken();
	    socket.close_socket();
	}
	
	public void close_socket () {
        socket.close_socket();
    }

	/**
	 * Blocking loop run on accept_thread. Each accepted channel is passed to the callback, which
	 * takes it over, since the loop keeps no reference to it.
	 */
	public void accept() {
	    SocketChannel afd = null;
	    mm_sockaddr remote = new mm_sockaddr();

		// A closed socket or a prior shutdown makes the loop body never run.
		state = (mm_os_socket.MM_INVALID_SOCKET == socket.socket) || (accepter_state_finish == state) ? 
		        accepter_state_closed : accepter_state_motion;

		while (accepter_state_motion == state) {

			remote.reset();

			afd = socket.accept();
			// Any failure other than MM_EINTR stops the loop and marks the accepter broken; MM_EINTR
			// retries without changing state.
			if (mm_os_socket.MM_INVALID_SOCKET == afd) {
			    // MM_EINTR (interrupted call) keeps the loop running
			    if (mm_errno.MM_EINTR != mm_errno.get_code()) {
			        mm_logger.logI(mm_accepter.TAG + " " + socket.to_string() + " error occur.");
			        state = accepter_state_closed;
			        accepter_state = accepter_state_broken;
			    }
				// Jumps back to the loop test, which ends the loop if state was just set to
				// closed.
				continue;
			}
			
			Socket s = afd.socket();
			// Keepalive is applied only when the field is exactly 1; any other value leaves the
			// socket default.
			if (1 == keepalive) {
			    mm_os_socket.keepalive(s, keepalive);
			}
			
			// remote is reused for every connection and reset at the top of the loop, so a
			// callback must copy it if it keeps the address.
			remote.node = s.getInetAddress().getHostAddress();
			remote.port = s.getPort();

			callback.accept(this, afd, remote);
			
			String link_name = mm_sockaddr.sockaddr_native_remote_string(socket.ss_native, remote, afd.hashCode());
			mm_logger.logI(mm_accepter.TAG + " " + link_name + " connect.");			
		}
	}

	public void start () {
	    // After shutdown, state is finish, so the thread still starts but accept exits at once.
	    state = (accepter_state_finish == state) ? accepter_state_closed : accepter_state_motion;
	    accept_thread.start (new Thread(new __accepter_accept_thread_runnable(this)));
	}

	/**
	 * Closing the socket makes the blocking accept call return, and with state closed the loop
	 * then exits.
	 */
	public void interrupt () {
	    state = accepter_state_closed;
		socket.shutdown_socket(mm_os_socket.MM_BOTH_SHUTDOWN);
		socket.close_socket();
	}

	/**
	 * Sets finish rather than closed, so it also aborts running bind or listen retries and blocks
	 * a later start from accepting.
	 */
	public void shutdown () {
	    state = accepter_state_finish;
	    socket.shutdown_socket(mm_os_socket.MM_BOTH_SHUTDOWN);
	    socket.close_socket();
	}

	/**
	 * Waits for the accept thread, so call interrupt or shutdown first or this blocks while
	 * connections keep arriving.
	 */
	public void join () { 
	    accept_thread.join();
	}
}
