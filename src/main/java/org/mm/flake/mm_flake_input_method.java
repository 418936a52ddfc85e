/*
 * Connects the android soft keyboard and a hidden edit text to a flake surface. set_flake_surface
 * wires up the edit text and a layout listener on the surface view. Edits typed into the edit text
 * are replayed to the surface as a cursor position, backspaces and an insert. Each layout pass
 * compares the window's visible frame with earlier ones to tell the surface when the keyboard
 * appears or goes away, and shifts the view so the edited text stays visible. show_soft_input
 * copies the surface's text into the edit text before opening the keyboard, and hide_soft_input
 * closes it and gives focus back to the view.
 */
package org.mm.flake;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

@SuppressWarnings("unused")
public class mm_flake_input_method implements TextWatcher, TextView.OnEditorActionListener, ViewTreeObserver.OnGlobalLayoutListener
{
	private static final String TAG = mm_flake_input_method.class.getSimpleName();
	
	/**
	 * These are the key code and text value that delete_backward sends for one backspace.
	 */
	private static int    KEYCODE_BACKSPACE = 14;  
	private static int    TEXT_BACKSPACE    = 8;  

	/**
	 * The original rect is the visible frame taken once when the view is set. The compress rect is
	 * the frame seen at the last layout pass.
	 */
	public Rect                                                       d_window_original_rect  = new Rect();
	public Rect                                                       d_window_compress_rect  = new Rect();
	public mm_flake_surface                                           d_flake_surface         = null;
	public mm_flake_surface_view                                      d_flake_surface_view    = null;
	private mm_flake_edit_text                                        d_flake_edit_text       = null;
	
	public void init()
	{
		Log.i(TAG, TAG+" init succeed.");
	}
	
	public void destroy()
	{
		Log.i(TAG, TAG+" destroy succeed.");
	}
	
	public void set_flake_surface(mm_flake_surface _flake_surface)
	{
		d_flake_surface = _flake_surface;
		
		// The view is set first so that the layout listener is registered and the frame is
		// captured before the edit text is configured.
		set_flake_surface_view( d_flake_surface.get_flake_surface_view() );

		d_flake_edit_text = d_flake_surface.get_flake_edit_text();
		d_flake_edit_text.setOnEditorActionListener(this);
		d_flake_edit_text.setCursorVisible(false);
		d_flake_edit_text.setSingleLine(false);
 	
		// These flags keep the keyboard from switching to fullscreen extract mode.
		d_flake_edit_text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		d_flake_surface_view.requestFocus();
	}
	
	public void set_flake_surface_view(mm_flake_surface_view _flake_surface_view)
	{
		d_flake_surface_view = _flake_surface_view;
		d_flake_surface_view.getViewTreeObserver().addOnGlobalLayoutListener(this);
			
		d_flake_surface_view.getWindowVisibleDisplayFrame(d_window_original_rect);
		// Both fields start as the same Rect object. onGlobalLayout later assigns a fresh Rect to
		// the compress field and never writes into the original.
		d_window_compress_rect = d_window_original_rect;
	}
	
	public mm_flake_edit_text get_flake_edit_text()
	{
		return d_flake_edit_text;
	}
	
	@Override
	public void onTextChanged(CharSequence _text, int _start, int _length_before, int _length_after)
	{
		// The inserted text is the _length_after characters that start at _start.
		String _text_append = _text.subSequence(_start, _start+_length_after).toString();

		mm_content_text _content_text = new mm_content_text();
		_content_text.t = "";
		// c is the end of the replaced range. Typing "a" at index 3 gives start 3, before 0 and
		// after 1, so c is 3, there are no backspaces, and "a" is inserted. Replacing two
		// characters there gives c 5, then two backspaces remove indexes 4 and 3 before the
		// insert.
		_content_text.c = _start + _length_before;
		_content_text.l = d_flake_edit_text.getSelectionStart();
		_content_text.r = d_flake_edit_text.getSelectionEnd();
		_content_text.v = 0;

		// The cursor is placed first, so the backspaces and the insert act at the end of the
		// replaced range.
		d_flake_surface.on_set_content_text(_content_text);
		
		// replaced characters are removed one backspace at a time before the new text is inserted
		for(int i=0; i < _length_before; ++i)
		    delete_backward();
		
		d_flake_surface.on_insert_text(_text_append);
	}
	
	@Override
	public void onGlobalLayout()
	{
		Rect  _window_compress_rect = new Rect();
		Activity _activity = d_flake_surface.get_activity();
		Resources _resource = _activity.getResources();
		DisplayMetrics _display_metric = _resource.getDisplayMetrics();
		
		d_flake_surface_view.getWindowVisibleDisplayFrame(_window_compress_rect);

		// This value is negative when the visible area shrank and positive when it grew. For
		// example, going from a visible height of 1920 to 1100 gives -820, which sets state_show.
		float _dt_height = _window_compress_rect.height() - d_window_compress_rect.height();
		
		mm_content_input_method _content = new mm_content_input_method();
		_content.screen_rect[0] = 0;
		_content.screen_rect[1] = 0;
		_content.screen_rect[2] = _display_metric.widthPixels;
		_content.screen_rect[3] = _display_metric.heightPixels;
		_content.window_rect[0] = _window_compress_rect.left;
		_content.window_rect[1] = _window_compress_rect.bottom;
		_content.window_rect[2] = _window_compress_rect.width();
		_content.window_rect[3] = _window_compress_rect.height();
		_content.extern_rect[0] = d_window_original_rect.left;
		_content.extern_rect[1] = d_window_original_rect.bottom;
		_content.extern_rect[2] = d_window_original_rect.width();
		// The external rect's height is the part of the original frame the current frame no longer
		// covers. With the numbers above that is 1920 - 1100 = 820.
		_content.extern_rect[3] = d_window_original_rect.height() - _window_compress_rect.height();
		_content.surface        = d_flake_surface.d_impl;
		_content.state          = (_dt_height < 0 ? mm_content_input_method.Enum.state_show : mm_content_input_method.Enum.state_hide);

		// Layout passes that do not change the visible height send nothing to the surface.
		if( 0 != _dt_height )
			d_flake_surface.on_soft_input(_content);

		// The frame is stored after the comparison, so the next pass measures its change against
		// this one.
		d_window_compress_rect = _window_compress_rect;
		
		// shift the surface up so the edit text stays visible above the soft keyboard
		double _edit_text_world_pixel_rect[] = d_flake_surface.native_on_get_content_edit_text_world_pixel_rect();
    	// dt_point is how far the edit text sits below the new visible edge. For example, with an
    	// original height of 1920, a current height of 1100 and a rect y of 1500, dt_screen is
    	// -820, dt_point_src is -420 and dt_point is -400, so the view moves up 400. With y at
    	// 800, dt_point is 300 and the view is left at 0.
    	float dt_screen = _window_compress_rect.height() - d_window_original_rect.height();

    	float dt_point_src = (float)( _edit_text_world_pixel_rect[1] - d_window_original_rect.height());
    	float dt_point = dt_screen - dt_point_src;

    	if( dt_point <= 0 )
    		d_flake_surface_view.setTranslationY(dt_point);
    	else
    		d_flake_surface_view.setTranslationY(0);
	}
	
	public void show_soft_input()
	{
		mm_content_text _content = new mm_content_text();
		// The surface's text and cursor are fetched before the focus check, so they are read even
		// when the method returns early.
		d_flake_surface.on_get_content_text(_content);
			
		if( d_flake_edit_text == null || d_flake_edit_text.requestFocus() == false )
			return;
		
		Activity _activity = d_flake_surface.get_activity();

		// The watcher is removed while the text is set, so setText is not fed back to the surface
		// through onTextChanged.
		d_flake_edit_text.removeTextChangedListener(this);
		d_flake_edit_text.setText(_content.t);
		
		// setSelection treats its second argument as the caret end. When the caret c equals l, the
		// call passes (r, l) so the caret lands on l; otherwise it lands on r.
		if( _content.c == _content.l )
			d_flake_edit_text.setSelection(_content.r, _content.l);
		else
			d_flake_edit_text.setSelection(_content.l, _content.r);

		d_flake_edit_text.addTextChangedListener(this);
		
		InputMethodManager _imms = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		_imms.showSoftInput(d_flake_edit_text, 0);

		// The edit text's cursor is made visible only when the keyboard runs in fullscreen mode.
		if(_imms.isFullscreenMode())
			d_flake_edit_text.setCursorVisible(true);
	}
	
	public void hide_soft_input()
	{
		if( d_flake_edit_text == null )
			return;
		
		Activity _activity = d_flake_surface.get_activity();
			
		// Once the watcher is removed, changes to the edit text no longer reach the surface until
		// the next show_soft_input.
		d_flake_edit_text.removeTextChangedListener(this);
		
		InputMethodManager _imms = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		_imms.hideSoftInputFromWindow(d_flake_edit_text.getWindowToken(), 0);
		
		d_flake_surface_view.requestFocus();
		d_flake_edit_text.setCursorVisible(false);
	}
	
	@Override
	public void afterTextChanged(Editable _text)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence _text, int _start, int _length_before, int _length_after)
	{
	}

	public void fire_keycode_event(int _keycode, int _text)
	{
		// Each call sends a press and then a release of the same content to the surface.
		mm_content_key content = new mm_content_key();
		content.key  = _keycode;
		content.text = _text;
		
		d_flake_surface.on_key_pressed(content);
		d_flake_surface.on_key_release(content);
	}

	public void delete_backward()
	{
		fire_keycode_event(KEYCODE_BACKSPACE, TEXT_BACKSPACE);
	}
	
	public void on_selection_changed(int _selstart, int _selend)
	{
		// Selection changes are reported only while the edit text is the keyboard's target.
		if( d_flake_edit_text.isInputMethodTarget() == false )
			return;
		
		mm_content_text    _edittext = new mm_content_text();
		_edittext.t        = "";
		// The caret is set to the selection end.
		_edittext.c        = _selend;
		_edittext.l        = _selstart;
		_edittext.r        = _selend;
		_edittext.v        = 0;
		
		d_flake_surface.on_set_content_text(_edittext);
	}
	
	@Override
	public boolean onEditorAction(TextView _v, int _action, KeyEvent _event)
	{
		on_selection_changed(d_flake_edit_text.getSelectionStart(), d_flake_edit_text.getSelectionEnd());

		if( _action == EditorInfo.IME_ACTION_DONE )
		{
		    d_flake_surface_view.requestFocus();
		    d_flake_edit_text.setCursorVisible(false);
		}
		
		// Returning false leaves the action unconsumed.
		return false;
	}
}
