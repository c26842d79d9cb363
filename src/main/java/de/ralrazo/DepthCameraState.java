/*
 * Holds one camera connection state code and logs its name on every set.
 */
package de.ralrazo;

import android.util.Log;

public class  DepthCameraState
{
    private static final String TAG = "DepthCameraState";

	public static final int CAMERA_DISCONNECTED = 16;
	public static final int CAMERA_CONNECTED =    17;
	public static final int CAMERA_STREAMING =    18;

	private int mState = CAMERA_DISCONNECTED;

	public DepthCameraState()
	{
		mState = CAMERA_DISCONNECTED;
	}

	public int get()
	{
		return mState;
	}

	public void set( int state )
	{
		mState = state;
		Log.d( TAG, "Camera State: " + toString() );
	}

	@Override
	public String toString()
	{
		// set stores any value without checking it; values other than 16, 17 and 18 print as "NO
		// State".
		String state = "NO State";

		switch ( mState )
		{
			case CAMERA_CONNECTED:
				state = "CAMERA_CONNECTED";
				break;
			case CAMERA_DISCONNECTED:
				state = "CAMERA_DISCONNECTED";
				break;
			case CAMERA_STREAMING:
				state = "CAMERA_STREAMING";
				break;
		}

		return state;
	}
};
