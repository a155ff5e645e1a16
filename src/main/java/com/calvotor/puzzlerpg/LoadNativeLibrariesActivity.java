/*
 * Loads the app's native libraries during class initialization and acts as a gate in front of the
 * AppAndroid activity. On success it forwards the launch intent to AppAndroid and finishes. If any
 * library fails, it shows a non-cancelable error dialog that gives the index of the failed
 * library.
 */
package com.calvotor.puzzlerpg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class LoadNativeLibrariesActivity extends Activity
{
	private static final String[] NATIVE_LIBRARIES = {"cryptox", "sslx", "fmod", "fmodstudio", "AppAndroid"};
	/**
	 * The loading runs when the class is first initialized, so it happens only once.
	 */
	private static final int s_iFailedLibraryIndex = AttemptToLoadNativeLibraries();
	
	/**
	 * Calling this empty method forces class initialization, which triggers the library loading
	 * above.
	 */
	public static void forceStaticInit() {}

	// Returns the index of the first library that failed to load, or -1 if all loaded.
	private static int AttemptToLoadNativeLibraries()
	{
		for(int iLibrary = 0; iLibrary < NATIVE_LIBRARIES.length; ++iLibrary)
		{
			try
			{
				// Libraries load in array order, and loading stops at the first failure.
				System.loadLibrary(NATIVE_LIBRARIES[iLibrary]);
			}
			catch(UnsatisfiedLinkError e)
			{
				e.printStackTrace();
				return iLibrary;
			}
		}

		return -1;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		if(s_iFailedLibraryIndex == -1)
		{
			Intent pLoadNativeLibrariesActivityIntent = new Intent(this, AppAndroid.class);
			pLoadNativeLibrariesActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			if(getIntent() != null)
			{
				// fillIn copies the launch intent's action, data and extras into fields the new
				// intent leaves unset, so values such as a notification's UserData reach
				// AppAndroid.
				pLoadNativeLibrariesActivityIntent.fillIn(getIntent(), 0);
			}

			startActivity(pLoadNativeLibrariesActivityIntent);
			finish();
		}
		else
		{
			AlertDialog.Builder pDialogBuilder = new AlertDialog.Builder(this);
			pDialogBuilder.setTitle(R.string.initialization_failed_title);
			// For example, index 2 means "cryptox" and "sslx" loaded but "fmod" did not.
			pDialogBuilder.setMessage(getResources().getString(R.string.initialization_failed_body, s_iFailedLibraryIndex));
			pDialogBuilder.setIcon(android.R.drawable.stat_notify_error);
			pDialogBuilder.setCancelable(false);
			pDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface pDialog, int iWhich) 
				{
					finish();
				}
			});

			AlertDialog pDialog = pDialogBuilder.create();
			pDialog.show();
		}
    }
}
