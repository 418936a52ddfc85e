/*
 * Takes a snapshot of environment data from an Activity into public fields that the getters
 * return. These cover the package name, internal and external file and cache paths, APK source
 * path, asset manager, configuration orientation, required GLES version, default display refresh
 * rate and rotation, package manager, package info and first signing signature. All of it is
 * filled in set_activity, while init and destroy only log. Two static helpers read the default
 * locale's language and the device model without needing an activity.
 */
package org.mm.flake;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

public class mm_activity_source
{
	private static final String TAG = mm_activity_source.class.getSimpleName();
	
	public String d_package_name = "";
	public String d_internal_files_directory = "";
	public String d_internal_cache_directory = "";
	public String d_external_files_directory = "";
	public String d_external_cache_directory = "";
	public String d_assets_source = "";
	public String d_shader_cache_folder = "";

	/**
	 * Numeric fields start at zero and change only when set_activity gets a non-null activity.
	 */
	public int d_orientation = 0;
	public int d_req_gles_version = 0;
	public int d_display_rotation = 0;
	public float d_display_refresh_rate = 0.0f;

	public ApplicationInfo d_application_info = null;
	public PackageManager d_package_manager = null;
	public PackageInfo d_package_info = null;
	public Signature d_signature = null;
	public AssetManager d_asset_manager = null;
	public Activity d_activity = null;
	
	/**
	 * Only logs; no field is filled until set_activity is called.
	 */
	public void init()
	{
		Log.i(TAG, TAG + " init succeed.");
	}
	
	public void destroy()
	{
		Log.i(TAG, TAG + " destroy succeed.");
	}
	
	public void set_activity(Activity activity)
	{
		// A previous activity's string and object fields are cleared first, so set_activity(null)
		// leaves them empty or null. Orientation, GLES version, display rotation and refresh rate
		// are not reset and keep their last values.
		if(d_activity != null)
		{
			d_application_info = null;
			d_package_name = "";
			d_internal_files_directory = "";
			d_internal_cache_directory = "";
			d_external_files_directory = "";
			d_external_cache_directory = "";
			d_assets_source = "";
			d_asset_manager = null;
			d_package_manager = null;
			d_package_info = null;
			d_signature = null;
		}
		
		d_activity = activity;
		
		if(d_activity != null)
		{
			d_application_info = d_activity.getApplicationInfo();
			d_package_name = d_application_info.packageName;
			d_internal_files_directory = d_activity.getFilesDir().getAbsolutePath();
			d_internal_cache_directory = d_activity.getCacheDir().getAbsolutePath();
			// getExternalFilesDir and getExternalCacheDir return null when external storage is
			// unavailable; the directories then stay "".
			File external_files_directory = d_activity.getExternalFilesDir(null);
			File external_cache_directory = d_activity.getExternalCacheDir();
			d_external_files_directory = null == external_files_directory ? "" : external_files_directory.getAbsolutePath();
			d_external_cache_directory = null == external_cache_directory ? "" : external_cache_directory.getAbsolutePath();
			// sourceDir is the path of the installed APK, which is what get_assets_source returns.
			d_assets_source = d_application_info.sourceDir;
			d_asset_manager = d_activity.getAssets();
			// Configuration orientation, one of the Configuration.ORIENTATION_* values, captured
			// at this call only.
			d_orientation = d_activity.getResources().getConfiguration().orientation;

			ActivityManager activity_manager = (ActivityManager)d_activity.getSystemService(Context.ACTIVITY_SERVICE);
			
			ConfigurationInfo info = activity_manager.getDeviceConfigurationInfo();
			
			// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
			// lower 16, so 0x00030001 means 3.1 and is logged as 00030001 through %08x.
			d_req_gles_version = info.reqGlEsVersion;
			
			WindowManager window_manager = (WindowManager)d_activity.getSystemService(Context.WINDOW_SERVICE);
			
			Display display = window_manager.getDefaultDisplay();
			
			// The refresh rate is in frames per second, and the rotation is a Surface.ROTATION_*
			// value from 0 to 3.
			d_display_refresh_rate = display.getRefreshRate();
			d_display_rotation = display.getRotation();
			
			Log.i(TAG, TAG + " package_name             :" + d_package_name);
			Log.i(TAG, TAG + " internal_files_directory :" + d_internal_files_directory);
			Log.i(TAG, TAG + " internal_cache_directory :" + d_internal_cache_directory);
			Log.i(TAG, TAG + " external_files_directory :" + d_external_files_directory);
			Log.i(TAG, TAG + " external_cache_directory :" + d_external_cache_directory);
			Log.i(TAG, TAG + " assets_source            :" + d_assets_source);
			Log.i(TAG, TAG + " orientation              :" + d_orientation);
			Log.i(TAG, TAG + " req_gles_version         :" + String.format("%08x", d_req_gles_version));
			Log.i(TAG, TAG + " display_refresh_rate     :" + d_display_refresh_rate);
			Log.i(TAG, TAG + " display_rotation         :" + d_display_rotation);
			
			d_package_manager = d_activity.getPackageManager();

			try
			{
				// GET_SIGNATURES makes PackageInfo.signatures filled. If the package is not found,
				// the trace is printed and d_package_info stays null, since it was cleared above
				// or never set.
				d_package_info = d_package_manager.getPackageInfo(d_package_name, PackageManager.GET_SIGNATURES);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		    if (d_package_info != null)
		    {
		    	// Only the first signature is kept; with several signers the others are dropped.
		    	d_signature = d_package_info.signatures[0];
		    }
		}
	}

	public Activity get_activity()
	{
		return d_activity;
	}

	public ApplicationInfo get_application_info()
	{
		return d_application_info;
	}

	public PackageManager get_package_manager()
	{
		return d_package_manager;
	}

	public PackageInfo get_package_info()
	{
		return d_package_info;
	}

	public Signature get_signature()
	{
		return d_signature;
	}
	
	public String get_package_name()
	{
		return d_package_name;
	}

	public String get_assets_source()
	{
		return d_assets_source;
	}

	public String get_internal_files_directory()
	{
		return d_internal_files_directory;
	}

	public String get_internal_cache_directory()
	{
		return d_internal_cache_directory;
	}

	public String get_external_files_directory()
	{
		return d_external_files_directory;
	}

	public String get_external_cache_directory()
	{
		return d_external_cache_directory;
	}
	
	public String get_shader_cache_folder()
	{
		return d_shader_cache_folder;
	}
	
	public AssetManager get_asset_manager()
	{
		return d_asset_manager;
	}

	public int get_orientation()
	{
		return d_orientation;
	}
	
	public int get_req_gles_version()
	{
		return d_req_gles_version;
	}
	
	public int get_default_display_rotation()
	{
		return d_display_rotation;
	}
	
	public float get_default_display_refresh_rate()
	{
		return d_display_refresh_rate;
	}

	/**
	 * Language code of the JVM default locale, such as "en", independent of any activity set here.
	 */
	public static String get_current_language()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public static String get_device_model()
	{
		return Build.MODEL;
	}
}
