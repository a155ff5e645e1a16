/*
 * Cancels notifications through the system notification service, and does nothing when
 * getSystemService gives no NotificationManager instead of throwing.
 */
package com.calvotor.puzzlerpg;

import android.app.NotificationManager;
import android.content.Context;

public class LocalNotification
{
	/**
	 * Clears every notification the app has posted.
	 */
	public static void clearNotifications(Context pContext)
	{
		NotificationManager pNotificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if(pNotificationManager != null)
		{
			pNotificationManager.cancelAll();
		}
	}
}
