/*
 * Starts the application with only the platform's default initialization.
 */
package com.calvotor.puzzlerpg;

import android.app.Application;

public class AppAndroidApplication extends Application
{
	public void onCreate()
	{
		super.onCreate();
	}
}
