/*
 * A FrameLayout that holds the settings for a flake context and a flake activity and drives their
 * lifecycle. The setters only store values in fields, and finish_launching copies those fields
 * into the context, so a setter takes effect only if it is called before finish_launching.
 * finish_launching initializes both objects, attaches their native sides, links them together,
 * applies the stored settings and then assembles the context. before_terminate takes them apart.
 * The background, foreground and thread-control methods forward to the context and add no state of
 * their own.
 */
package org.mm.flake;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import org.mm.core.mm_logger;

@SuppressWarnings("unused")
public class mm_flake_frame_layout extends FrameLayout
{
	public static final String TAG = mm_flake_frame_layout.class.getSimpleName();
	
	/**
	 * Both objects are created with the layout, and finish_launching links them: the activity gets
	 * the context and the context gets the activity.
	 */
	public mm_flake_context      d_flake_context             = new mm_flake_context();
	public mm_flake_activity     d_flake_activity            = new mm_flake_activity();
	public Activity              d_activity                  = null;
	public String                d_application_name          = "mm";
	/**
	 * The canvas size, frequency and logger defaults apply unless the matching setter is called
	 * before finish_launching.
	 */
	public double                d_canvas_size_w             = 480;
	public double                d_canvas_size_h             = 800;
	public double                d_logical_frequency         = 30;
	public double                d_display_frequency         = 60;
	public int                   d_logger_level              = mm_logger.MM_LOG_INFO;
	public String                d_logger_file_name          = "mm";
	public String                d_shader_cache_folder       = "shader_cache";
    public String                d_native_lib_name           = "mm_native_impl";

    public mm_flake_frame_layout(Activity _activity)
	{
	    super(_activity);
	    d_activity = _activity;
	    
	    // Dependent libraries are loaded here in the constructor, before finish_launching loads
	    // the library named by d_native_lib_name.
	    d_flake_activity.load_depend_library();
    }
	
    public void    finish_launching()
	{
    	d_flake_context.init();
    	d_flake_activity.init();
    	
    	d_flake_activity.set_flake_context(d_flake_context);
    	// The library name has to be assigned before load_native_library, so calling
    	// assign_native_lib after finish_launching does not change which library was loaded.
    	d_flake_activity.assign_native_lib(d_native_lib_name);
    	d_flake_activity.load_native_library();
    	// The activity's native side is attached before the context's, and before_terminate
    	// detaches them in that same order.
    	d_flake_activity.native_attach();

    	d_flake_context.native_attach();

    	d_flake_context.set_application_name          (d_application_name);
    	d_flake_context.assign_flake_activity         (d_flake_activity);
    	d_flake_context.set_activity                  (d_activity);
		d_flake_context.set_view_group                (this);
		d_flake_context.set_main_surface_canvas_size  (d_canvas_size_w, d_canvas_size_h);

		// The default config is applied after the view group and canvas size are set, and before
		// the shader folder, frequencies and logger values.
		d_flake_context.set_default_config            ();

		d_flake_context.set_shader_cache_folder       (d_shader_cache_folder);
		d_flake_context.set_logical_frequency         (d_logical_frequency);
		d_flake_context.set_display_frequency         (d_display_frequency);
		
		d_flake_context.assign_logger_file_name       (d_logger_file_name);
		d_flake_context.assign_logger_level           (d_logger_level);
		
		// Assembly comes last, after every setting has been pushed into the context.
		d_flake_context.assembled_context();

    	Log.i(TAG, TAG+" finish_launching succeed.");
	}
	
	/**
	 * Teardown mirrors finish_launching in reverse: the context is dismantled first, the activity
	 * is taken from it, which switches its platform listeners off, then activity and context
	 * detach and are destroyed.
	 */
	public void    before_terminate()
	{
		d_flake_context.dismantle_context();
		d_flake_context.set_activity(null);
		    
		d_flake_activity.native_detach();
		d_flake_activity.destroy();
		
		d_flake_context.native_detach();
		d_flake_context.destroy();
	
		Log.i(TAG, TAG+" before_terminate succeed.");
	}

	public void enter_background()
	{
		d_flake_context.enter_background();
	
		Log.i(TAG, TAG+" enter_background event.");
	}
	
	public void enter_foreground()
	{
		d_flake_context.enter_foreground();
   	 	
		Log.i(TAG, TAG+" enter_foreground event.");
	}
	
	/**
	 * Start, interrupt, shutdown and join each pass straight to the context.
	 */
	public void start()
	{
    	d_flake_context.start();
	}
	
	public void interrupt()
	{
    	d_flake_context.interrupt();
    }
	
	public void shutdown()
	{
     	d_flake_context.shutdown();
	}
	
	public void join()
	{
		d_flake_context.join();
	}

	/**
	 * Stores the value only; the context receives it in finish_launching.
	 */
	public void    set_application_name(String _application_name)
	{
		d_application_name = _application_name;
	}
	
	public String  get_application_name()
	{
		return d_application_name;
	}

	public void    assign_native_lib(String native_lib_name)
	{
		d_native_lib_name = native_lib_name;
	}
	
	public void    set_main_surface_canvas_size(double _canvas_size_w, double _canvas_size_h)
	{
		d_canvas_size_w = _canvas_size_w;
		d_canvas_size_h = _canvas_size_h;
		
		return;
	}
	
	public void    set_shader_cache_folder(String _folder_name)
	{
		d_shader_cache_folder = _folder_name;
		
		return;
	}
	
	public void    set_logical_frequency(double _frequency)
	{
		d_logical_frequency = _frequency;
	}
	
	public void    set_display_frequency(double _frequency)
	{
		d_display_frequency = _frequency;
	}
	
	public void    assign_logger_file_name(String _file_name)
	{
		d_logger_file_name = _file_name;
	}
	
	public void    assign_logger_level(int _level)
	{
		d_logger_level = _level;
	}
	
	/**
	 * Unlike the setters, this acts at once by loading through the activity.
	 */
	public void    load_library(String _library_name)
	{
		d_flake_activity.load_library(_library_name);
	}
}
