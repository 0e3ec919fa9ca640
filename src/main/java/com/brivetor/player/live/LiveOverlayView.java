/*
 * Controls the live-TV overlay that holds the channel list, the program guide and a clock. It
 * fades the layout in and out, nudges an arrow on each show, plays a one-time expand tip, and
 * routes remote keys to the guide or the channel list. Each show, key press and guide event rearms
 * hideRunnable on the app handler for ten seconds. On devices without touch, that runnable hides
 * the overlay unless the guide is still loading. Registered OverlayListeners hear each change
 * between shown and hidden.
 */
package com.brivetor.player.live;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;


import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.LinearLayout;
import com.brivetor.player.TimeView;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;

import java.util.ArrayList;

public class LiveOverlayView {
    /**
     * Shared by show and hide so that either can cancel the other's running fade.
     */
    private ViewAnimator showAnimator;

    public LiveContext liveContext;

    public LinearLayout layoutOverlay;

    public LiveChannelView liveChannelView;

    public LiveEpgView liveEPGView;

    /**
     * True from the start of a show until the start of a hide. It gates repeated calls, the
     * fade-out's final INVISIBLE step and the BACK key.
     */
    public boolean visible;

    private View arrowView;

    /**
     * Set on the first show so the tip animation runs at most once for this overlay.
     */
    private boolean tipInitialized = false;

    public View arrowTipContainer;

    private TextView arrowTipText;

    private TimeView timeView;

    public ViewAnimator tipAnimator;

    private ArrayList<OverlayListener> overlayListeners = new ArrayList<>();

    public LiveOverlayView(LiveContext pCtx, View pOverlayView) {
        liveContext = pCtx;
        layoutOverlay = (LinearLayout) pOverlayView;
        timeView = new TimeView(pCtx.mAppCtx, layoutOverlay.findViewById(R.id.time));
        liveChannelView = new LiveChannelView(liveContext, layoutOverlay);
        liveEPGView = new LiveEpgView(liveContext, layoutOverlay);

        arrowView = layoutOverlay.findViewById(R.id.arrow);
        arrowTipContainer = layoutOverlay.findViewById(R.id.arrow_tip_container);
        arrowTipText = (TextView) layoutOverlay.findViewById(R.id.arrow_tip_text);
        arrowTipText.setText(liveContext.mAppCtx.mUiLocal.getMessageLang("recordListExpandTip"));

        if (liveContext.mAppCtx.mDataCenter.isSupportTouch()) {
            // clicking the overlay hides it and shows the control panel
            layoutOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLiveOverlayView();
                    liveContext.mLiveCtrlPanelView.showLiveControlPanelView(true);
                }
            });

            layoutOverlay.setOnDispatchTouchEventListener(new LinearLayout.DispatchTouchListener() {
                @Override
                public boolean dispatchTouch(MotionEvent pEvent) {
                    // if touched, reset auto hide counter
                    showLiveOverlayView();
                    return false;
                }
            });
        }

        // The guide reports its loads here: epgBusy holds off the auto-hide while a load runs.
        // Once the guide hides or has new content, the ten-second countdown restarts if the
        // overlay is shown.
        liveEPGView.setListener(new LiveEpgView.EpgListener() {
            @Override
            public void onLoadStart() {
                epgBusy = true;
            }

            @Override
            public void onHidden() {
                epgBusy = false;
                if (visible) {
                    liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
                    liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);
                }
            }

            @Override
            public void onContentChanged(boolean hasPrograms) {
                epgBusy = false;
                if (visible) {
                    liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
                    liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);
                }
            }
        });
    }

    public void addListener(OverlayListener pListener) {
        this.overlayListeners.add(pListener);
    }

    public void refreshChannels() {
        liveChannelView.refresh();
    }

    public boolean isVisible() {
        return visible;
    }

    private void startTipAnimation() {
        if (!tipInitialized) {
            tipInitialized = true;
            // Measures the tip text with free width and the fixed layout height. It stores that
            // width in the text's layout params as the width the container grows to.
            ViewGroup.MarginLayoutParams textParams = (ViewGroup.MarginLayoutParams) arrowTipText.getLayoutParams();
            arrowTipText.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(textParams.height, View.MeasureSpec.EXACTLY));
            textParams.width = arrowTipText.getMeasuredWidth();
            tipAnimator = new ViewAnimator();
            // After a 500 ms delay, the container pops in over 1.5 s and widens from its minimum
            // width to the text width. The text then slides in from a third of that width (100 px
            // for a 300 px text), stays for 4 s and slides back out. The container narrows,
            // shrinks away over 1 s, and onStop detaches it from its parent.
            tipAnimator
                    .addAnimationBuilder(arrowTipContainer).duration(1500).startDelay(500)
                    .scale(0, 1).alpha(0, 1)
                    .thenAnimate(arrowTipContainer).width(
                    arrowTipContainer.getMinimumWidth(), textParams.width).duration(600)
                    .thenAnimate(arrowTipText).translationX(textParams.width / 3, 0).alpha(0, 1)
                    .duration(600)
                    .thenAnimate(arrowTipText).translationX(0, textParams.width / 3).alpha(1, 0)
                    .startDelay(4000).duration(600)
                    .thenAnimate(arrowTipContainer).width(
                    textParams.width, arrowTipContainer.getMinimumWidth()
            ).duration(600)
                    .thenAnimate(arrowTipContainer).scale(1, 0).alpha(1, 0).duration(1000)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tipAnimator = null;
                            ((ViewGroup) arrowTipContainer.getParent()).removeView(arrowTipContainer);
                        }
                    })
                    .start();
        }
    }

    public void showLiveOverlayView() {
        // skip while the menu bar's lock is on
        if (liveContext.mLiveMenuBarView == null ||
                !liveContext.mLiveMenuBarView.isFocused()) {
            // The hide timer restarts even when the overlay is already visible, so repeated calls
            // keep it up.
            liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
            liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);
            if (!visible) {
                timeView.start();

                LogUtility.log("LiveOverlayView", "show");
                visible = true;
                // Cancels a fade-out still running from a hide so the two alpha animations don't
                // overlap.
                if (showAnimator != null) {
                    showAnimator.cancel();
                }

                layoutOverlay.setVisibility(View.VISIBLE);
                layoutOverlay.requestLayout();
                showAnimator = new ViewAnimator();
                showAnimator
                        .addAnimationBuilder(layoutOverlay).alpha(1).duration(300);

                int arrowWidth = arrowView.getLayoutParams().width;

                // nudge the arrow
                arrowView.setTranslationX(0);
                // The arrow swings left first while the guide is showing and right first
                // otherwise. For an arrow 48 px wide, integer division gives offsets 0, -12, 8,
                // -6, then rests at 0.
                if (liveEPGView.isShowing()) {
                    showAnimator.thenAnimate(arrowView).startDelay(400).duration(1300).repeatCount(1)
                            .interpolator(new LinearInterpolator())
                            .translationX(0, -arrowWidth / 4, arrowWidth / 6, -arrowWidth / 8,
                                    0, 0, 0);
                } else {
                    showAnimator.thenAnimate(arrowView).startDelay(400).duration(1300).repeatCount(1)
                            .interpolator(new LinearInterpolator())
                            .translationX(0, arrowWidth / 4, -arrowWidth / 6, arrowWidth / 8,
                                    0, 0, 0);
                }
                showAnimator.start();

                // Only the first show starts the tip; later calls return at once.
                startTipAnimation();

                for (int i = 0, size = overlayListeners.size(); i < size; i++) {
                    overlayListeners.get(i).onVisibilityChanged(visible);
                }
            }
        }
    }

    public void hideLiveOverlayView() {
        liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
        if (visible) {
            LogUtility.log("LiveOverlayView", "hide");
            visible = false;

            timeView.stop();

            if (showAnimator != null) {
                showAnimator.cancel();
            }

            // The layout stays VISIBLE during the 300 ms fade-out, and onStop makes it INVISIBLE
            // only if no show came in meanwhile.
            layoutOverlay.setVisibility(View.VISIBLE);
            layoutOverlay.requestLayout();
            showAnimator = new ViewAnimator();
            showAnimator
                    .addAnimationBuilder(layoutOverlay).alpha(0).duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            if (!visible) {
                                layoutOverlay.setVisibility(View.INVISIBLE);
                            }
                        }
                    })
                    .start();


            // Hiding ends the tip for good: its animation is cancelled and the container detached,
            // and because tipInitialized stays set, it is not played again.
            if (tipAnimator != null) {
                tipAnimator.cancel();
                tipAnimator = null;
            }

            ViewGroup tipParent = (ViewGroup) arrowTipContainer.getParent();
            if (tipParent != null) {
                tipParent.removeView(arrowTipContainer);
            }

            for (int i = 0, size = overlayListeners.size(); i < size; i++) {
                overlayListeners.get(i).onVisibilityChanged(visible);
            }
        }
    }

    /**
     * Each key rearms the hide timer and then goes to the guide if it is showing, otherwise to the
     * channel list. BACK hides a shown overlay, and returning false lets the caller handle the
     * key.
     */
    public boolean onKeyDown(int keyCode) {
        liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
        liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);

        if (liveEPGView.isShowing() &&
                liveEPGView.onKeyDown(keyCode)) {
            return true;
        }

        if (liveChannelView.onKeyDown(keyCode)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && visible) {
            hideLiveOverlayView();
            return true;
        }

        return false;
    }

    public void onEnterKey() {
        liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
        liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);

        // Enter picks the highlighted guide entry when the guide is showing, otherwise the
        // highlighted channel.
        if (liveEPGView.isShowing()) {
            liveEPGView.selectCurrent();
        } else {
            liveChannelView.selectCurrent();
        }
    }

    public boolean onPageKey() {
        liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
        liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);

        // Page keys reach only the channel list; with the guide showing, they are left to the
        // caller.
        if (!liveEPGView.isShowing()) {
            return liveChannelView.onPageKey();
        }
        return false;
    }

    public void onPrevious() {
        // In recording mode, previous and next step through recordings in the guide view rather
        // than through channels.
        if (liveContext.liveType == LiveContext.eLiveType.Record) {
            liveEPGView.playPreviousRecording();
        } else {
            liveChannelView.playPrevious();
        }
    }

    public void onNext() {
        if (liveContext.liveType == LiveContext.eLiveType.Record) {
            liveEPGView.playNextRecording();
        } else {
            liveChannelView.playNext();
        }
    }

    /**
     * Set while the guide is loading; hideRunnable then retries every ten seconds instead of
     * hiding.
     */
    public boolean epgBusy = false;

    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // On touch devices the timer never hides the overlay; there, a tap on it hides it
            // instead.
            if (!liveContext.mAppCtx.mDataCenter.isSupportTouch()) {
                if (epgBusy) {
                    liveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
                    liveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 10000);
                    return;
                }
                hideLiveOverlayView();
            }
        }
    };

    /**
     * Has an empty default body. Subclasses passed to addListener override onVisibilityChanged,
     * which gets true after a show and false after a hide.
     */
    public abstract static  class  OverlayListener {
        public void onVisibilityChanged(boolean pVisible){

        }
    }
}
