/*
 * A base DialogFragment whose host must be this package's Activity. In onCreate it copies the
 * host's AppContext, and onCreateDialog then reads that AppContext for window flags.
 * onCreateDialog also sends each key-down event to the overridable onKeyDown and keeps the dialog
 * window's screen on. onPause, onResume and onDestroy keep pause and destroy flags that callers
 * can query.
 */
package com.brivetor.base;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.brivetor.activity.VodDetailActivity;
import com.brivetor.core.AppContext;
import com.brivetor.player.live.LiveContext;
import com.brivetor.utility.LogUtility;

public class Dialog extends DialogFragment
{
    /**
     * This is set in onCreate from getActivity.
     */
    public Activity mActivity;

    public LiveContext mLiveContext;
    public LiveContext.SetChStInfoCls mSetChannelInfo;
    public VodDetailActivity mVDActivity;
    public AppContext mAppCtx;


    protected Window mWnd;
    protected View mViewDecord;


    //状态
    private boolean bIsDestroy = false;
    private boolean bIsPause = false;

    /**
     * 在指定的Activity中显示此Dialog
     * @param activity 宿主Activity
     */
    public void showFragment(Activity activity) {
        // The dialog is added through the host's support FragmentManager.
        show(activity.getSupportFragmentManager(), "");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogUtility.log("Dialog", "onCreate " + getClass().getName());
        super.onCreate(savedInstanceState);

        // The cast throws if the host is not this package's Activity. mAppCtx is copied here
        // because onCreateDialog, which DialogFragment calls after onCreate, reads mDataCenter
        // from it.
        mActivity = (Activity)getActivity();
        mAppCtx = mActivity.mAppCtx;

    }

    @Override
    public void onResume() {

        LogUtility.log("Dialog", "onResume " + getClass().getName());
        super.onResume();

        // The pause flag is cleared only after super.onResume returns.
        bIsPause = false;
    }

    @Override
    public void onPause() {

        LogUtility.log("Dialog", "onPause " + getClass().getName());
        // The pause flag is set before super.onPause runs.
        bIsPause = true;

        super.onPause();
    }

    @Override
    public void onDestroy() {

        LogUtility.log("Dialog", "onDestroy " + getClass().getName());
        bIsDestroy = true;
        super.onDestroy();
    }


    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
    {

        LogUtility.log("Dialog", "onCreateDialog " + getClass().getName());
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);

        //按键按下时交给onKeyDown处理
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Only key-down events reach onKeyDown. Key-up and other actions return false
                // and go to the dialog's default handling.
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                    return onKeyDown(keyCode, event);
                
                return false;
            }
        });

        // The window comes from the dialog, not the host Activity, so the flags below apply only
        // to the dialog's own window.
        mWnd = dialog.getWindow();
        mViewDecord = mWnd.getDecorView();
        mWnd.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //非触屏设备使用半透明导航栏
        if(!mAppCtx.mDataCenter.isSupportTouch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWnd.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        return dialog;
    }








    /**
     * The default returns false, which leaves the key to the dialog's normal handling; a subclass
     * returns true to consume it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	return false;
    }
    
    
	public boolean isDestroy() {
		return bIsDestroy;
	}
	
	public boolean isPause() {
		return bIsPause;
	}
}
