/*
 * Checks that when library loading fails, LoadNativeLibrariesActivity shows a dialog that can't be
 * cancelled, naming the failed library's index, starts no activity and keeps running until OK
 * finishes it.
 */
package com.calvotor.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs in a JVM of its own whose library path holds cryptox and sslx but not fmod.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadNativeLibrariesFailureTest
{
	@Test
	public void showsTheFailedLibrarysIndexUntilOkFinishes()
	{
		LoadNativeLibrariesActivity launcher = Robolectric.buildActivity(LoadNativeLibrariesActivity.class).setup().get();

		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		ShadowAlertDialog shadowDialog = shadowOf(dialog);
		assertEquals(launcher.getString(R.string.initialization_failed_title), shadowDialog.getTitle());
		// The body is initialization_failed_body formatted with the index 2, so any other index
		// makes the message differ.
		assertEquals(launcher.getString(R.string.initialization_failed_body, 2), shadowDialog.getMessage());
		assertFalse(shadowDialog.isCancelable());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(launcher.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog button clicks reach their handler through the main looper, so idling lets the OK
		// handler finish the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}
}
