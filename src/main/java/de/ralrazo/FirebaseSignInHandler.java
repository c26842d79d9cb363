/*
 * Signs in to Firebase with a fixed email and password when run. The completion listener is
 * registered through the activity; it records the outcome in signInSuccessful and wakes any thread
 * waiting on this handler's monitor.
 */
package de.ralrazo;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs in to Firebase with the registration account. The caller waits on this object, which is
 * notified once the sign-in has completed, successfully or not.
 */
public class FirebaseSignInHandler implements Runnable
{
	private static final String REGISTRATION_EMAIL = "YOUR_REGISTRATION_USER_EMAIL";
	private static final String REGISTRATION_PASSWORD = "YOUR_REGISTRATION_USER_PASSWORD";

	private FirebaseAuth auth;
	private Activity activity;
	boolean signInSuccessful = false;

	public FirebaseSignInHandler(FirebaseAuth auth, Activity activity)
	{
		this.auth = auth;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		auth.signInWithEmailAndPassword(REGISTRATION_EMAIL, REGISTRATION_PASSWORD)
				.addOnCompleteListener(activity, new OnCompleteListener<AuthResult>()
				{
					@Override
					public void onComplete(Task<AuthResult> task)
					{
						if (!task.isSuccessful())
							PLog.e("FirebaseSignInHandler: sign in failed: " + task.getException());
						// The flag write and notify happen while holding this handler's monitor.
						// notify requires that lock, and the lock also makes the new flag value
						// visible to the thread it wakes.
						synchronized (FirebaseSignInHandler.this)
						{
							signInSuccessful = task.isSuccessful();
							FirebaseSignInHandler.this.notify();
						}
					}
				});
	}
}
