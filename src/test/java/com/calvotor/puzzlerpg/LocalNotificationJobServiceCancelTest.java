/*
 * Checks that starting LocalNotificationJobServiceCancel's job cancels every posted notification
 * and that onStartJob returns false, which tells JobScheduler no work is left running.
 */
package com.calvotor.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationJobServiceCancelTest
{
	@Test
	public void startingTheJobClearsTheNotificationsAndLeavesNoWork()
	{
		NotificationManager notificationManager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two distinct IDs, so the test shows all notifications are cleared, not only one.
		notificationManager.notify(1, new Notification());
		notificationManager.notify(2, new Notification());

		LocalNotificationJobServiceCancel service = Robolectric.setupService(LocalNotificationJobServiceCancel.class);
		// With null JobParameters, the job must clear notifications without reading its
		// parameters.
		assertFalse(service.onStartJob(null));
		assertEquals(0, shadowOf(notificationManager).size());
	}
}
