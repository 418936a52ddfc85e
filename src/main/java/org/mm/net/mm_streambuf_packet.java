/*
 * Frames packets into and out of an mm_streambuf using a length-prefixed layout: overdraft
 * reserves space and writes the size fields, the encode methods then copy a header and body into
 * that space, and handle_tcp and handle_udp scan the read side, validate each complete frame, pass
 * it to a callback and consume it. The mm_packet buffers point straight into the streambuf's array
 * instead of holding copies, so they stay valid only until the streambuf moves or reuses that
 * memory.
 */
package org.mm.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.mm.core.mm_byte_buffer;
import org.mm.core.mm_logger;
import org.mm.core.mm_streambuf;

public class mm_streambuf_packet {
	public static final String TAG = mm_streambuf_packet.class.getSimpleName();
	// wire layout: int16 msg_size, int16 head_size (little endian), head, body
	public static int overdraft(mm_streambuf p, mm_packet pack)
	{
		// The total is cast to short, so totals above 32767 wrap to negative values; e.g. a
		// 20-byte head and a 100-byte body give the base head size plus 120.
		short _msg_size = (short) (mm_packet.MM_MSG_BASE_HEAD_SIZE + pack.hbuff.length + pack.bbuff.length);
		p.aligned_memory(_msg_size);
		// Head and body are placed right after the base head at the current put position, so the
		// encode methods fill them in place.
		pack.hbuff.buffer = p.buff;
		pack.hbuff.offset = p.pptr + mm_packet.MM_MSG_BASE_HEAD_SIZE;
		pack.bbuff.buffer = p.buff;
		pack.bbuff.offset = pack.hbuff.offset + pack.hbuff.length;
		byte[] s = new byte[mm_packet.MM_MSG_BASE_HEAD_SIZE];
		ByteBuffer byte_buffer = ByteBuffer.wrap(s);
		byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte_buffer.putShort(_msg_size);
		byte_buffer.putShort((short)pack.hbuff.length);
		System.arraycopy(s, 0, p.buff, p.pptr, mm_packet.MM_MSG_BASE_HEAD_SIZE);
		// Moves the put pointer past the whole frame at once; the head and body bytes are written
		// afterwards into memory that is already counted as written.
		p.pbump(_msg_size);
		return (_msg_size);
	}

	/**
	 * Consumes one frame from the read side using the lengths already held in pack, without
	 * reading the size fields again.
	 */
	public static int repayment(mm_streambuf p, mm_packet pack)
	{
		short _msg_size = (short) (mm_packet.MM_MSG_BASE_HEAD_SIZE + pack.hbuff.length + pack.bbuff.length);
		p.gbump(_msg_size);
		return (_msg_size);
	}

	public static int encode_message_byte_buffer(mm_streambuf streambuf,
			mm_byte_buffer message,
			mm_packet.mm_packet_head packet_head,
			mm_packet pack)
	{
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		// Encoded packets always carry a common head of fixed size, so the head length is set
		// before overdraft sizes the frame.
		pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
		pack.bbuff.length = message.length;
		overdraft(streambuf, pack);
		pack.head_base_zero();
		pack.phead.mid = packet_head.mid;
		pack.phead.pid = packet_head.pid;
		pack.phead.sid = packet_head.sid;
		pack.phead.uid = packet_head.uid;
		pack.head_encode(pack.hbuff, phead);
		System.arraycopy(message.buffer, message.offset, pack.bbuff.buffer, pack.bbuff.offset, pack.bbuff.length);
		return 0;
	}

	public static int encode_message_streambuf(mm_streambuf streambuf,
			mm_streambuf message,
			mm_packet.mm_packet_head packet_head,
			mm_packet pack)
	{
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
		// The body is copied from message's readable bytes starting at gptr; message is not
		// consumed by this call.
		pack.bbuff.length = message.size();
		overdraft(streambuf, pack);
		pack.head_base_zero();
		pack.phead.mid = packet_head.mid;
		pack.phead.pid = packet_head.pid;
		pack.phead.sid = packet_head.sid;
		pack.phead.uid = packet_head.uid;
		pack.head_encode(pack.hbuff, phead);
		System.arraycopy(message.buff, message.gptr, pack.bbuff.buffer, pack.bbuff.offset, pack.bbuff.length);
		return (0);
	}
	public static int encode_message_string(mm_streambuf streambuf, String message
			,mm_packet.mm_packet_head packet_head
			,mm_packet pack)
	{
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		// getBytes uses the platform's default charset, so the body bytes can differ between
		// platforms for non-ASCII text.
		byte[] message_bytes = message.getBytes();
		pack.hbuff.length = mm_packet.MM_MSG_COMM_HEAD_SIZE;
		pack.bbuff.length = message_bytes.length;
		overdraft(streambuf, pack);
		pack.head_base_zero();
		pack.phead.mid = packet_head.mid;
		pack.phead.pid = packet_head.pid;
		pack.phead.sid = packet_head.sid;
		pack.phead.uid = packet_head.uid;
		pack.head_encode(pack.hbuff, phead);
		System.arraycopy(message_bytes, 0, pack.bbuff.buffer, pack.bbuff.offset, pack.bbuff.length);
		return 0;
	}

	/**
	 * Returns 0 after handling every complete frame, or -1 on the first frame whose sizes fail
	 * validation; pack and phead are reused across iterations. A frame that is only partly
	 * buffered stays unread for the next call.
	 */
	public static int handle_tcp(mm_streambuf p, mm_packet.tcp_callBack handle, Object obj){
		int code = 0;
		mm_packet pack = new mm_packet();
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		int buff_size;
		short _msg_size;
		byte[] s = new byte[mm_packet.MM_MSG_BASE_HEAD_SIZE];
		do{
			buff_size = p.size();
			if(buff_size < mm_packet.MM_MSG_BASE_HEAD_SIZE){
				break;
			}
			System.arraycopy(p.buff, p.gptr, s, 0, mm_packet.MM_MSG_BASE_HEAD_SIZE);
			ByteBuffer byte_buffer = ByteBuffer.wrap(s);
			byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
			_msg_size = byte_buffer.getShort();
			// Frames are handled only once fully buffered. If a negative size comes from the
			// short, this test passes and the check below rejects it.
			if(buff_size >= _msg_size){
				pack.hbuff.length = byte_buffer.getShort();
				pack.hbuff.buffer = p.buff;
				pack.hbuff.offset = p.gptr + mm_packet.MM_MSG_BASE_HEAD_SIZE;
				pack.bbuff.length = _msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE - pack.hbuff.length;
				pack.bbuff.buffer = p.buff;
				pack.bbuff.offset = pack.hbuff.offset + pack.hbuff.length;
				// The frame needs room for the base head, a head length from 0 to the common head
				// size, and a head that fits inside the frame.
				if(_msg_size < mm_packet.MM_MSG_BASE_HEAD_SIZE || pack.hbuff.length < 0 || _msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE < pack.hbuff.length || mm_packet.MM_MSG_COMM_HEAD_SIZE < pack.hbuff.length){
					mm_logger.logI(TAG + " invalid tcp message buffer.");
					code = -1;
					break;
				}
				pack.head_decode(pack.hbuff, phead);
				handle.handle_tcp(obj, pack);
				// Consumes the frame only after the callback returns, because pack's head and body
				// point into p.buff at the current read position.
				p.gbump(_msg_size);
			}
		}while(buff_size > _msg_size && _msg_size >= mm_packet.MM_MSG_BASE_HEAD_SIZE);
		return code;
	}

	/**
	 * Same scan and validation as handle_tcp, except that the sender address is passed to each
	 * callback along with the packet.
	 */
	public static int handle_udp(mm_streambuf p, mm_packet.udp_callBack handle, Object obj, mm_sockaddr remote){
		int code = 0;
		mm_packet pack = new mm_packet();
		mm_packet.mm_packet_head phead = new mm_packet.mm_packet_head();
		int buff_size;
		short _msg_size;
		byte[] s = new byte[mm_packet.MM_MSG_BASE_HEAD_SIZE];
		do{
			buff_size = p.size();
			if(buff_size < mm_packet.MM_MSG_BASE_HEAD_SIZE){
				break;
			}
			System.arraycopy(p.buff, p.gptr, s, 0, mm_packet.MM_MSG_BASE_HEAD_SIZE);
			ByteBuffer byte_buffer = ByteBuffer.wrap(s);
			byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
			_msg_size = byte_buffer.getShort();
			if(buff_size >= _msg_size){
				pack.hbuff.length = byte_buffer.getShort();
				pack.hbuff.buffer = p.buff;
				pack.hbuff.offset = p.gptr + mm_packet.MM_MSG_BASE_HEAD_SIZE;
				pack.bbuff.length = _msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE - pack.hbuff.length;
				pack.bbuff.buffer = p.buff;
				pack.bbuff.offset = pack.hbuff.offset + pack.hbuff.length;
				if(_msg_size < mm_packet.MM_MSG_BASE_HEAD_SIZE || pack.hbuff.length < 0 || _msg_size - mm_packet.MM_MSG_BASE_HEAD_SIZE < pack.hbuff.length || mm_packet.MM_MSG_COMM_HEAD_SIZE < pack.hbuff.length){
					mm_logger.logI(TAG + " invalid udp message buffer.");
					code = -1;
					break;
				}
				pack.head_decode(pack.hbuff, phead);
				handle.handle_udp(obj, pack, remote);
				p.gbump(_msg_size);
			}
		}while(buff_size > _msg_size && _msg_size >= mm_packet.MM_MSG_BASE_HEAD_SIZE);
		return code;
	}
}
