/*
 * Holds a byte array with a length and an offset; malloc allocates a zero-filled array of len
 * bytes and resets offset, while init, destroy, reset and free each drop the array and zero both
 * counters.
 */
package org.mm.core;

public class mm_byte_buffer {
	public int length;
	public int offset;
	public byte[] buffer;

	public mm_byte_buffer() {
		length = 0;
		offset = 0;
		buffer = null;
	}

	public void init() {
		length = 0;
		offset = 0;
		buffer = null;
	}
	
	public void destroy() {
		length = 0;
		offset = 0;
		buffer = null;
	}

	public void reset() {
		length = 0;
		offset = 0;
		buffer = null;
	}
	
	public void malloc(int len) {
		this.length = len;
		this.offset = 0;
		this.buffer = new byte[length];
	}
	
	public void free() {
		length = 0;
		offset = 0;
		buffer = null;
	}
}
