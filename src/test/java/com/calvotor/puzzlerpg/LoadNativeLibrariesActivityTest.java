/*
 * Checks that LoadNativeLibrariesActivity, set up with a launch intent, starts AppAndroid with
 * that intent's UserData extra and then finishes itself.
 */
package com.calvotor.puzzlerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadNativeLibrariesActivityTest
{
	@Test
	public void startsAppAndroidWithTheLaunchExtrasAndFinishes()
	{
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).putExtra("UserData", "42");
		LoadNativeLibrariesActivity launcher = Robolectric.buildActivity(LoadNativeLibrariesActivity.class, launchIntent).setup().get();

		// Robolectric records the intent given to startActivity here instead of creating
		// AppAndroid, so only the intent is checked.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AppAndroid.class.getName(), started.getComponent().getClassName());
		assertEquals("42", started.getStringExtra("UserData"));
		assertTrue(launcher.isFinishing());
	}
}
