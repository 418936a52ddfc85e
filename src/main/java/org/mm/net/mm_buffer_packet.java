/*
 * Splits one complete TCP or UDP message held in a byte range into head and body views and passes
 * the resulting packet to a handler. The first bytes hold two little-endian shorts, the total
 * message size and the head size; the head and body are not copied but referenced by offset and
 * length into the caller's buffer. The message is handled only when the size field equals the
 * given length, so each call must receive exactly one whole message.
 */
package org.mm.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.mm.core.mm_logger;

/* continuous buffer data stream */
/*
    message layout (little endian sizes):
    2B message size | 2B head size | head (at most 24B) | body
*/

public class mm_buffer_packet {
    public static final    String   TAG = mm_buffer_packet.class.getSimpleName();

	/**
	 * The range must hold at least MM_MSG_BASE_HEAD_SIZE bytes from offset, or the arraycopy
	 * throws. With the 4-byte base head from the layout, length 30 and head size 10 give a head at
	 * offset+4 and a 16-byte body at offset+14.
	 */
	public static int handle_tcp(final byte[] buffer, 
							     final int offset, 
							     final int length,
							     final mm_packet.tcp_callBack handle, 
							     final Object obj) {
		mm_packet                pack = new mm_packet();
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		byte[]                   s = new byte[mm_packet.MM_MSG_BASE_HEAD_SIZE];
		int                      buff_size = length;
		short                    msg_size  = 0;
	
		System.arraycopy(buffer, offset, s, 0, mm_packet.MM_MSG_BASE_HEAD_SIZE);
		ByteBuffer bufferWrap = ByteBuffer.wrap(s);
	    bufferWrap.order(ByteOrder.LITTLE_ENDIAN);
		// Read as a signed short, so a size field above 32767 is negative and cannot equal length.
		msg_size = bufferWrap.getShort();
	
		// On a size mismatch nothing is handled, yet 0 is still returned; only a bad head size
		// returns -1.
		if (buff_size == msg_size) {
			pack.hbuff.length = bufferWrap.getShort();			//head buffer length
			pack.hbuff.buffer = buffer;
			pack.hbuff.offset = offset + mm_packet.MM_MSG_BASE_HEAD_SIZE;
			pack.bbuff.length = msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE - pack.hbuff.length;	//body buffer length
			pack.bbuff.buffer = buffer;
			pack.bbuff.offset = pack.hbuff.offset + pack.hbuff.length;
			// Rejects a negative head size, a head longer than the bytes after the base head, or
			// one over MM_MSG_COMM_HEAD_SIZE. The body fields are already set but unused when this
			// fails.
			if ((pack.hbuff.length < 0) || ((msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE) < pack.hbuff.length) || (mm_packet.MM_MSG_COMM_HEAD_SIZE < pack.hbuff.length)) {
			    mm_logger.logI(TAG + " invalid tcp message buffer.");
				return -1;
			}
			pack.head_decode(pack.hbuff, phead);	//fill packet's packet_head with offset buffer
			handle.handle_tcp(obj, pack);
		} else {
		    mm_logger.logI(TAG + " data size is invalid.buff_size:" +
                           buff_size + " msg_size:" + msg_size);		
		}    
		return 0;
	}

	/**
	 * Same parsing and checks as handle_tcp; the sender address is only forwarded to the handler.
	 */
	public static int handle_udp(final byte[] buffer, 
							     final int offset, 
							     final int length,
							     final mm_packet.udp_callBack handle, 
							     final Object obj, 
							     final mm_sockaddr remote) {
		int                      buff_size = length;
		short                    msg_size = 0;
		mm_packet                pack = new mm_packet();
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		byte[]                   s = new byte[mm_packet.MM_MSG_BASE_HEAD_SIZE];

		System.arraycopy(buffer, offset, s, 0, mm_packet.MM_MSG_BASE_HEAD_SIZE);
		ByteBuffer bufferWrap = ByteBuffer.wrap(s);
	    bufferWrap.order(ByteOrder.LITTLE_ENDIAN);
		msg_size = bufferWrap.getShort();
		if (buff_size == msg_size) {
			pack.hbuff.length = bufferWrap.getShort();			//head buffer length
			pack.hbuff.buffer = buffer;
			pack.hbuff.offset = offset + mm_packet.MM_MSG_BASE_HEAD_SIZE;
			pack.bbuff.length = msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE - pack.hbuff.length;	//body buffer length
			pack.bbuff.buffer = buffer;
			pack.bbuff.offset = pack.hbuff.offset + pack.hbuff.length;
			if ((pack.hbuff.length < 0) || ((msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE) < pack.hbuff.length) || (mm_packet.MM_MSG_COMM_HEAD_SIZE < pack.hbuff.length)) {
			    mm_logger.logI(TAG + " invalid udp message buffer.");
				return -1;
			}
			pack.head_decode(pack.hbuff, phead);	//fill packet's packet_head with offset buffer
			handle.handle_udp(obj, pack, remote);
		} else {          
		    mm_logger.logI(TAG + " data size is invalid.buff_size:" +
                           buff_size + " msg_size:" + msg_size);
		}
		return  0;
	}
}
