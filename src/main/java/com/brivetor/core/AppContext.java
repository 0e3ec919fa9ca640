package com.brivetor.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brivetor.activity.DispatchActivity;
import com.brivetor.base.Activity;
import com.brivetor.control.ToastGroupView;
import com.brivetor.utility.Utility;
import com.galvilor.sdk.P2pEngine;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * App-wide context made once by Application.onCreate: shared system services, the main-thread
 * handler, the two icon fonts, the DataCenter, the service's calls, the texts by key, the P2P
 * server and the image loader.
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
	public Typeface mIcomoonTypeface;
	public Typeface mAwesomeTypeface;

	public DataCenter mDataCenter;
	public UiLocal mUiLocal;
	public ApiServer mApiServer;
	public P2pServer mP2pServer;

	public ImageLoader mImageLoader;
	public DisplayImageOptions mDispImageOptions;

	//当前Activity，由base Activity设置和清除
	public Activity mActivity;

	//正在播放的流是HLS，由ExoPlayerView设置
	public boolean isHlsStream;
	//用户刚注销 (set by LogoutCallBack)
	public boolean mLoggedOut;

	public static boolean ignoreHlsPull;
	//1: the overlay's long layout
	public static int nIsLongType;
	//label clips by nIndex rather than nEpisodeIndex
	public static boolean useClipIndex;
	//guide days (DateCls.strDate) and the day list, in the guide's time zone
	public static SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.mLocale);
	public static SimpleDateFormat mMonthDayFormat = new SimpleDateFormat("MM-dd", Utility.mLocale);

	private static AppContext sAppCtx;

	public AppContext(Application application) {
		mApplication = application;
		mResources = application.getResources();
		mDesplayMetrics = mResources.getDisplayMetrics();
		mHandler = new Handler(Looper.getMainLooper());
		mLayoutInflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInputMethodManager = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);

		mIcomoonTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/icomoon.ttf");
		mAwesomeTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/fontawesome.ttf");

		mDataCenter = new DataCenter(mApplication);
		mApiServer = new ApiServer(mDataCenter);
		mUiLocal = new UiLocal(mApplication);
		mP2pServer = new P2pServer(this);

		mDayFormat.setTimeZone(mDataCenter.getTimeZone());
		mMonthDayFormat.setTimeZone(mDataCenter.getTimeZone());

		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(mApplication));
		mDispImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

		sAppCtx = this;
	}

	/** Now on the service's clock. */
	public static Date getDate() {
		return sAppCtx.mDataCenter.getDate();
	}

	/** dp to pixels. */
	public int getRealDensity(float dp) {
		return (int) (dp * mDesplayMetrics.density + 0.5f);
	}

	/**
	 * Shows text in the current screen's ToastGroupView when it holds one, else as a system toast.
	 * duration is Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public void showToast(String text, int duration) {
		ToastGroupView toastGroup = mActivity == null ? null : findToastGroup(mActivity.getWindow().getDecorView());
		if (toastGroup != null)
			toastGroup.showToast(text, duration == Toast.LENGTH_LONG ? 3500 : 2000);
		else
			Toast.makeText(mApplication, text, duration).show();
	}

	private static ToastGroupView findToastGroup(View view) {
		if (view instanceof ToastGroupView)
			return (ToastGroupView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ToastGroupView found = findToastGroup(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Cleanup before the process ends: playback and the P2P engine stop, the screens close. */
	public void appExit() {
		mP2pServer.stopPlay();
		if (P2pEngine.getInstance() != null)
			P2pEngine.getInstance().shutdown();
		mApplication.sendBroadcast(new Intent("com.brivetor.ikortvbdmaction.closeallactivity").setPackage(mApplication.getPackageName()));
	}

	/** Starts over from sign-in (after the account changed): DispatchActivity alone in a new task. */
	public void startDispatchActivity(Activity from) {
		Intent intent = new Intent(from, DispatchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		from.startActivity(intent);
	}
}
