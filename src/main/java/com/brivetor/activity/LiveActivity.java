/*
 * Shows live TV: onCreate builds a LiveContext over the layout's root and starts the first channel
 * held in DataCenter, and the player view follows the activity's pause, resume and destroy. Each
 * key press first goes to handleKeyDown, which offers it in a fixed order to the menu bar, the
 * number entry, the overlay, the control panel and finally its own switch of defaults. Only what
 * handleKeyDown returns false for reaches the framework's normal dispatch.
 */
package com.brivetor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.brivetor.dialogs.ExitDialog;
import com.brivetor.player.live.LiveContext;
import com.brivetor.sgxhgs.R;

/**
 * 直播界面
 * Live TV: plays the first channel and hands the keys to the number entry, the overlay (channel
 * list and guide), the control panel and the menu bars; BACK that none of them takes opens the
 * exit dialog.
 */
public class LiveActivity extends com.brivetor.base.Activity {
    /**
     * Holds the player and every live view; it is set in onCreate, and the lifecycle and key
     * methods use it without a null check.
     */
    public LiveContext mLiveContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        mLiveContext = new LiveContext(this, findViewById(R.id.live_root));
        if (mAppCtx.mDataCenter.isSupportTouch()) {
            // On touch devices a tap anywhere on the root opens the control panel and the menu bar
            // together.
            findViewById(R.id.live_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLiveContext.mLiveCtrlPanelView.showLiveControlPanelView(true);
                    mLiveContext.mLiveMenuBarView.showMenu(true);
                }
            });
        }
        // With no channels nothing plays, and get(0) is never reached.
        if (!mAppCtx.mDataCenter.mChannelIdInfoClsArry.isEmpty()) {
            mLiveContext.playLive(mAppCtx.mDataCenter.mChannelIdInfoClsArry.get(0), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mLiveContext.mPlayerView.pausePlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        mLiveContext.mPlayerView.resumePlay();
    }

    @Override
    public void onDestroy() {
        // The player is stopped before the base class's onDestroy runs.
        mLiveContext.mPlayerView.stopPlay();
        super.onDestroy();
    }

    /**
     * Hides the control panel, resets the overlay's channel list, then shows the overlay, so the
     * reset happens before the list is on screen.
     */
    private void showOverlay() {
        mLiveContext.mLiveCtrlPanelView.hideLiveControlPanelView();
        mLiveContext.mLiveOverLayView.liveChannelView.resetChannel();
        mLiveContext.mLiveOverLayView.showLiveOverlayView();
    }

    /** Keys go to the live views before any focused view; what they leave goes on as usual. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is examined; every release, and every press that handleKeyDown returns
        // false for, goes to super.dispatchKeyEvent so focused views still get it.
        return (event.getAction() == KeyEvent.ACTION_DOWN && handleKeyDown(event.getKeyCode())) || super.dispatchKeyEvent(event);
    }

    /**
     * Returns true when the key is consumed; the order of the checks decides the winner, since a
     * key taken by an earlier view never reaches a later one.
     */
    private boolean handleKeyDown(int keyCode) {
        LiveContext ctx = mLiveContext;
        // The menu bars' buttons take focus: arrows and ENTER stay with the framework.
        if (ctx.mLiveMenuBarView.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                ctx.mLiveMenuBarView.hideMenu();
                return true;
            }
            // Any other key keeps the menu shown and is left to the framework's focus handling.
            ctx.mLiveMenuBarView.showMenu(true);
            return false;
        }
        // Digits go to the number entry before anything else, so they never reach the overlay or
        // the panel.
        if (ctx.mLiveKeyCodeView.onDigitKey(keyCode)) {
            return true;
        }
        boolean enter = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        // After pressing 1 then 2, pendingKeyCode is above zero, so ENTER submits that number
        // instead of opening the overlay.
        if (enter && ctx.mLiveKeyCodeView.pendingKeyCode > 0) {
            ctx.mLiveKeyCodeView.submit();
            return true;
        }
        // While the overlay shows, it gets ENTER, then PAGE_DOWN, then its own keys; whatever it
        // refuses falls through to the panel and the switch.
        if (ctx.mLiveOverLayView.isVisible()) {
            if (enter) {
                ctx.mLiveOverLayView.onEnterKey();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN && ctx.mLiveOverLayView.onPageKey()) {
                return true;
            }
            if (ctx.mLiveOverLayView.onKeyDown(keyCode)) {
                return true;
            }
        }
        // The panel takes BACK only while it shows.
        if ((keyCode != KeyEvent.KEYCODE_BACK || ctx.mLiveCtrlPanelView.isControlsShown())
                && ctx.mLiveCtrlPanelView.handleKeyDown(keyCode)) {
            return true;
        }
        // Defaults for keys that no view consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK gets here only when the menu is hidden and the panel either is hidden or
                // declined it.
                new ExitDialog().showFragment(this);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MENU:
                ctx.mLiveCtrlPanelView.hideLiveControlPanelView();
                ctx.mLiveMenuBarView.showMenu(true);
                findViewById(R.id.menu_list).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            // Up and down change channel through the overlay even while the overlay is hidden.
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                ctx.mLiveOverLayView.onPrevious();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                ctx.mLiveOverLayView.onNext();
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ctx.mLiveCtrlPanelView.showLiveControlPanelView(true);
                return true;
            default:
                // Any other key is offered to the panel, which reports whether it took it.
                return ctx.mLiveCtrlPanelView.handleKeyShowControls(keyCode);
        }
    }
}
