/*
 * Loads the native libraries and owns one native instance, referenced by the long handle d_impl.
 * native_attach posts native_alloc and then native_init through the flake context's
 * post_runnable_internal_sync and stores the returned handle. native_detach posts native_destroy
 * and then native_dealloc with that handle, then resets d_impl to 0. set_flake_context must be
 * called before either method. The libraries must also be loaded through load_complete_library
 * before any native method runs, since Java resolves native methods only from loaded libraries.
 */
package org.mm.flake;

import android.util.Log;

public class mm_flake_activity
{
	private static final String TAG = mm_flake_activity.class.getSimpleName();

    /**
     * Zero means no native instance is attached.
     */
    public long d_impl = 0;
	
	public mm_flake_context d_flake_context = null;
	
	public String d_native_lib_name = "";

	public void init()
	{
		Log.i(TAG, TAG + " init succeed.");
	}
	
	public void destroy()
	{
		Log.i(TAG, TAG + " destroy succeed.");
	}
	
	public void set_flake_context(mm_flake_context flake_context)
	{
		d_flake_context = flake_context;
	}

	public mm_flake_context get_flake_context()
	{
		return d_flake_context;
	}

	public void native_attach()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
	    {
	        @Override
	        public void on_run()
	        {
	        	value = native_alloc();
	        }
	    };

        d_flake_context.post_runnable_internal_sync(runnable);

        // The handle is read from runnable.value right after the post returns, which relies on
        // on_run having run by then. The Long cast unboxes, so a null value would throw.
        d_impl = (Long)runnable.value;

        mm_runnable_signal runnable_init = new mm_runnable_signal()
        {
            @Override
            public void on_run()
            {
       			native_init();
            }
        };

        d_flake_context.post_runnable_internal_sync(runnable_init);

		Log.i(TAG, TAG + " native_attach succeed.");
	}

	public void native_detach()
	{
		mm_runnable_signal runnable_destroy = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				native_destroy();
			}
		};
        d_flake_context.post_runnable_internal_sync(runnable_destroy);

        mm_runnable_signal runnable = new mm_runnable_signal()
	    {
	        @Override
	        public void on_run()
	        {
	        	native_dealloc((Long)value);
	        }
	    };
	    // The handle is passed in through value before posting, so dealloc receives it even though
	    // d_impl is zeroed afterwards.
	    runnable.value = d_impl;
        d_flake_context.post_runnable_internal_sync(runnable);

        d_impl = 0;

		Log.i(TAG, TAG + " native_detach succeed.");
	}
	
	public void assign_native_lib(String native_lib_name)
	{
		d_native_lib_name = native_lib_name;
	}
	
	public void load_native_library()
	{
		try
		{
			Log.i(TAG, TAG + " load_library = " + d_native_lib_name);
			System.loadLibrary(d_native_lib_name);
		}
		catch(Exception e)
		{
			Log.i(TAG, TAG + " load_library a exception occur:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void load_library(String library_name)
	{
		try
		{
			System.loadLibrary(library_name);
		}
		catch(Exception e)
		{
			Log.i(TAG, TAG + " load_library a exception occur:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void load_depend_library()
	{
		// Dependencies load one at a time in this listed order, each through load_library.
		load_library("gnustl_shared");
		load_library("zzip_shared");
		load_library("tinyxml_shared");
		load_library("mm_core_shared");
		load_library("mm_dish_shared");
		load_library("freetype_shared");
		load_library("FreeImage_shared");
		load_library("OgreMain_shared");
		load_library("RenderSystem_GLES2_shared");
		load_library("OgreComponents_shared");
		load_library("pcre_shared");
		load_library("iconv_shared");
		load_library("CEGUI_shared");
		load_library("CEGUIOgreRenderer_shared");
		load_library("OpenAL_shared");
		load_library("ogg_shared");
		load_library("vorbis_shared");
		load_library("OgreAL_shared");
		load_library("ogre-oggsound_shared");
		load_library("mm_flake_shared");
	}
	
	public void load_complete_library()
	{
		load_depend_library();
		// Dependencies load first, then the library named by assign_native_lib.
		load_native_library();
	}
	
	public native long native_alloc();
	public native void native_dealloc(long impl);
	public native void native_init();
	public native void native_destroy();
}
