/*
 * Resolves app resources by name through one shared application context. createInstance builds the
 * shared instance on its first call and getInstance returns it afterwards, so getInstance yields
 * null until createInstance has run. getResourceID turns fixed numeric ids into resource names
 * before the lookup. The two getStringFromResourceName overloads look up string resources by name
 * directly, and the second falls back to a caller's default when the lookup throws.
 */
package com.talrifen.util;

import android.content.Context;
import android.util.Log;

public class ResourceUtils
{
	/**
	 * Shared instance, set once by createInstance and never reset in this class.
	 */
	private static ResourceUtils	INSTANCE	= null;
	private static final String		LOG_TAG		= new String("ResourceUtils");

	private Context					context;

	/**
	 * Stores the context as given; unlike createInstance, it neither converts to the application
	 * context nor sets the shared instance.
	 */
	public ResourceUtils(Context context)
	{
		this.context = context;
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument. Storing getApplicationContext() means the shared instance never keeps a
	 * reference to the caller's activity.
	 */
	public synchronized static ResourceUtils createInstance(Context context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new ResourceUtils(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * Returns null if createInstance has not been called yet, so callers must create the instance
	 * first.
	 */
	public synchronized static ResourceUtils getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Maps fixed numeric ids to resource names in the app package. Returns 0 for an unlisted id,
	 * which is logged, and also for a name with no matching resource, which is not logged. Names
	 * are case-sensitive, so "Init_talrifen_engine" and "LoadingPleaseWait" must match the resource
	 * names exactly.
	 */
	public int getResourceID(int resourceid, String resourcetype)
	{
		int retValue = 0;

		switch(resourceid)
		{
			case 0:
				// Each case passes the caller's resourcetype through, so id 0 with type "string"
				// and id 0 with type "layout" look up two different resources, both named
				// talrifen_app.
				retValue = context.getResources().getIdentifier("talrifen_app", resourcetype, context.getPackageName());
				break;
			
			case 4:
				retValue = context.getResources().getIdentifier("talrifen_layout", resourcetype, context.getPackageName());				
				break;
				
			case 2:
				retValue = context.getResources().getIdentifier("talrifen_main", resourcetype, context.getPackageName());
				break;

			case 1:
				retValue = context.getResources().getIdentifier("native_activity", resourcetype, context.getPackageName());
				break;
				
			case 204:
				retValue = context.getResources().getIdentifier("loading_application", resourcetype, context.getPackageName());
				break;
				
			case 209:
				retValue = context.getResources().getIdentifier("executing_framework", resourcetype, context.getPackageName());		
				break;
			
			case 301:
				retValue = context.getResources().getIdentifier("load_bootstrap", resourcetype, context.getPackageName());
				break;
			
			case 111:
				retValue = context.getResources().getIdentifier("load_application", resourcetype, context.getPackageName());		
				break;
				
			case 112:
				retValue = context.getResources().getIdentifier("load_failapplication", resourcetype, context.getPackageName());		
				break;
				
			case 106:
				retValue = context.getResources().getIdentifier("start_initialize", resourcetype, context.getPackageName());		
				break;
				
			case 107:
				retValue = context.getResources().getIdentifier("check_license", resourcetype, context.getPackageName());
				break;

			case 203:
				retValue = context.getResources().getIdentifier("Init_talrifen_engine", resourcetype, context.getPackageName());		
				break;
			
			case 108:
				retValue = context.getResources().getIdentifier("load_frameworkmodule", resourcetype, context.getPackageName());		
				break;
				
			case 109:
				retValue = context.getResources().getIdentifier("load_extendmodule", resourcetype, context.getPackageName());		
				break;
				
			case 110:
				retValue = context.getResources().getIdentifier("execute_frameworkscript", resourcetype, context.getPackageName());		
				break;
				
			case 3:
				retValue = context.getResources().getIdentifier("LoadingPleaseWait", resourcetype, context.getPackageName());
				break;
				
			case 5:
				retValue = context.getResources().getIdentifier("splashimage_phone_portrait", resourcetype, context.getPackageName());
				break;
			case 6:
				retValue = context.getResources().getIdentifier("splashimage_phone_landscape", resourcetype, context.getPackageName());
				break;
				
			default:
				Log.e(LOG_TAG, "getResourceID: resource not found. (type:" + resourcetype + ", id:" + resourceid + ")");
				break;
		}

		return retValue;
	}

	public String getStringFromResourceName(String name)
	{
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException, so a missing string surfaces as an exception rather than a
		// null.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	public String getStringFromResourceName(String name, String defaultValue)
	{
		// Catches any exception from the lookup, including the not-found case, logs it with the
		// name and returns defaultValue instead.
		try
		{
			return getStringFromResourceName(name);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "resource not found (" + name + ")", e);
		}
		return defaultValue;
	}
}
