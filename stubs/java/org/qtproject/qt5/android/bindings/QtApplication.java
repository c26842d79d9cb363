package org.qtproject.qt5.android.bindings;

import android.app.Application;

/**
 * Stand-in for the Qt host's application class. Plain: the application lifecycle is Android's own.
 */
public class QtApplication extends Application {
}
