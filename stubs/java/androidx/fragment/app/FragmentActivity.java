package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment's activity, which Play services' basement brings in and which
 * its lifecycle code tests a listener's activity against; the real AAR needs androidx.activity,
 * lifecycle and savedstate beside it. Plain: no activity of this app is one.
 */
public class FragmentActivity extends Activity {
}
