package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AppCompat's activity, whose real AAR needs its whole resource tree linked. Plain:
 * its users call only Activity members.
 */
public class AppCompatActivity extends Activity {
}
