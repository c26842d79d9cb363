/*
 * Builds a device identifier from hardware and OS values and publishes it under a lock for another
 * thread to read. run clears mDeviceID and calls setID. setID collects the build serial, telephony
 * or placeholder values, ANDROID_ID and the device, manufacturer and model text, then hashes each
 * one via PTools with a String.hashCode fallback. The pieces are joined with hyphens.
 * waitForResult spins until a non-empty ID is visible, so it returns only after some thread has
 * completed run.
 */
package de.ralrazo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceUID implements Runnable
{
	public ReentrantLock mLock = new ReentrantLock();
	public String mDeviceID = new String( "" );
	private Context mContext;

	public DeviceUID( Context context )
	{
		mContext = context;
	}

	private String emergencyHashFormatString( String formatString, int num_chars )
	{
		//fallback when SHA-1 hashing is not available

		String longResult = new String("");

		// Splits the input into 5-character chunks plus a shorter tail and appends the Base64 of
		// each chunk's 4-byte hashCode. Base64.DEFAULT ends each encoding with a line break, so
		// every chunk adds 9 characters. For an 8-character input, chunk [0,5) and tail [5,8) give
		// 18 characters, which are cut to num_chars when num_chars is positive and smaller.
		final int n = 5;
		int istart = n;
		int irem = formatString.length() % n;
		String substr;												//length n
		int hashInt;												//32bit int from hashing substring
		byte[] nbytes;												//the 4 bytes of the hash

		while ( istart <= formatString.length() )
		{
			substr = formatString.substring( istart-n , istart );	// the substring from index istart-n up to istart
			hashInt = substr.hashCode();
			nbytes = ByteBuffer.allocate(4).putInt( hashInt ).array();
			longResult += Base64.encodeToString( nbytes, Base64.DEFAULT );

			Log.i( "Dot3dActivity", "substr: \"" + substr +"\" int hash = " + hashInt + " nBytes = " + nbytes.length );
			istart +=n;
		}

		if ( irem > 0 )
		{

			substr = formatString.substring( formatString.length() - irem, formatString.length() );
			hashInt = substr.hashCode();

			nbytes = ByteBuffer.allocate( 4 ).putInt( hashInt ).array();
			longResult += Base64.encodeToString( nbytes, Base64.DEFAULT );

			Log.i( "Dot3dActivity", "substr: \"" + substr + "\" int hash = " + hashInt );
		}

		Log.i( "Dot3dActivity", "preliminary result: " + longResult );

		//re-trim to the required number of characters
		if ( longResult.length() > num_chars )
			if ( num_chars > 0 )
				longResult = longResult.substring( 0, num_chars );
		return longResult;
	}

	private String hashAndFormatString( String input, int nchars )
		throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		byte[] shaBytes = PTools.hashSHA1AsBytes( input );
		String outString = Base64.encodeToString( shaBytes, Base64.URL_SAFE );
		// Keeps the first nchars of the URL-safe encoding. An encoding shorter than nchars throws
		// here, and setID's catch then switches every piece to the emergency hash.
		outString = outString.substring( 0,nchars );
		return outString;
	}

	private void setID()
	{
		String buildSerial = android.os.Build.SERIAL;
		boolean needTMI = false;
		String phoneSerial = null;
		String imei = null;

		// Telephony values are read only when the build serial is missing or unknown; otherwise
		// both take the placeholder directly.
		if ( buildSerial == null || buildSerial.equals( "" ) || buildSerial.equals( Build.UNKNOWN ) )
			needTMI = true;

		if ( needTMI )
		{
			TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService( Context.TELEPHONY_SERVICE );

			try
			{
				phoneSerial = ( telephonyManager != null ? telephonyManager.getDeviceId()       : null ) ;
				imei        = ( telephonyManager != null ? telephonyManager.getSimSerialNumber() : null ) ;
			}
			catch( SecurityException e )
			{
				// without READ_PHONE_STATE what is left null takes the placeholder below
			}
		}
		else
		{
			phoneSerial = "B16B00B5";
			imei        = "B16B00B5";
		}

		String androidID    = android.provider.Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );

		String proprietaryIDs;
		proprietaryIDs = android.os.Build.DEVICE.trim();
		proprietaryIDs += android.os.Build.MANUFACTURER.trim();
		proprietaryIDs += android.os.Build.MODEL.trim();

		// reference comparison with "" keeps the generated IDs unchanged
		if ( buildSerial == null || buildSerial == "" ) buildSerial = "B16B00B5";
		if ( phoneSerial == null || phoneSerial == "" ) phoneSerial = "B16B00B5";
		if (    androidID == null ||    androidID == "" ) androidID  = "B16B00B5";
		if (          imei == null ||          imei == "" ) imei       = "B16B00B5";
		if (  proprietaryIDs == null ||  proprietaryIDs == "") proprietaryIDs="B16B00B5";

		// Pieces are 10, 10, 7, 7 and 7 characters long, so an ID from the SHA-1 path is 41
		// characters plus 4 hyphens, 45 in total.
		final int nchar_1a = 10;
		final int nchar_1b = 10;
		final int nchar_2  = 7;
		final int nchar_3  = 7;
		final int nchar_4  = 7;

		try
		{
			String build   = hashAndFormatString( buildSerial, nchar_1a );
			String phone   = hashAndFormatString( phoneSerial, nchar_1b );
			String android = hashAndFormatString( androidID, nchar_2 );
			String simSN   = hashAndFormatString( imei, nchar_3 );
			String propIDs = hashAndFormatString( proprietaryIDs, nchar_4 );
			mDeviceID = build + "-" + phone + "-" + android + "-" + simSN + "-" + propIDs;
		}
		catch( Exception e )
		{
			String eBuild   =  emergencyHashFormatString( buildSerial, nchar_1a );
			String ePhone   =  emergencyHashFormatString( phoneSerial, nchar_1b );
			String eAndroid =  emergencyHashFormatString( androidID,   nchar_2  );
			String eSimSN   =  emergencyHashFormatString( imei,        nchar_3  );
			String ePropIDs =  emergencyHashFormatString( proprietaryIDs, nchar_4 );
			mDeviceID = eBuild + "-" + ePhone + "-" + eAndroid + "-" + eSimSN + "-" + ePropIDs;
		}
	}

	@Override
	public void run()
	{
		mLock.lock();
		// Emptying the ID first makes waitForResult keep waiting while a new one is computed.
		// setID always leaves a non-empty value, because the pieces are joined with hyphens.
		mDeviceID = "";
		setID();
		mLock.unlock();
	}

	void waitForResult()
	{
		boolean loop = true;
		while ( loop )
		{
			mLock.lock();
			// Reads under the same lock that run holds while writing. The yield gives the
			// producing thread a chance to run between polls.
			loop = mDeviceID.isEmpty();
			mLock.unlock();
			Thread.yield();
		}
	}
};
