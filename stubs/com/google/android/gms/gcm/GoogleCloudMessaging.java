/*
 * Stand-in for Google's push service client, which no registry here serves. Written from the
 * app's calls: registration issues a new ID on each call, and a push intent's message type is read
 * from its extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	/**
	 * A new object per call; the real getInstance returns one shared instance.
	 */
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	/**
	 * Blocks until registered; the main thread can't wait on that.
	 */
	public String register(String... senderIds) throws IOException
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IOException("MAIN_THREAD");
		}
		return "stand-in-" + UUID.randomUUID();
	}

	/**
	 * A push intent without a message type carries a data message.
	 */
	public String getMessageType(Intent intent)
	{
		String sMessageType = intent.getStringExtra("message_type");
		return sMessageType != null ? sMessageType : MESSAGE_TYPE_MESSAGE;
	}
}
