/*
 * Produces and recycles objects of a configurable class and runs hooks on each. produce creates a
 * new instance by reflection from class_factor and passes the pool, callback.obj and the new
 * object to callback.alloc. recycle only passes the object to callback.relax and keeps nothing
 * itself. class_factor must be set through assign_element_type before produce is called.
 */
package org.mm.core;

/*pool_element*/
public class mm_pool_element
{
	public final static float MM_POOL_ELEMENT_RATE_TRIM_BORDER_DEFAULT=0.75f;
	public final static float MM_POOL_ELEMENT_RATE_TRIM_NUMBER_DEFAULT=0.25f;
	public final static int MM_POOL_ELEMENT_CHUNK_SIZE_DEFAULT=512;

	public static class mm_pool_element_callback implements Cloneable
	{
		public Object obj=null;

		public void alloc(Object obj, Object u, Object v)
		{
		}

		public void relax(Object obj, Object u, Object v)
		{
		}

		public void init()
		{
			obj = null;
		}

		public void destroy()
		{
			obj = null;
		}

		@Override
		public Object clone()
		{
			// This is a shallow clone: the copy's obj refers to the same user object.
			mm_pool_element_callback o = null;
			try
			{
				o = (mm_pool_element_callback) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}

			o.obj = obj;

			return o;
		}
	}

	public mm_pool_element_callback callback = new mm_pool_element_callback();
	
	public int chunk_size = MM_POOL_ELEMENT_CHUNK_SIZE_DEFAULT;
	public Class<?> class_factor = null;

	public Object produce_type()
	{
		Object t = null;
		
		try
		{
			// This needs a class with an accessible no-argument constructor. If creation fails,
			// the stack trace is printed and null is returned, and produce still hands that null
			// to alloc.
			t = class_factor.newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return t;
	}

	public void recycle_type(Object u)
	{

	}

	public mm_pool_element()
	{
	}

	public void init()
	{
		callback.init();

		chunk_size = MM_POOL_ELEMENT_CHUNK_SIZE_DEFAULT;

		class_factor = null;
	}

	public void destroy()
	{
		callback.destroy();

		chunk_size = MM_POOL_ELEMENT_CHUNK_SIZE_DEFAULT;

		class_factor = null;
	}

	public void assign_element_type(Class<?> class_factor)
	{
		this.class_factor = class_factor;
	}

	public void assign_chunk_size(int chunk_size)
	{
		this.chunk_size = chunk_size;
	}

	public void assign_callback(mm_pool_element_callback callback)
	{
		this.callback = callback;
	}

	public Object produce()
	{
		Object v = produce_type();
		callback.alloc(this, callback.obj, v);
		return v;
	}

	public void recycle(Object v)
	{
		callback.relax(this, callback.obj, v);
	}
}
