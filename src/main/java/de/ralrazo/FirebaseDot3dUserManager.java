/*
 * Writes user registration data to the Firebase Realtime Database and reports a result code to a
 * blocking caller. sendRegData posts a SendRegDataTask to the activity's UI thread and waits on
 * the task object. The task checks connectivity and the signed-in user, splits the encoded string
 * into a map and records two analytics user properties. It then stores the map under
 * user_reg_data/<uid>. The waiter is notified either on an early failure or in the write's
 * completion listener.
 */
package de.ralrazo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDot3dUserManager
{
	private FirebaseAuth auth;
	private Activity activity;

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL_OTHER_REASON = 1;
	public static final int RESULT_FAIL_NO_INTERNET = 2;
	public static final int RESULT_FAIL_NO_SIGNED_IN_USER = 3;
	public static final int RESULT_FAIL_DATABASE_WRITE = 4;

	public FirebaseDot3dUserManager(FirebaseAuth auth, Activity activity)
	{
		this.auth = auth;
		this.activity = activity;
	}

	boolean haveInternetConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network counts when it is connected or still connecting.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	private class SendRegDataTask implements Runnable
	{
		String regData = null;
		int result = RESULT_FAIL_OTHER_REASON;
		public SendRegDataTask(String rd)
		{
			regData = rd;
		}

		@Override
		public void run()
		{
			if (!haveInternetConnection())
			{
				PLog.e("SendRegData: no internet!");
				synchronized (this)
				{
					result = RESULT_FAIL_NO_INTERNET;
					this.notify();
				}
				return;
			}

			FirebaseUser firebaseUser = auth.getCurrentUser();
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

			if (firebaseUser == null)
			{
				PLog.e("SendRegData: no signed-in user!");
				synchronized (this)
				{
					result = RESULT_FAIL_NO_SIGNED_IN_USER;
					this.notify();
				}
				return;
			}

			PLog.i("SendRegData: Have internet and signed-in user");

			DatabaseReference regDataReference = FirebaseDatabase.getInstance().getReference("user_reg_data");
			if (regDataReference == null)
			{
				Log.e("Dot3d", "Failed to obtain database reference!");
				synchronized (this)
				{
					result = RESULT_FAIL_OTHER_REASON;
					this.notify();
				}
				return;
			}

			// entries are separated by "^&^", each one is "name=value"
			String[] regElements = regData.split("\\^&\\^");
			Map<String, String> map = new HashMap<String, String>();

			for (String s : regElements)
			{
				// Splits at the first '=', so values may themselves contain '='. For example,
				// "USER_ORG=lab1^&^USER_UCASE=scan" gives USER_ORG→lab1 and USER_UCASE→scan, and
				// these also become the Organization and Usecase analytics properties.
				int iEquals = s.indexOf("=");
				String fieldName = s.substring(0, iEquals);
				String fieldValue = s.substring(iEquals + 1, s.length());
				map.put(fieldName, fieldValue);

				if (fieldName.equals("USER_ORG"))
				{
					firebaseAnalytics.setUserProperty("Organization", fieldValue);
				}
				if (fieldName.equals("USER_UCASE"))
				{
					firebaseAnalytics.setUserProperty("Usecase", fieldValue);
				}
			}

			OnCompleteListener<Void> onCompleteListener = new OnCompleteListener<Void>()
			{
				@Override
				public void onComplete(Task<Void> task)
				{
					if (task.isSuccessful())
					{
						PLog.i("SendRegData: Successfully wrote to data base");
						result = RESULT_SUCCESS;
					}
					else
					{
						Log.i("Dot3d", " send reg data task: " + task.toString());
						PLog.e("SendRegData: Data base write failure");
						result = RESULT_FAIL_DATABASE_WRITE;
					}
					synchronized (SendRegDataTask.this)
					{
						SendRegDataTask.this.notify();
					}
				}
			};
			// setValue replaces whatever was stored under this user's uid. The listener fires
			// later, on completion, and sets result before notifying.
			regDataReference.child(firebaseUser.getUid()).setValue(map).addOnCompleteListener(onCompleteListener);
		}
	}

	int sendRegData(String regData)
	{
		SendRegDataTask t = new SendRegDataTask(regData);
		int result = RESULT_FAIL_OTHER_REASON;

		// Posting while holding t's monitor means that, when the task runs on another thread, its
		// synchronized notify cannot happen before wait releases the monitor.
		synchronized (t)
		{
			activity.runOnUiThread(t);
			try
			{
				t.wait();
				result = t.result;
			}
			catch (InterruptedException e)
			{
				// On interruption the caller gets RESULT_FAIL_OTHER_REASON, whatever the task does
				// afterwards.
				e.printStackTrace();
			}
		}

		PLog.i("sendRegData() Result: " + result);
		return result;
	}
}
