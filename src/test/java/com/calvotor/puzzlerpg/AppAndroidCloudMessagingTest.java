/*
 * Robolectric tests of push registration through AppAndroidCloudMessaging, using the AppAndroid
 * activity Start.launch reaches and its private "gcm" preferences. Registration reports the ID to
 * the engine, seen in the "Engine" log, and stores the ID, app version 1 and an expiry; a stored
 * ID still valid for this version is reported at once without registering.
 */
package com.calvotor.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppAndroidCloudMessagingTest
{
	private Activity m_Activity;
	private SharedPreferences m_Preferences;

	@Before
	public void setUp()
	{
		m_Activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
		m_Preferences = m_Activity.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	// Registration runs on a background thread: waits for its report to the engine.
	private static List<String> awaitEngineCalls() throws InterruptedException
	{
		// Polls at most 500 times, 10 ms apart, about five seconds, then returns whatever is
		// logged, possibly nothing.
		for (int i = 0; i < 500 && Start.engineCalls().isEmpty(); ++i)
		{
			Thread.sleep(10);
		}
		return Start.engineCalls();
	}

	private String register(long pUserData) throws InterruptedException
	{
		ShadowLog.clear();
		long lBefore = System.currentTimeMillis();
		new AppAndroidCloudMessaging(m_Activity, m_Preferences, pUserData);
		List<String> calls = awaitEngineCalls();

		String sRegistrationId = m_Preferences.getString(AppAndroidCloudMessaging.ksPropertyRegistrationId, "");
		assertTrue(sRegistrationId.startsWith("stand-in-"));
		assertEquals(Collections.singletonList("NativeOnRegisteredForRemoteNotifications(" + pUserData + ", " + sRegistrationId + ")"), calls);
		assertEquals(1, m_Preferences.getInt("gcm_app_version", 0));
		long lExpiry = m_Preferences.getLong("gcm_on_server_expiration_time_ms", 0);
		// Both bounds hold only if the expiry was set to the current time plus
		// kRegistrationExpiryTimeInMilliseconds during the call.
		assertTrue(lExpiry >= lBefore + AppAndroidCloudMessaging.kRegistrationExpiryTimeInMilliseconds);
		assertTrue(lExpiry <= System.currentTimeMillis() + AppAndroidCloudMessaging.kRegistrationExpiryTimeInMilliseconds);
		return sRegistrationId;
	}

	@Test
	public void registersOnceThenHandsTheStoredIdAtOnce() throws InterruptedException
	{
		String sRegistrationId = register(42L);

		ShadowLog.clear();
		new AppAndroidCloudMessaging(m_Activity, m_Preferences, 43L);
		// The log is read right after construction with no wait, so the stored ID must be reported
		// synchronously, paired with the new user data 43.
		assertEquals(Collections.singletonList("NativeOnRegisteredForRemoteNotifications(43, " + sRegistrationId + ")"), Start.engineCalls());
	}

	@Test
	public void registersAgainWhenTheStoredIdExpiredOrIsOfAnotherVersion() throws InterruptedException
	{
		String sFirstId = register(42L);

		// An expiry 1 ms in the past, and later a stored version 2 against the current 1, must
		// each force a new ID.
		m_Preferences.edit().putLong("gcm_on_server_expiration_time_ms", System.currentTimeMillis() - 1).commit();
		String sSecondId = register(42L);
		assertNotEquals(sFirstId, sSecondId);

		m_Preferences.edit().putInt("gcm_app_version", 2).commit();
		assertNotEquals(sSecondId, register(42L));
	}
}
