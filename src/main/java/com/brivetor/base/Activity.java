/*
 * A shared base Activity: each instance keeps the screen on, records itself in the shared
 * AppContext and finishes itself when the close-all broadcast arrives. The first onCreate measures
 * the display once into static fields for every instance. onCreate registers the broadcast
 * receiver and onDestroy unregisters it, so the two must stay paired. Registered
 * LifecycleListeners are told of each pause and resume. The Activity also toggles the navigation
 * bar and opens the settings dialog.
 */
package com.brivetor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.brivetor.activity.DispatchActivity;
import com.brivetor.core.AppContext;
import com.brivetor.core.Application;
import com.brivetor.dialogs.SettingDialog;
import com.brivetor.utility.LogUtility;

import java.util.ArrayList;
import java.util.List;

public class Activity extends FragmentActivity
{
	/**
	 * onActivityPause runs before super.onPause and onActivityResume runs after super.onResume,
	 * with listeners called in the order they were added.
	 */
	public interface LifecycleListener {
        void onActivityPause();
        void onActivityResume();
    }


	//状态
	private boolean bIsDestroyed = false;
	private boolean isActivityPaused = false;

    //静态
	public static int nHeightPixels = 0;
	/**
	 * Both size fields are static, so the first onCreate that finds nHeightPixels at 0 fills them
	 * for every later instance; later Activities reuse those values.
	 */
	public static int mWidthPixels = 0;


    //保存实现了LifecycleListener的类，使其在Activity执行onPause或者onResume时同步接收
	private List<LifecycleListener> mLifecycleListeners = new ArrayList<LifecycleListener>();

    /**
     * 添加了LifecycleListener类，保存起来
     * @param listener
     */
	public void addLifecycleListener(LifecycleListener listener) {

		// indexOf compares with equals, so adding the same listener twice leaves one entry and it
		// is called once per event.
		if (mLifecycleListeners.indexOf(listener) < 0) {
			mLifecycleListeners.add(listener);

		}
	}


    //全局引用
    public AppContext mAppCtx;
	protected Window mWnd;
	protected View mView;



    //广播接收者
	private BroadcastReceiver mBroadcastRcv = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String strActionName = intent.getAction();
			// The action is null-checked because a broadcast may carry none; the string must match
			// the filter registered in onCreate.
			if(strActionName != null && strActionName.equals("com.brivetor.ikortvbdmaction.closeallactivity")) {
				LogUtility.log("Activity", "onReceive Action_CloseAllActivity " + Activity.this.getClass().getName());
				Activity activity = (Activity) context;
				// An Activity that is already finishing, or whose bIsDestroyed flag is set (only
				// onDestroy sets it), is left alone.
				if(!activity.isFinishing() && !activity.isActivityDestroyed()) {
					activity.finish();
				}
			}
		}
	};







	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtility.log("Activity", "onCreate " + getClass().getName());
		super.onCreate(savedInstanceState);
		// getApplication must return com.brivetor.core.Application, or this cast throws before any
		// window setup runs.
		mAppCtx = ((Application) getApplication()).mAppCtx;
		// A DispatchActivity never takes the mActivity slot, so the slot keeps the most recent
		// other Activity created.
		if(!(this instanceof DispatchActivity))
			mAppCtx.mActivity = this;

		mWnd = getWindow();
		mView = mWnd.getDecorView();
		mWnd.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(nHeightPixels == 0) {
			DisplayMetrics dm = mAppCtx.mResources.getDisplayMetrics();
			// getMetrics overwrites the fields of dm with the default display's values before they
			// are read below.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			nHeightPixels = dm.heightPixels;
			// Only these three heights are changed: a reported 984 is stored as 1080, 672 as 720
			// and 1968 as 2160. Any other height, and every width, is kept as reported.
			if(nHeightPixels == 672)
				nHeightPixels = 720;
			else if(nHeightPixels == 984)
				nHeightPixels = 1080;
			else if(nHeightPixels == 1968)
				nHeightPixels = 2160;
			mWidthPixels = dm.widthPixels;
		}

		//非触屏设备使用半透明导航栏
		if(!mAppCtx.mDataCenter.isSupportTouch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			mWnd.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		// The receiver stays registered until onDestroy, so every live instance of this base
		// finishes when the close-all action is broadcast.
		registerReceiver(mBroadcastRcv, new IntentFilter("com.brivetor.ikortvbdmaction.closeallactivity"));
	}






	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {

		LogUtility.log("Activity", "onDestroy " + getClass().getName());
		bIsDestroyed = true;

		// The slot is cleared only if it still holds this Activity, so a newer Activity that
		// already replaced it keeps its entry.
		if(mAppCtx.mActivity == this)
			mAppCtx.mActivity = null;

		// This unregisters the receiver from onCreate; without it the destroyed Activity would
		// keep receiving the broadcast.
		unregisterReceiver(mBroadcastRcv);

		super.onDestroy();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		LogUtility.log("Activity", "onPause " + getClass().getName());
		// The flag is set and listeners are notified before super.onPause runs.
		isActivityPaused = true;

        //遍历mLifecycleListeners，让里面的每一个都执行onActivityPause
        for (LifecycleListener listener : mLifecycleListeners)
        {
            listener.onActivityPause();
        }


		super.onPause();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		LogUtility.log("Activity", "onResume " + getClass().getName());

		super.onResume();

		// The flag is cleared only after super.onResume has finished, and listeners run after
		// that.
		isActivityPaused = false;

        //遍历mLifecycleListeners，让里面的每一个都执行onActivityResume
        for (LifecycleListener listener : mLifecycleListeners)
        {
            listener.onActivityResume();
        }
	}














	public boolean isActivityDestroyed() {
		return bIsDestroyed;
	}

	public boolean isActivityPaused() {
		return isActivityPaused;
	}
	
	
	/**
	 * On API 16 and above, LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION lays content out as if the
	 * bar were hidden while it stays visible, so content does not move when hideNavigationBar
	 * later hides it; older versions just clear the flags.
	 */
	public void showNavigationBar() {
		LogUtility.log("Activity", "showNavigationBar");
	
		//显示导航栏
		mView.setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	/**
	 * This uses the same layout flags as showNavigationBar plus HIDE_NAVIGATION, so the two calls
	 * toggle only the bar.
	 */
	public void hideNavigationBar() {
		LogUtility.log("Activity", "hideNavigationBar");
	
		//隐藏导航栏
		mView.setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}






	/**
	 * Both settings methods open the same SettingDialog, with a listener whose onSettingChanged always
	 * returns false.
	 */
	public void showSettingsDialog() {

		// Each call makes a new dialog, which showFragment adds through this Activity's support
		// FragmentManager before the listener is attached.
		SettingDialog dialog = new SettingDialog();
		dialog.showFragment(Activity.this);
		dialog.setListener(new SettingDialog.BtnClickListener() {
			
			@Override
			public boolean onSettingChanged() {
				return false;
			}
		});
	}

	public void showVodSettingsDialog() {

		SettingDialog dialog = new SettingDialog();
		dialog.showFragment(Activity.this);
		dialog.setListener(new SettingDialog.BtnClickListener() {

			@Override
			public boolean onSettingChanged() {
				return false;
			}
		});
	}


}
