package com.brivetor.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import com.brivetor.base.Activity;

/**
 * App-wide context made once by Application.onCreate: shared system services, the main-thread
 * handler, the two icon fonts and the DataCenter.
 */
public class AppContext
{
	public Application mApplication;
	public Resources mResources;
	public DisplayMetrics mDesplayMetrics;
	public Handler mHandler;
	public LayoutInflater mLayoutInflater;
	public InputMethodManager mInputMethodManager;

	//图标字体
	public Typeface mTypeface;
	public Typeface mTypeface2;

	public DataCenter mDataCenter;

	//当前Activity，由base Activity设置和清除
	public Activity mActivity;

	public AppContext(Application application) {
		mApplication = application;
		mResources = application.getResources();
		mDesplayMetrics = mResources.getDisplayMetrics();
		mHandler = new Handler(Looper.getMainLooper());
		mLayoutInflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInputMethodManager = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);

		mTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/icomoon.ttf");
		mTypeface2 = Typeface.createFromAsset(application.getAssets(), "fonts/fontawesome.ttf");

		mDataCenter = new DataCenter(mApplication);
	}
}
