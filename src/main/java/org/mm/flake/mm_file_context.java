/*
 * Nested constants name two assets types: folder (0) and source (1).
 */
package org.mm.flake;

public class mm_file_context
{
	public static class mm_file_assets_type
	{
		public static final int file_assets_type_folder = 0;
		public static final int file_assets_type_source = 1;
	}
}
