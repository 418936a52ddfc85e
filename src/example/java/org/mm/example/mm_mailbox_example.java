/*
 * Starts a loopback mm_mailbox server and an mm_net_tcp client in one process, and exchanges a
 * single message between them. The server listens on the port from the first argument, or 10001,
 * and answers each mid 1 message with a mid 2 greeting on the same connection. The client sends
 * mid 1 "client" and blocks on a latch until its mid 2 handler prints the reply. Both sides are
 * then stopped in shutdown, join, destroy order, client first.
 */
package org.mm.example;

import java.util.concurrent.CountDownLatch;

import org.mm.core.mm_streambuf;
import org.mm.net.mm_mailbox;
import org.mm.net.mm_net_tcp;
import org.mm.net.mm_packet;
import org.mm.net.mm_streambuf_packet;
import org.mm.net.mm_tcp;

/**
 * The library's example: a mm_mailbox on a local port answers a mm_net_tcp client's message.
 */
public class mm_mailbox_example
{
	public static void main(String[] args) throws Exception
	{
		int port = 0 < args.length ? Integer.parseInt(args[0]) : 10001;
		mm_mailbox mailbox = new mm_mailbox();
		mailbox.init();
		mailbox.assign_parameters("127.0.0.1-" + port + "[1]");
		// mid 1 asks, the server answers with mid 2 on the same connection
		mailbox.assign_callback(1, (obj, u, pack) -> {
			mm_tcp tcp = (mm_tcp) obj;
			String text = new String(pack.bbuff.buffer, pack.bbuff.offset, pack.bbuff.length);
			// mm_tcp takes no lock of its own, so the encode and flush of buff_send are bracketed
			// by the connection's lock.
			tcp.lock();
			encode(tcp.buff_send, 2, "hello, " + text);
			tcp.flush_send();
			tcp.unlock();
		});
		mailbox.fopen_socket();
		mailbox.bind();
		mailbox.listen();
		mailbox.start();

		CountDownLatch answered = new CountDownLatch(1);
		mm_net_tcp client = new mm_net_tcp();
		client.init();
		client.assign_remote("127.0.0.1", port);
		client.assign_callback(2, (obj, u, pack) -> {
			System.out.println("reply: " + new String(pack.bbuff.buffer, pack.bbuff.offset, pack.bbuff.length));
			answered.countDown();
		});
		client.start();
		client.fopen_socket();
		client.connect();
		encode(client.tcp.buff_send, 1, "client");
		client.flush_send();
		answered.await();

		client.shutdown();
		client.join();
		client.destroy();
		mailbox.shutdown();
		mailbox.join();
		mailbox.destroy();
	}

	static void encode(mm_streambuf buff, int mid, String text)
	{
		mm_packet.mm_packet_head head = new mm_packet.mm_packet_head();
		head.mid = mid;
		// Only mid is set in the head; its other fields keep their defaults.
		mm_streambuf_packet.encode_message_string(buff, text, head, new mm_packet());
	}
}
