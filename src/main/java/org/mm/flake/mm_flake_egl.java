/*
 * Sets up and tears down an EGL display, config, context and window surface for OpenGL ES
 * rendering on a SurfaceHolder, and keeps each handle in public fields that its methods share.
 * Three pluggable strategies can be swapped through the setters before launching() runs: a config
 * chooser, a context factory and a window-surface factory. By default they are an RGB 565 chooser
 * with a 16-bit depth buffer and the nested default factories. The expected order is launching()
 * to get the display, config and context, then produce_surface() to bind a window surface and make
 * it current, then swap_buffers() each frame, then recycle_surface() when the window goes, and
 * finally terminate(). Failures are logged rather than thrown.
 */
package org.mm.flake;

import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/*
 * egl初始化及配置类型
 * */
public class mm_flake_egl
{
	/* local static const define   */
	private static final String TAG = mm_flake_egl.class.getSimpleName();
	/**
	 * Client API version put into the context attributes; when it is 2, the config spec also
	 * demands ES2-renderable configs.
	 */
	public static final int DEFAULT_EGL_CONTEXT_CLIENT_VERSION = 2;
	
	/*
	 * @brief 上下文工厂实现 
	 * */
	public interface mm_egl_context_factory
	{
	        /**
	         * Returns the new context, or null or EGL_NO_CONTEXT on failure; launching() treats
	         * both of these as no context.
	         */
	        EGLContext create_context(EGL10 egl, EGLDisplay display, EGLConfig egl_config);
	        /**
	         * Called by terminate() with the same display and context that create_context
	         * produced.
	         */
	        void destroy_context(EGL10 egl, EGLDisplay display, EGLContext context);
	}
	
	/*
	 * @brief 默认上下文工厂 
	 * */
	public class mm_default_context_factory implements mm_egl_context_factory
	{
		private final int EGL_CONTEXT_CLIENT_VERSION = 0x3098; 	//0x3098=12440
		@Override
		public EGLContext create_context(EGL10 egl, EGLDisplay display, EGLConfig egl_config)
		{
			// Key/value pairs ending in EGL_NONE, e.g. {0x3098, 2, EGL_NONE} for the default
			// version. Because this is an inner (non-static) class, it reads the enclosing
			// object's version at call time.
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, d_egl_context_client_version,EGL10.EGL_NONE };
			// A version of 0 passes null, so no client version is requested and EGL's default
			// applies.
			int[] context_attribs = (d_egl_context_client_version != 0)? attrib_list:null;
			return egl.eglCreateContext(display, egl_config, EGL10.EGL_NO_CONTEXT, context_attribs);
		}
        @Override
        public void destroy_context(EGL10 egl, EGLDisplay display, EGLContext context)
        {
    		// A failure is only logged; terminate() drops its reference either way.
    		if (!egl.eglDestroyContext(display, context )) 
    		{
    			int error = egl.eglGetError();	
    			String errinfo = GLUtils.getEGLErrorString(error);
    			Log.e(TAG, TAG + " display:" + display + " context: " + context + " eglDestroyContext failure." + "(" + error + ")" + errinfo);
    		}
        }
	}
	
	/*
	 * @brief 窗口表面工厂 
	 * */
	public static interface mm_egl_window_surface_factory
	{
	        /**
	         * native_window receives the SurfaceHolder from produce_surface(); a return of null or
	         * EGL_NO_SURFACE signals failure.
	         */
	        EGLSurface create_window_surface(EGL10 egl, EGLDisplay display, EGLConfig egl_config, Object native_window);
	        void destroy_window_surface(EGL10 egl, EGLDisplay display, EGLSurface surface);
	}
	
	/*
	 * @brief 默认窗口表面工厂 
	 * */
	public static class mm_default_window_surface_factory implements mm_egl_window_surface_factory
	{
		@Override
		public EGLSurface create_window_surface(EGL10 egl, EGLDisplay display, EGLConfig egl_config, Object native_window)
		{
			EGLSurface result = null;
			try {
		        // A null attribute list asks for default window-surface attributes.
		        result = egl.eglCreateWindowSurface(display, egl_config, native_window, null);
		    } 
			catch (IllegalArgumentException e) 
			{
		        // The exception is logged and null is returned, which produce_surface() treats as
		        // a failed create.
		        Log.e(TAG, "eglCreateWindowSurface", e);
		    }
		    return result;
		}
		@Override
		public void destroy_window_surface(EGL10 egl, EGLDisplay display, EGLSurface surface)
		{
			// The return value is ignored; callers drop their reference regardless.
			egl.eglDestroySurface(display, surface);
		}
	}
	
	/*
	 * @brief 配置选择
	 * */
    public interface mm_egl_config_chooser
    {
        /**
         * Returns the chosen config or null; launching() stops before creating a context when it
         * gets null.
         */
        EGLConfig choose_config(EGL10 egl, EGLDisplay display);
    }
    
    /*
     * @brief 注定基本的配置选择
     * */
    public abstract class mm_base_config_chooser implements mm_egl_config_chooser
    {
	    /**
	     * Subclass hook that picks one config from the matches eglChooseConfig returned; it may
	     * return null.
	     */
	    abstract EGLConfig choose_config(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
	    protected int[] d_config_spec;
	    
	    public mm_base_config_chooser(int[] config_spec)
	    {
	    	// Runs during construction, so it reads the enclosing object's
	    	// d_egl_context_client_version as it is when the chooser is built, not when
	    	// choose_config later runs.
	    	d_config_spec = filter_config_spec(config_spec);
	    }
	    @Override
	    public EGLConfig choose_config(EGL10 egl, EGLDisplay display)
	    {
	        int[] num_config = new int[1];
	        // This first call passes a null array only to learn how many configs match.
	        if (!egl.eglChooseConfig(display, d_config_spec, null, 0, num_config)) 
	        {
	            Log.e(TAG, TAG  + " tid=" + Thread.currentThread().getId() + " " + "eglChooseConfig#1 failed");
	            return null;
	        }
	        
	        EGLConfig result = null;
	        int num_config_val = num_config[0];
	        if (num_config_val <= 0) 
	        {
	            Log.e(TAG, TAG  + " tid=" + Thread.currentThread().getId() + " " + "No configs match configSpec");
	            return null;
	        }
	        EGLConfig[] configs = new EGLConfig[num_config_val];
	        // The second call fills an array sized from that count.
	        if (!egl.eglChooseConfig(display, d_config_spec, configs, num_config_val, num_config)) 
	        {
	            Log.e(TAG, TAG  + " tid=" + Thread.currentThread().getId() + " " + "eglChooseConfig#2 failed");
	            return null;
	        }
	 
	        // Delegates the final pick to the subclass's three-argument overload.
	        result = choose_config(egl, display, configs);
	        if (result == null) 
	        {
	            Log.e(TAG, TAG  + " tid=" + Thread.currentThread().getId() + " " + "No config chosen");
	        }
	        
	        return result;
	    }
	 
	    private int[] filter_config_spec(int[] config_spec)
	    {
	        // For version 2, the trailing EGL_NONE is replaced by EGL_RENDERABLE_TYPE and 4, and a
	        // new EGL_NONE is added, so the array grows by two. Example: the 13-entry component
	        // spec keeps its first 12 entries, and slots 12, 13 and 14 get the renderable type, 4
	        // and EGL_NONE. This assumes the spec ends with EGL_NONE.
	        if (2 == d_egl_context_client_version) 
	        {
	            int len = config_spec.length;
	            int[] new_config_spec = new int[len + 2];
	            System.arraycopy(config_spec, 0, new_config_spec, 0, len-1);
	            new_config_spec[len-1] = EGL10.EGL_RENDERABLE_TYPE;
	            new_config_spec[len] = 4; /* EGL_OPENGL_ES2_BIT 4 */
	            new_config_spec[len+1] = EGL10.EGL_NONE;
	            config_spec = new_config_spec;
	        }
	        return config_spec;
	    }
    }
    
    /*
     * @brief 简单config选择器
     * @param: 是否包含16bit深度buffer
     */
    public class mm_simple_egl_config_chooser extends mm_component_size_chooser
    {
        public mm_simple_egl_config_chooser(boolean with_depth_buffer) 
        {
            // Asks for RGB 565 with no alpha or stencil; depth is 16 or 0 depending on the flag.
            super(5, 6, 5, 0, with_depth_buffer ? 16 : 0, 0);
        }
    }
    
    /*
     * @brief 各个分量 
     * */
    public class mm_component_size_chooser extends mm_base_config_chooser
    {
	    protected int d_r_size;
	    protected int d_g_size;
	    protected int d_b_size; 
	    protected int d_a_size;
	    protected int d_d_size;
	    protected int d_s_size;
	    /**
	     * Out-parameter reused by every find_config_attrib call on this chooser.
	     */
	    private final int[] d_value = new int[1];
	    public mm_component_size_chooser(int r, int g, int b, int a, int d, int s)
	    {
	            // EGL treats these sizes as minimums; choose_config then narrows the matches it
	            // returns.
	            super(new int[] 
	            		{
	                    EGL10.EGL_RED_SIZE, r,
	                    EGL10.EGL_GREEN_SIZE, g,
	                    EGL10.EGL_BLUE_SIZE, b,
	                    EGL10.EGL_ALPHA_SIZE, a,
	                    EGL10.EGL_DEPTH_SIZE, d,
	                    EGL10.EGL_STENCIL_SIZE, s,
	                    EGL10.EGL_NONE
	            		});
	            d_r_size = r;
	            d_g_size = g;
	            d_b_size = b;
	            d_a_size = a;
	            d_d_size = d;
	            d_s_size = s;
	    }
	 
	    @Override
	    public EGLConfig choose_config(EGL10 egl, EGLDisplay display, EGLConfig[] configs) 
	    {
	        for (EGLConfig config : configs) 
	        {
	            int d = find_config_attrib(egl, display, config,EGL10.EGL_DEPTH_SIZE, 0);
	            int s = find_config_attrib(egl, display, config,EGL10.EGL_STENCIL_SIZE, 0);
	            // Depth and stencil only need to reach the minimum, while color and alpha must
	            // match exactly, and the first passing config in EGL's returned order wins.
	            // Example: with the 565/16-depth settings, a config with 24-bit depth and 565
	            // color is taken, but an 8888 config is skipped.
	            if ((d >= d_d_size) && (s >= d_s_size)) 
	            {
	                int r = find_config_attrib(egl, display, config,EGL10.EGL_RED_SIZE, 0);
	                int g = find_config_attrib(egl, display, config,EGL10.EGL_GREEN_SIZE, 0);
	                int b = find_config_attrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
	                int a = find_config_attrib(egl, display, config,EGL10.EGL_ALPHA_SIZE, 0);
	                if ((r == d_r_size) && (g == d_g_size) && (b == d_b_size) && (a == d_a_size)) 
	                {
	                    return config;
	                }
	            }
	        }
	        // No exact color match gives null, which the base class logs as no config chosen.
	        return null;
	    }
	 
	    private int find_config_attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int default_value) 
	    {
	        // A failed query yields default_value. With 0 as the default, a failed depth query
	        // passes only when the minimum is 0.
	        if (egl.eglGetConfigAttrib(display, config, attribute, d_value)) 
	        {
	            return d_value[0];
	        }
	        return default_value;
	    }
    }
    
    /*
     * @brief 16deep config选择器
     * */
    public class mm_rgb_565_depth_egl_config_chooser extends mm_component_size_chooser
    {
    	public mm_rgb_565_depth_egl_config_chooser()
    	{
    		super(5, 6, 5, 0, 16, 0);
    	}
    }
    
    /**
     * Declared before the chooser field, so the default chooser's constructor sees 2 when it
     * filters its spec. A later set_egl_context_client_version does not change a chooser that
     * already exists.
     */
    public int d_egl_context_client_version = DEFAULT_EGL_CONTEXT_CLIENT_VERSION;
    
    /* object variables  */
    public mm_egl_config_chooser d_egl_config_chooser = new mm_rgb_565_depth_egl_config_chooser();
    public mm_egl_context_factory d_egl_context_factory = new mm_default_context_factory();
    public mm_egl_window_surface_factory d_egl_window_surface_factory = new mm_default_window_surface_factory();
    /**
     * The handles below are filled by launching() and produce_surface(), and are cleared by
     * terminate(), recycle_surface(), init() and destroy().
     */
    public EGL10 d_egl = null;
    public EGLDisplay d_egl_display = null;
    public EGLSurface d_egl_surface = null;
    public EGLConfig d_egl_config = null;
    public EGLContext d_egl_context = null;
    
    /*
     * @brief 初始化egl_object 
     * */
    public void init()
    {
		// Only resets the references and the version; no EGL object is released here.
		d_egl_context_client_version = DEFAULT_EGL_CONTEXT_CLIENT_VERSION;	
		d_egl = null;						
		d_egl_display = null;				
		d_egl_surface = null;				
		d_egl_config = null;				
		d_egl_context = null;					
		Log.i(TAG, TAG + " init succeed.");
    }
    
    
    /*
     * @brief 销毁egl_object 
     * */
    public void destroy()
    {
    	// Same reset as init(); live EGL objects need recycle_surface() and terminate() before
    	// this.
    	d_egl_context_client_version = DEFAULT_EGL_CONTEXT_CLIENT_VERSION; 
		d_egl = null;						
		d_egl_display = null;				
		d_egl_surface = null;				
		d_egl_config = null;				
		d_egl_context = null;	
		Log.i(TAG, TAG + " destroy succeed.");
    }
    
    /*
     * @brief 设置egl上下文工厂 
     * @param: factory
     * */
    public void set_egl_context_factory(mm_egl_context_factory factory)
    {
    	// terminate() destroys the context through whichever factory is set at that moment, which
    	// need not be the one that created it.
    	d_egl_context_factory = factory;
    }
    
    /*
     * @brief 设置窗口表面工厂 
     * @param: factory
     * */
    public void set_egl_window_surface_factory(mm_egl_window_surface_factory factory)
    {
    	d_egl_window_surface_factory = factory;
    }
    
    /*
     * @brief 设置屏幕表面的config 
     * @param: config chooser factory
     * */
    public void set_egl_config_chooser(mm_egl_config_chooser config)
    {
    	// Only launching() reads this chooser.
    	d_egl_config_chooser = config;
    }
    
    public void set_egl_context_client_version(int version)
    {
    	// Affects the context factory's next create_context, but not the spec of a chooser already
    	// built.
    	d_egl_context_client_version = version;
    }
    
    public int get_egl_context_client_version()
    {
    	return d_egl_context_client_version;
    }
    
    /*
     * @brief egl错误处理 
     * @param: function 被调用函数名字
     * 		 : error: 错误码
     * */
  	public void logger_egl_error(String function, int error)
  	{
  		// GLUtils turns the code into its EGL constant name for the log.
  		String errInfo = function + " failed: " + GLUtils.getEGLErrorString(error);
  		Log.e(TAG, TAG +  " tid=" + Thread.currentThread().getId() + " " + errInfo);
  	}
  	
  	/*
  	 * @brief 第一步：得到默认display 和初始化display
  	 * */
  	public void launching()
  	{
  		Log.i(TAG, TAG + " launching() tid=" + Thread.currentThread().getId());
  		
		// This EGL instance is used for every later call in the class.
		d_egl = (EGL10)EGLContext.getEGL();
		//得到默认展示
		d_egl_display = d_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (d_egl_display == EGL10.EGL_NO_DISPLAY) 
		{
			int error = d_egl.eglGetError();
            logger_egl_error("eglGetDisplay", error);
            return;
        }
		
		//第二步：查询egl版本
		int[] version = new int[2];
		// version receives the major and minor numbers, which are not used further.
		if (!d_egl.eglInitialize(d_egl_display, version)) 
		{
			int error = d_egl.eglGetError();
            logger_egl_error("eglInitialize", error);
            return;
        }
		
		//第三步：准备获取EGLConfig
		d_egl_config = d_egl_config_chooser.choose_config(d_egl, d_egl_display);
		if (d_egl_config == null)
		{
			Log.e(TAG, TAG + " egl_config choose failure tid=" + Thread.currentThread().getId());
			return;
		}
		
		//第四步：最后创建egl上下文 (default_display 上的)
		d_egl_context = d_egl_context_factory.create_context(d_egl, d_egl_display, d_egl_config);
		// EGL_NO_CONTEXT is normalized to null so that produce_surface() and terminate() can test
		// a single value.
		if (d_egl_context == null ||  d_egl_context == EGL10.EGL_NO_CONTEXT) 
		{
			d_egl_context = null;
			Log.e(TAG, TAG + " egl_context create failure tid=" + Thread.currentThread().getId());
		}
		else
		{
			Log.i(TAG, TAG + " egl_context create success tid=" + Thread.currentThread().getId());
			// A new context starts with no surface; produce_surface() creates one.
			d_egl_surface = null;	
			int[] value = new int[1];
			// The config ID is looked up only for the log line.
			d_egl.eglQueryContext(d_egl_display, d_egl_context, EGL10.EGL_CONFIG_ID, value);	
			// Reached only when a context was created, from the non-null config chosen above.
			String theconfig = d_egl_config.toString();
			Log.i(TAG, TAG + " egl_context create success tid=" + Thread.currentThread().getId() + " " + value[0] + " " + theconfig);
		}
  	}
   
  	/*
  	 * @brief 销毁egl_context 和 egl_display
  	 * */
  	public void terminate()
  	{
  		Log.i(TAG, TAG + " terminate() tid=" + Thread.currentThread().getId());
  		 
  		if (d_egl_context != null) 
  		{
  			// The context is destroyed before eglTerminate, while the display is still
  			// initialized.
  			d_egl_context_factory.destroy_context(d_egl, d_egl_display, d_egl_context);
        	d_egl_context = null;
  		}
  		
  		if (d_egl_display != null) 
  		{
  			d_egl.eglTerminate(d_egl_display);
  			d_egl_display = null;
  		}
  	}
  	
  	/*
  	 * @brief 生产窗口表面
  	 * */
  	public void produce_surface(SurfaceHolder holder)
  	{
  		Log.i(TAG, TAG + " produce_surface() tid=" + Thread.currentThread().getId());
  		 
  		// The checks follow the order of setup; if any handle is missing, launching() did not
  		// finish and nothing is created.
  		if (d_egl == null) 
  		{
  			Log.e(TAG, TAG  + " egl not initialized tid=" + Thread.currentThread().getId());
  		}
  		else if (d_egl_context == null) 
  		{
  			Log.e(TAG, TAG  + " eglContext not initialized tid=" + Thread.currentThread().getId());
  		}
  		else if (d_egl_display == null) 
  		{
  			Log.e(TAG, TAG  + " eglDisplay not initialized tid=" + Thread.currentThread().getId());
  		}
  		else if (d_egl_config == null) 
  		{
  			Log.e(TAG, TAG  + " eglConfig not initialized tid=" + Thread.currentThread().getId());
  		}
  		else
  		{
  			if (d_egl_surface != null && d_egl_surface != EGL10.EGL_NO_SURFACE) 
  			{
  				// An existing surface is unbound from the context before it is destroyed, so it is
  				// not left current while the replacement is made.
  				d_egl.eglMakeCurrent(d_egl_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
  				d_egl_window_surface_factory.destroy_window_surface(d_egl,d_egl_display, d_egl_surface);
  			}
  			
  			// The SurfaceHolder itself is passed as the native window.
  			d_egl_surface = d_egl_window_surface_factory.create_window_surface(d_egl,d_egl_display, d_egl_config, holder);
  			// Both failure values are checked, since the default factory returns null on an
  			// exception and EGL can return EGL_NO_SURFACE.
  			if (d_egl_surface == null || d_egl_surface == EGL10.EGL_NO_SURFACE) 
  			{
  				int error = d_egl.eglGetError();
  	            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) 
  	            {
  	            	Log.e(TAG, TAG  + " create_window_surface returned EGL_BAD_NATIVE_WINDOW.");
  	            }
  	            else
  	            {
  	            	logger_egl_error("create_window_surface", error);
  	            }
  	        }
  			else
  			{
  				// Binds the new surface as both the draw and the read surface.
  				if (! d_egl.eglMakeCurrent(d_egl_display, d_egl_surface, d_egl_surface, d_egl_context)) 
  				{
  		            logger_egl_error("eglMakeCurrent", d_egl.eglGetError());
  		        }
  				else
  				{
  					Log.i(TAG, TAG  + " surface create success.");
  				}
  			}
  		}
  	}
  	
  	/*
  	 * @brief 销毁窗口表面
  	 * */
  	public void recycle_surface()
  	{
  		  Log.i(TAG, TAG + " recycle_surface()  tid=" + Thread.currentThread().getId());
  	      if (d_egl_surface != null && d_egl_surface != EGL10.EGL_NO_SURFACE) 
  	      {
  	          // The surface is unbound before being destroyed, and the field is then nulled so
  	          // that a second call does nothing.
  	          d_egl.eglMakeCurrent(d_egl_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
  	          d_egl_window_surface_factory.destroy_window_surface(d_egl, d_egl_display, d_egl_surface);
  	          d_egl_surface = null;
  	      }
  	}
  	
  	/*
  	 * @brief 得到gl操作的上下文
  	 * */
  	public GL get_gl()
  	{
  		// Requires a context from launching(); the GL interface comes from that context.
  		GL gl = d_egl_context.getGL();
  		if (gl == null) 
  		{
  			Log.e(TAG, TAG + " gl create failure.");
  		}
  		else
  		{
  			Log.i(TAG, TAG + " gl create success.");
  		}
  		return gl;
  	}
	
  	/*
  	 * @brief 提交egl 缓存
  	 * */
  	public boolean swap_buffers()
  	{
  		// Presents the back buffer of the current window surface.
  		boolean result = d_egl.eglSwapBuffers(d_egl_display, d_egl_surface);
        if (!result) 
        { 
            int error = d_egl.eglGetError();
            // Only EGL_CONTEXT_LOST returns false. A bad native window or any other error is
            // logged and still returns true.
            switch (error) 
            {
	            case EGL11.EGL_CONTEXT_LOST:
	            	return false;
	            case EGL10.EGL_BAD_NATIVE_WINDOW:
	            	Log.e(TAG, TAG  + " eglSwapBuffers returned EGL_BAD_NATIVE_WINDOW. tid=" + Thread.currentThread().getId());
	                break;
	            default:
	                logger_egl_error("eglSwapBuffers", error);
            }
        }
        return true;
  	}

  	public void purge_buffers()
  	{
  		 // Unbinds and then rebinds the same surface and context, without checking either result.
  		 d_egl.eglMakeCurrent(d_egl_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
         d_egl.eglMakeCurrent(d_egl_display, d_egl_surface, d_egl_surface, d_egl_context);
  	}
  	
	public void make_current()
	{
	       // Does nothing until launching() and produce_surface() have set all three handles; the
	       // result is logged only on failure.
	       if (d_egl_context != null && d_egl_display != null && d_egl_surface != null) 
	       {
	           if (! d_egl.eglMakeCurrent(d_egl_display, d_egl_surface, d_egl_surface, d_egl_context)) 
	           {
	        	   logger_egl_error("eglMakeCurrent",    d_egl.eglGetError() );
	           }
	       }
	}
}
