package de.ralrazo;

import android.util.Log;

/**
 * Writes the app's own messages to logcat under one tag.
 */
public class PLog
{
	private static final String TAG = "Dot3D";

	public static void i(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}
}
