/*
 * Robolectric tests of the app's push receiver: each test sends a push intent as an ordered
 * broadcast, then checks the result code and what landed in the shadow NotificationManager. A data
 * message with text posts one notification built from its extras, while one without text or of
 * another message type posts none but is still acknowledged with RESULT_OK.
 */
package com.calvotor.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppAndroidCloudMessagingBroadcastReceiverTest
{
	private final Application m_Application = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager m_Notifications = shadowOf((NotificationManager)m_Application.getSystemService(Context.NOTIFICATION_SERVICE));

	// Delivers a push as Android does, and returns the result code the receiver left.
	private int push(Intent message)
	{
		// The broadcast starts at RESULT_CANCELED, so RESULT_OK here means the app's receiver set
		// it; the array lets the anonymous final receiver pass the code out.
		final int[] aResultCode = {Activity.RESULT_CANCELED};
		m_Application.sendOrderedBroadcast(message, null, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				aResultCode[0] = getResultCode();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		// Ordered broadcasts run on the main looper, so idling it delivers to the app's receiver
		// and then to the final one before the code is read.
		shadowOf(Looper.getMainLooper()).idle();
		return aResultCode[0];
	}

	private static Intent message()
	{
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
			.putExtra("LocalizedMessage", "Your energy is full")
			.putExtra("LocalizedActionButtonText", "Play now")
			.putExtra("ID", "7")
			.putExtra("bPlaySound", "true")
			.putExtra("bHasActionButton", "true")
			.putExtra("UserData", "quest-3");
	}

	@Test
	public void aDataMessagePostsItsNotification()
	{
		assertEquals(Activity.RESULT_OK, push(message()));

		assertEquals(1, m_Notifications.size());
		// The ID extra "7" becomes the notification ID.
		Notification notification = m_Notifications.getNotification(7);
		assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Play now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("android.resource://com.calvotor.puzzlerpg/" + R.raw.notification_default_sound), notification.sound);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// getSavedIntent exposes the intent inside the PendingIntent, so a tap is expected to open
		// AppAndroid with the message's UserData and IsNotification set.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppAndroid.class.getName(), tap.getComponent().getClassName());
		assertEquals("quest-3", tap.getStringExtra("UserData"));
		assertTrue(tap.getBooleanExtra("IsNotification", false));
	}

	@Test
	public void otherMessagesPostNone()
	{
		Intent withoutText = message();
		withoutText.removeExtra("LocalizedMessage");
		assertEquals(Activity.RESULT_OK, push(withoutText));
		assertEquals(Activity.RESULT_OK, push(message().putExtra("message_type", "deleted_messages")));
		assertEquals(0, m_Notifications.size());
	}
}
