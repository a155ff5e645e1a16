package com.calvotor.puzzlerpg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android's launcher would (mvn -q test -Pstart) and prints
 * what it shows and what reaches the engine stand-in; the tests start it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Launches LoadNativeLibrariesActivity and follows the intent it starts into AppAndroid;
	 * null when the launcher started nothing.
	 */
	public static ActivityController<AppAndroid> launch(Intent launchIntent)
	{
		// setup() runs create, start and resume, so the launcher has already started AppAndroid or
		// shown its dialog.
		LoadNativeLibrariesActivity launcher = Robolectric.buildActivity(LoadNativeLibrariesActivity.class, launchIntent).setup().get();
		// Takes the intent off the queue; a second call gives null.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// Built from the started intent, so its extras arrive as they would on a device.
		return started == null ? null : Robolectric.buildActivity(AppAndroid.class, started).setup();
	}

	/**
	 * What reached the engine stand-in, oldest first.
	 */
	public static List<String> engineCalls()
	{
		List<String> calls = new ArrayList<String>();
		// Engine calls arrive as log entries under the tag "Engine"; ShadowLog keeps them until
		// cleared.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
		{
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void start()
	{
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<AppAndroid> app = launch(launchIntent);
		shadowOf(Looper.getMainLooper()).idle();
		if (app != null)
		{
			System.out.println("Started: " + app.get().getClass().getName() + " with " + app.get().getIntent());
		}
		else
		{
			ShadowAlertDialog dialog = shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog());
			System.out.println("Dialog: " + dialog.getTitle() + ": " + dialog.getMessage());
		}
		System.out.println("Engine calls: " + engineCalls());
	}
}
