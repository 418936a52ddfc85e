/*
 * Holds the byte widths of 16-, 32- and 64-bit integers.
 */
package org.mm.core;

public class mm_type
{
	public static final int MM_INT16_SIZE = 2;
	public static final int MM_INT32_SIZE = 4;
	public static final int MM_INT64_SIZE = 8;
}
