package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for the Qt host's activity, which loads and starts the native core. Plain: the
 * activity lifecycle is Android's own.
 */
public class QtActivity extends Activity {
}
