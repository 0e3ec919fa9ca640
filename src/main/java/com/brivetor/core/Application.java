package com.brivetor.core;

/**
 * The app's Application (named in AndroidManifest.xml). It makes the app-wide AppContext that
 * activities, dialogs and views reach through getApplication() / getApplicationContext().
 */
public class Application extends android.app.Application
{
	public AppContext mAppCtx;

	@Override
	public void onCreate() {
		super.onCreate();

		mAppCtx = new AppContext(this);
	}
}
