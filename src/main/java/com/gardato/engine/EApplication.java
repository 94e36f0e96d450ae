/*
 * Application subclass whose onCreate hands itself to MSWRVE after the framework's own setup has
 * run.
 */
package com.gardato.engine;

import android.app.Application;

import com.gardato.modules.MSWRVE;

public class EApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Analytics starts with the process, before any activity.
		MSWRVE.onCreate(this);
	}
}
