/*
 * An EditText that hands focus back to the flake surface view and reports cursor movement.
 * set_flake_surface stores the surface and takes its surface view and input method from it. On the
 * Back key the event goes to EditText first, then focus moves to the surface view and the cursor
 * is hidden, and the superclass result is returned. Selection changes are forwarded to the input
 * method.
 */
package org.mm.flake;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

public class mm_flake_edit_text extends EditText
{
	private static final String TAG = mm_flake_edit_text.class.getSimpleName();
	
	public mm_flake_surface d_flake_surface = null;
	public mm_flake_surface_view d_flake_surface_view = null;
	public mm_flake_input_method d_flake_input_method = null;

    public mm_flake_edit_text(Context context)
    {
		super(context);
        
		Log.i(TAG, TAG + " create succeed.");
    }
    
    public mm_flake_edit_text(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }
    
    public mm_flake_edit_text(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
    }
    
    public void init()
	{
		Log.i(TAG, TAG + " init succeed.");
	}
	
	public void destroy()
	{
		Log.i(TAG, TAG + " destroy succeed.");
	}
    
	public void set_flake_surface(mm_flake_surface flake_surface)
	{
		d_flake_surface = flake_surface;
		// Must run before Back is pressed, since onKeyDown uses d_flake_surface_view without a
		// null check.
		d_flake_surface_view = d_flake_surface.get_flake_surface_view();
		d_flake_input_method = d_flake_surface.get_flake_input_method();
	}

    @Override
    public boolean onKeyDown(int key_code, KeyEvent key_event)
    {
            final boolean _handled = super.onKeyDown(key_code, key_event);

            if (key_code == KeyEvent.KEYCODE_BACK)
            {
                    d_flake_surface_view.requestFocus();
                    this.setCursorVisible(false);
            }

            return _handled;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        
        // Skipped until set_flake_surface has assigned the input method.
        if(d_flake_input_method != null)
        {
        	d_flake_input_method.on_selection_changed(selStart, selEnd);
        }
    }
    
}
