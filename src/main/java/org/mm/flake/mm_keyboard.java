package org.mm.flake;

import android.view.KeyEvent;

/**
 * Decides whether the engine takes a key: system keys (back, home, volume, media...) go on to
 * Android.
 */
public class mm_keyboard
{
	public static boolean handler_key_code(int key_code, KeyEvent key_event)
	{
		// Returning true means the engine takes the key.
		return !key_event.isSystem();
	}
}
