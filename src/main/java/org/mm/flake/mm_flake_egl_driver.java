/*
 * Records OpenGL ES driver facts once: the ES version the activity requests, the renderer string
 * and the maximum texture size. From these it derives whether several ES contexts are allowed and
 * whether context preservation is supported. query_driver_gl() is called with a live GL10 and
 * first runs query_driver_gles_version(), which needs d_activity_source set through
 * set_activity_source(). Completion flags keep each query from repeating until init() or destroy()
 * clears them.
 */
package org.mm.flake;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/*
 * @brief egl 和 驱动相关
 * */
public class mm_flake_egl_driver
{
	/* local static const define   */ 
	private static final String TAG = mm_flake_egl_driver.class.getSimpleName();
	/**
	 * Requested versions at or above this value allow multiple contexts whatever the renderer is.
	 */
	public static final int CONST_VERSION_GLES_20 = 0x20000;
	public static final String CONST_DRIVER_MSM7K_RENDERER_PREFIX = "Q3Dimension MSM7500 ";
	public static final String CONST_DRIVER_ADRENO = "Adreno";
	
	/* object variables  */
	private boolean d_gles_version_check_complete = false;
	private int d_gles_version = 0;
	private boolean d_gles_driver_check_complete = false;
	private boolean d_multiple_gles_contexts_allowed = false;
	private boolean d_limited_gles_contexts = false;
	public String d_renderer = "";
	/**
	 * Holds this default until query_driver_gl() reads GL_MAX_TEXTURE_SIZE.
	 */
	public int d_max_texture_size = 1024;
	public mm_activity_source d_activity_source = null;
	
	public void init()
	{
		 d_gles_version_check_complete = false;
		 d_gles_version = 0;
		 d_gles_driver_check_complete = false;
		 d_multiple_gles_contexts_allowed = false;
		 d_limited_gles_contexts = false;
		 Log.i(TAG, TAG + " init succeed.");
	}

	public void destroy()
	{
		 d_gles_version_check_complete = false;
		 d_gles_version = 0;
		 d_gles_driver_check_complete = false;
		 d_multiple_gles_contexts_allowed = false;
		 d_limited_gles_contexts = false;
		 Log.i(TAG, TAG + " destroy succeed.");
	}
	
	public void set_activity_source(mm_activity_source _activity_source)
	{
		d_activity_source = _activity_source;
	}
	
	public mm_activity_source get_activity_source()
	{
		return d_activity_source;
	}
	
	public boolean get_is_support_preserve_context()
	{
		// Before any driver check, d_limited_gles_contexts is false, so this returns true.
		return !d_limited_gles_contexts;
	}

	public int get_max_texture_size()
	{
		return d_max_texture_size;
	}
	
	/* @brief 查询gl驱动 
	 * @param: gl实例
	 *  */
	public void query_driver_gl(GL10 gl)
	{
	    if (!d_gles_driver_check_complete) 
	    {
	        query_driver_gles_version();
	        String renderer = gl.glGetString(GL10.GL_RENDERER);
	        int[] _max_texture_size = new int[1];
	        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, _max_texture_size, 0);
	        
	        d_max_texture_size = _max_texture_size[0];
	        d_renderer = (renderer == null)?"":renderer;
	        
	        Log.i(TAG, TAG + " renderer        : " + d_renderer);
	        Log.i(TAG, TAG + " max_texture_size: " + d_max_texture_size);
	        
	        // A null renderer leaves the check incomplete, so the next call queries again,
	        // although the max texture size is already stored.
	        if (renderer == null) 
	        {
	        	Log.e(TAG, TAG + " glGetString return null renderer.");
	        }
	        else
	        {
	        	// Below CONST_VERSION_GLES_20, contexts are allowed unless the renderer starts
	        	// with the MSM7K prefix; at or above it, the true set by
	        	// query_driver_gles_version() stands. Example: version 0x20000 with a renderer
	        	// starting with CONST_DRIVER_ADRENO gives allowed true but limited true.
	        	if (d_gles_version < CONST_VERSION_GLES_20) 
	        	{
	        		d_multiple_gles_contexts_allowed = !renderer.startsWith(CONST_DRIVER_MSM7K_RENDERER_PREFIX);
	        	}
	        	d_limited_gles_contexts = !d_multiple_gles_contexts_allowed || renderer.startsWith(CONST_DRIVER_ADRENO);
	            Log.i(TAG, TAG + " check_gl_driver renderer = \"" + renderer + "\"" + " multipleContextsAllowed = "
	                            + d_multiple_gles_contexts_allowed + " mLimitedGLESContexts = " + d_limited_gles_contexts);
	            d_gles_driver_check_complete = true;
	        }
	    }
	}
	
	/* @brief 查询activity请求的gles版本 */
	public void query_driver_gles_version()
	{
		if (! d_gles_version_check_complete) 
		{
			// d_activity_source must be set before this runs.
			d_gles_version  = d_activity_source.get_req_gles_version();
			if (d_gles_version >= CONST_VERSION_GLES_20) 
			{
				d_multiple_gles_contexts_allowed = true;
			}
			Log.i(TAG, TAG + " check_gles_version GLESVersion = " + String.format("%08x", d_gles_version) + " mMultipleGLESContextsAllowed = "
	                + d_multiple_gles_contexts_allowed);
			d_gles_version_check_complete = true;
	    }
	}
}
