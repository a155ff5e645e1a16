/*
 * Obtains a Google Cloud Messaging registration id, caches it in the supplied SharedPreferences
 * and hands it to native code. The constructor first looks for a cached id. That id is reused only
 * while it exists, was saved under the same app version code and has not passed its stored
 * expiration time. A usable cached id is reported to native code at once. Otherwise a background
 * task registers, saves the new id with the current version and a fresh expiry, and reports the
 * id, or an empty string on failure. Every native callback passes m_pUserData as its first
 * argument.
 */
package com.calvotor.puzzlerpg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class AppAndroidCloudMessaging
{
	static final String ksSendId = "";
	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, so a saved id counts as valid for seven days after
	 * it was stored.
	 */
	public static final long kRegistrationExpiryTimeInMilliseconds = 1000L * 60L * 60L * 24L * 7L;
    public static final String ksPropertyRegistrationId = "gcm_registration_id";
    private static final String ksPropertyAppVersion = "gcm_app_version";
    private static final String ksPropertyOnServerExpirationTime = "gcm_on_server_expiration_time_ms";
    
    Context m_Context;
    GoogleCloudMessaging m_GoogleCloudMessaging;
    final SharedPreferences m_Preferences;
    String m_sRegistrationId;
    long m_pUserData;
    
    private int GetAppVersion()
    {
    	try
    	{
    		// If this lookup throws, the method returns 0, and that 0 is compared with the stored
    		// version like any other version code.
    		PackageInfo pPackageInfo = this.m_Context.getPackageManager().getPackageInfo(this.m_Context.getPackageName(), 0);
    		return pPackageInfo.versionCode;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return 0;
    	}
    }
    
	private String QueryRegistrationId()
	{
        try
        {
            String sRegistrationId = this.m_Preferences.getString(ksPropertyRegistrationId, "");
            if(sRegistrationId.length() == 0)
            {
                Log.v("Seoul", "Google Cloud Messaging, no existing registration id.");
                return "";
            }

            // The Integer.MIN_VALUE default means a missing version entry will not match an
            // ordinary version code, so the cached id is discarded.
            int iRegisteredVersion = this.m_Preferences.getInt(ksPropertyAppVersion, Integer.MIN_VALUE);
            int iCurrentVersion = GetAppVersion();
            if(iRegisteredVersion != iCurrentVersion)
            {
                Log.v("Seoul", "Google Cloud Messaging, new app version, requesting new registration id.");
                return "";
            }

            if(IsRegistrationExpired())
            {
                Log.v("Seoul", "Google Cloud Messaging, registration has expired.");
                return "";
            }

            return sRegistrationId;
        }
        catch(ClassCastException e)
        {
            Log.e("Seoul", "Error checking for registration id " + e.getMessage());
            return "";
        }
	}
	
	private boolean IsRegistrationExpired()
	{
		try
		{
			// A missing entry defaults to -1, which the current time exceeds, so an id with no
			// stored expiry counts as expired.
			long lExpirationTime = this.m_Preferences.getLong(ksPropertyOnServerExpirationTime, -1);
			return System.currentTimeMillis() > lExpirationTime;
		}
		catch(ClassCastException e)
		{
			Log.e("Seoul", "Error checking expiration time " + e.getMessage());
			return true;
		}
	}
	
	private void Register(Activity pActivity)
	{
		// The AsyncTask is created and started on the UI thread, as that class requires, while the
		// blocking register call runs in doInBackground.
		pActivity.runOnUiThread(new Runnable() {
			public void run() 
                {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void ... aParams)
					{
						try
						{
							m_sRegistrationId = m_GoogleCloudMessaging.register(ksSendId);
							 UpdateRegistrationId(m_sRegistrationId);
						}
						catch(IOException e)
						{
							Log.e("Seoul", "Registration failed: " + e);
							// Native code is told about a failure as well, by receiving an empty
							// id instead of a registration id.
							AppAndroid.NativeOnRegisteredForRemoteNotifications(m_pUserData, "");
							return false;
						}

						AppAndroid.NativeOnRegisteredForRemoteNotifications(m_pUserData, m_sRegistrationId);
						return true;
	            	}
	            }.execute(null, null, null);
            
			} // End of run()
		});
	}
    
    private void UpdateRegistrationId(String sRegistrationId)
    {
        try 
        {
            int iAppVersion = GetAppVersion();
            SharedPreferences.Editor pPreferencesEditor = this.m_Preferences.edit();
            pPreferencesEditor.putString(ksPropertyRegistrationId, sRegistrationId);
            pPreferencesEditor.putInt(ksPropertyAppVersion, iAppVersion);
            // The expiry is stamped as the current time plus seven days, which
            // IsRegistrationExpired compares against later.
            pPreferencesEditor.putLong(ksPropertyOnServerExpirationTime, System.currentTimeMillis() + kRegistrationExpiryTimeInMilliseconds);
            // apply updates the in-memory preferences immediately and writes them to disk
            // asynchronously.
            pPreferencesEditor.apply();
        }
        catch(Exception e)
        {
            Log.e("Seoul", "Error updating registration id: " + e.getMessage());
        }
    }

    public AppAndroidCloudMessaging(Activity pActivity, SharedPreferences pPreferences, long pUserData)
    {
    	this.m_Context = pActivity;
    	this.m_Preferences = pPreferences;
        // m_Preferences and m_Context must already be set here, because the lookup reads stored
        // values and the package version.
        this.m_sRegistrationId = QueryRegistrationId();
    	this.m_GoogleCloudMessaging = GoogleCloudMessaging.getInstance(this.m_Context);
    	// This is assigned before Register so that both the background task and the immediate
    	// callback below pass the caller's value.
    	this.m_pUserData = pUserData;
    	
        if(this.m_sRegistrationId.length() == 0)
        {
            Register(pActivity);
        }
        else
        {
        	Log.v("Seoul", "GCM registration ID: " + this.m_sRegistrationId);
        	AppAndroid.NativeOnRegisteredForRemoteNotifications(this.m_pUserData, this.m_sRegistrationId);
        }
    }
}
