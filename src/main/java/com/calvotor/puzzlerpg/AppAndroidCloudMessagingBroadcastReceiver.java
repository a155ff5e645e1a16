/*
 * Turns incoming Google Cloud Messaging data messages into system notifications. onReceive asks
 * GoogleCloudMessaging for the message type and passes only regular messages to issueNotification.
 * That method reads string extras for the text, the sound choice and the notification ID, and for
 * whether tapping the notification should open AppAndroid. Flags arrive as strings and are parsed
 * leniently, so missing or malformed values fall back to false or to kDefaultNotificationID.
 */
package com.calvotor.puzzlerpg;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class AppAndroidCloudMessagingBroadcastReceiver extends BroadcastReceiver
{
    /**
     * This serves as both the notification ID and the PendingIntent request code whenever the ID
     * extra is missing or not an integer, so such notifications replace one another.
     */
    public static final int kDefaultNotificationID = 1024;

    private static boolean parseBoolean(String sString)
    {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a null or
        // absent extra yields false.
        return Boolean.parseBoolean(sString);
    }

    private static int parseInt(String sString, int iDefaultValue)
    {
        int iInt = iDefaultValue;
        try
        {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both keep iDefaultValue; for example, "abc" gives 1024 when called with
            // kDefaultNotificationID.
            iInt = Integer.parseInt(sString);
        }
        catch(NumberFormatException e)
        {
        }

        return iInt;
    }

    @SuppressWarnings("deprecation")
    private void issueNotification(Context pContext, Intent pIntent)
    {
        NotificationManager pNotificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(pNotificationManager != null)
        {
            String sLocalizedMessage = pIntent.getStringExtra("LocalizedMessage");
            // A message without LocalizedMessage produces no notification at all.
            if(sLocalizedMessage == null)
            {
                return;
            }

            boolean bHasActionButton = parseBoolean(pIntent.getStringExtra("bHasActionButton"));
            String sLocalizedActionButtonText = pIntent.getStringExtra("LocalizedActionButtonText");

            String sUserData = pIntent.getStringExtra("UserData");
            int iID = parseInt(pIntent.getStringExtra("ID"), kDefaultNotificationID);

            boolean bPlaySound = parseBoolean(pIntent.getStringExtra("bPlaySound"));

            NotificationCompat.Builder pNotificationBuilder = new NotificationCompat.Builder(pContext);
            if(sLocalizedActionButtonText != null)
            {
                // The action button text appears as the notification's body line, beneath the
                // message, which is used as the title.
                pNotificationBuilder.setContentText(sLocalizedActionButtonText);
            }

            pNotificationBuilder.setContentTitle(sLocalizedMessage);
            pNotificationBuilder.setSmallIcon(R.drawable.notification_icon);

            if(bPlaySound)
            {
                pNotificationBuilder.setSound(Uri.parse("android.resource://" + pContext.getPackageName() + "/" + R.raw.notification_default_sound));
            }

            if(bHasActionButton)
            {
                Intent pResultIntent = new Intent(pContext, AppAndroid.class);
                pResultIntent.putExtra("UserData", sUserData);
                pResultIntent.putExtra("IsNotification", true);
                pResultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Using iID as the request code keeps PendingIntents for different IDs apart, and
                // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same ID.
                PendingIntent pResultPendingIntent = PendingIntent.getActivity(pContext, iID, pResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                pNotificationBuilder.setContentIntent(pResultPendingIntent);
            }

            Notification pNotification = pNotificationBuilder.getNotification();
            // Auto-cancel removes the notification once the user taps it.
            pNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Posting with an ID that is already shown replaces the earlier notification.
            pNotificationManager.notify(iID, pNotification);
        }
    }

    @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(pContext);
            String sMessageType = googleCloudMessaging.getMessageType(pIntent);

            if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(sMessageType))
            {
                issueNotification(pContext, pIntent);
            }

            // The result code is set for every message type, including the ones that are ignored.
            this.setResultCode(Activity.RESULT_OK);
        }
}
