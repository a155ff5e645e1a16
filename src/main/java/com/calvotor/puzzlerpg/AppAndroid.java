package com.calvotor.puzzlerpg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrelix.seoul.AndroidCommerceManager;
import com.fenrelix.seoul.AndroidGooglePlayCommerceManager;

/**
 * The game's activity: the native engine runs in it, and the store follows its life cycle.
 */
public class AppAndroid extends Activity
{
	/**
	 * Google Play public key handed to the store; left empty, as no key is made for it.
	 */
	static final String ksGooglePlayPublicKey = "";

	/**
	 * Null until onCreate, so GetCommerceManager gives null before it.
	 */
	private AndroidCommerceManager m_CommerceManager;

	public static native void NativeOnRegisteredForRemoteNotifications(long pUserData, String sRegistrationId);

	/**
	 * The engine's store calls go to this manager.
	 */
	public AndroidCommerceManager GetCommerceManager()
	{
		return m_CommerceManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// One manager per activity instance, made after super.onCreate.
		m_CommerceManager = new AndroidGooglePlayCommerceManager(ksGooglePlayPublicKey);
		m_CommerceManager.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_CommerceManager.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Torn down before the activity, the reverse of onCreate's order.
		m_CommerceManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// True means the result was the store's; only other results reach the activity.
		if(!m_CommerceManager.onActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
