/*
 * Application class that only defers to QtApplication in construction and onCreate.
 */
package de.ralrazo;

import org.qtproject.qt5.android.bindings.QtApplication;

public class Dot3DApplication extends QtApplication
{
	public Dot3DApplication()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
