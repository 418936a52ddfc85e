/*
 * Packs and unpacks 16-, 32- and 64-bit integers as little-endian bytes starting at offset: byte
 * offset holds the lowest eight bits and each following byte the next eight, so 0x1234 is written
 * as 0x34 then 0x12. Each call touches exactly that width of bytes and throws
 * ArrayIndexOutOfBoundsException if they do not fit in buffer.
 */
package org.mm.core;

public class mm_byte {
	public static void le_le_int16_encode_bytes(byte[] buffer,int offset,short integer16){
		buffer[offset + 1] = (byte) ((integer16 >> 8) & 0xFF);
		buffer[offset + 0] = (byte) ((integer16 >> 0) & 0xFF);
	}
	
	public static short le_le_int16_decode_bytes(byte[] buffer,int offset) {
		short integer16 = 0;
		// Masking with 0xFF stops a negative byte from sign-extending over higher bits; the
		// compound |= narrows back to short, so bytes 0xFF, 0xFF decode to -1.
		integer16 |= (buffer[offset + 1] & 0xFF) << 8;
		integer16 |= (buffer[offset + 0] & 0xFF) << 0;
		return integer16;
	}
	
	public static void le_le_int32_encode_bytes(byte[] buffer,int offset,int integer32){
		buffer[offset + 3] = (byte) ((integer32 >> 24) & 0xFF);
		buffer[offset + 2] = (byte) ((integer32 >> 16) & 0xFF);
		buffer[offset + 1] = (byte) ((integer32 >> 8) & 0xFF);
		buffer[offset + 0] = (byte) ((integer32 >> 0) & 0xFF);
	}
	
	public static int le_le_int32_decode_bytes(byte[] buffer,int offset) {
		int integer32 = 0;
		// The top byte shifted into bits 24 to 31 supplies the sign, so four 0xFF bytes decode to
		// -1.
		integer32 |= (buffer[offset + 3] & 0xFF) << 24;
		integer32 |= (buffer[offset + 2] & 0xFF) << 16;
		integer32 |= (buffer[offset + 1] & 0xFF) << 8;
		integer32 |= (buffer[offset + 0] & 0xFF) << 0;
		return integer32;
	}
	
	public static void le_le_int64_encode_bytes(byte[] buffer,int offset,long integer64){
		buffer[offset + 7] = (byte) ((integer64 >> 56) & 0xFF);
		buffer[offset + 6] = (byte) ((integer64 >> 48) & 0xFF);
		buffer[offset + 5] = (byte) ((integer64 >> 40) & 0xFF);
		buffer[offset + 4] = (byte) ((integer64 >> 32) & 0xFF);
		buffer[offset + 3] = (byte) ((integer64 >> 24) & 0xFF);
		buffer[offset + 2] = (byte) ((integer64 >> 16) & 0xFF);
		buffer[offset + 1] = (byte) ((integer64 >> 8)  & 0xFF);
		buffer[offset + 0] = (byte) ((integer64 >> 0)  & 0xFF);
	}
	
	public static long le_le_int64_decode_bytes(byte[] buffer,int offset) {
		long integer64 = 0;
		// Each byte is widened to long before shifting, because an int shift uses only the low
		// five bits of the distance and 56 would land in the wrong place.
		integer64 |= ((long)(buffer[offset + 7] & 0xFF)) << 56;
		integer64 |= ((long)(buffer[offset + 6] & 0xFF)) << 48;
		integer64 |= ((long)(buffer[offset + 5] & 0xFF)) << 40;
		integer64 |= ((long)(buffer[offset + 4] & 0xFF)) << 32;
		integer64 |= ((long)(buffer[offset + 3] & 0xFF)) << 24;
		integer64 |= ((long)(buffer[offset + 2] & 0xFF)) << 16;
		integer64 |= ((long)(buffer[offset + 1] & 0xFF)) << 8;
		integer64 |= ((long)(buffer[offset + 0] & 0xFF)) << 0;
		return integer64;
	}	
}
