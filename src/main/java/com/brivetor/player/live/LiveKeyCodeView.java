/*
 * Collects remote number keys into a channel number of up to three digits and shows it zero-padded
 * in a hint view. Two seconds after the last change it plays the channel mapped to that number in
 * liveContext.channelsByKeyCode, or shows a toast when none is mapped. onDigitKey builds and edits
 * pendingKeyCode and rearms the delayed submitRunnable on the app handler, while submit fires it
 * at once. The same digits also fill a rolling buffer, and six zeros in a row open the settings
 * dialog.
 */
package com.brivetor.player.live;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.core.DataEntity;
import com.brivetor.utility.LogUtility;

public class LiveKeyCodeView {

    public LiveContext liveContext;

    private TextView hintView;

    private String inputBuffer = "";

    /**
     * Number typed so far; 0 means no entry, so the hint is hidden and nothing is scheduled.
     */
    public int pendingKeyCode = 0;

    public LiveKeyCodeView(LiveContext pLiveContext, View pView) {
        this.liveContext = pLiveContext;
        hintView = (TextView) pView;
    }

    public boolean isShowing() {
        return hintView.getVisibility() == View.VISIBLE;
    }

    public void submit() {
        liveContext.mAppCtx.mHandler.removeCallbacks(submitRunnable);
        if (pendingKeyCode > 0) {
            // play channel now
            submitRunnable.run();
        }
    }

    public boolean onDigitKey(int pKeyCode) {
        if (pKeyCode >= KeyEvent.KEYCODE_0 && pKeyCode <= KeyEvent.KEYCODE_9) {
            liveContext.mAppCtx.mHandler.removeCallbacks(submitRunnable);
            int digit = pKeyCode - KeyEvent.KEYCODE_0;
            pendingKeyCode = pendingKeyCode * 10 + digit;
            // Typing a fourth digit starts over with that digit: 123 then 4 gives 1234, which is
            // over 999, so the entry becomes 4. A leading 0 leaves the value at 0 and schedules
            // nothing.
            if (pendingKeyCode > 999) {
                // set first digit
                pendingKeyCode = digit;
            }
            refreshHint();
            if (pendingKeyCode > 0) {
                scheduleSubmit();
            }

            // secret code
            inputBuffer = inputBuffer + digit;
            // Only the last 50 digits are kept, which is enough to match the six-digit pattern.
            if (inputBuffer.length() > 50) {
                inputBuffer = inputBuffer.substring(inputBuffer.length() - 50);
            }
            if (inputBuffer.endsWith("000000")) {
                inputBuffer = "";
                // Cancels the submit scheduled above so the number being typed does not also play
                // a channel.
                liveContext.mAppCtx.mHandler.removeCallbacks(submitRunnable);
                liveContext.mLiveActivity.showSettingsDialog();
            }
            return true;
        } else if (pKeyCode == KeyEvent.KEYCODE_DEL) {
            liveContext.mAppCtx.mHandler.removeCallbacks(submitRunnable);
            if (pendingKeyCode > 0) {
                // Backspace drops the last digit, so 123 becomes 12. Reaching 0 hides the hint,
                // and since the pending submit was already removed, nothing plays. With nothing
                // typed the key is not consumed.
                pendingKeyCode = pendingKeyCode / 10;
                refreshHint();
                if (pendingKeyCode > 0) {
                    scheduleSubmit();
                }
                return true;
            }
        }
        return false;
    }

    private Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            int keyCode = pendingKeyCode;
            // The entry is cleared before the paused check, so input is dropped even when nothing
            // is played.
            pendingKeyCode = 0;
            refreshHint();
            if (liveContext.mLiveActivity.isActivityPaused() ||
                    liveContext.mLiveActivity.isActivityDestroyed()) {
                return;
            }
            if (liveContext.channelsByKeyCode.containsKey(keyCode)) {
                DataEntity.ChannelIdInfoCls ch = liveContext.channelsByKeyCode.get(keyCode);
                liveContext.mLiveOverLayView.hideLiveOverlayView();
                liveContext.mLiveCtrlPanelView.showLiveControlPanelView(false);
                liveContext.playLive(ch, false);
            } else {
                liveContext.mAppCtx.showToast(
                        liveContext.mAppCtx.mUiLocal.getMessageLang("invalidLiveKeyCode"),
                        Toast.LENGTH_SHORT);
            }
        }
    };

    private void scheduleSubmit() {
        LogUtility.log("LiveKeyCodeView", "delaySubmit");
        liveContext.mAppCtx.mHandler.removeCallbacks(submitRunnable);
        liveContext.mAppCtx.mHandler.postDelayed(submitRunnable, 2000);
    }

    public void refreshHint() {
        if (pendingKeyCode > 0) {
            hintView.setText(String.format("%03d", pendingKeyCode));
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setText("");
            hintView.setVisibility(View.GONE);
        }
    }
}
