/*
 * Drives the on-screen control panel of the on-demand player: it binds the panel's views, shows
 * and hides it with a fade-and-slide animation, and keeps a seek bar and a stats line refreshed
 * through two self-reposting runnables on the shared app handler. Clip changes clear the duration
 * and seek bar, player events toggle the loading bar, and onPrepared reads the duration that all
 * seek math depends on. showControls starts both refresh chains and schedules the auto-hide;
 * hideControls removes all three handler callbacks. Touch devices get a pause button; on others
 * the pause view is removed and tvPause becomes null, so later uses outside the touch branch check
 * for null.
 */
package com.brivetor.player.vod;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.FrameLayout;
import com.brivetor.core.DataEntity;
import com.brivetor.core.P2pServer;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.player.LoadingBarView;
import com.brivetor.player.TimeSeekBarView;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.Utility;

import java.util.ArrayList;

public class VodControlPanelView {
    public VodContext vodContext;

    private ViewAnimator animator;
    public FrameLayout layoutCPanel;
    private TextView tvName, tvEnName;
    private View btnSettings;
    public TextView tvP2PStats;


    public LoadingBarView loadingBarView;
    public TimeSeekBarView timeSeekBarView;
    /**
     * Gates both refresh chains and late stats results; it changes before the animation starts, so
     * a show or hide issued mid-animation sees the new state at once.
     */
    public boolean controlsShown = false;
    /**
     * Layout height read once at construction; hiding slides the panel down by a third of it.
     */
    private int paramHeight;

    public TextView tvPause;

    /**
     * Empty default so subclasses override only what they need; it is called after every real show
     * and hide with the new state.
     */
    public abstract static class ControlsVisibilityListener {
        public void onVisibilityChanged(boolean show) {
        }
    }

    /**
     * Notified in the order added; nothing here removes a listener, and one added twice is called
     * twice.
     */
    private ArrayList<ControlsVisibilityListener> visibilityListeners = new ArrayList<>();

    public void addVisibilityListener(ControlsVisibilityListener listener) {
        this.visibilityListeners.add(listener);
    }

    public boolean isControlShown() {
        return controlsShown;
    }

    public VodControlPanelView(VodContext vodContext, View parentView) {
        this.vodContext = vodContext;
        // Looked up in the parent rather than the panel, so it sits outside layoutCPanel and gets
        // its own fade in show and hide.
        tvPause = parentView.findViewById(R.id.btn_pause);

        layoutCPanel = parentView.findViewById(R.id.controlpanel);
        paramHeight = layoutCPanel.getLayoutParams().height;

        loadingBarView = new LoadingBarView(vodContext.appContext, layoutCPanel.findViewById(R.id.loading));
        timeSeekBarView = new TimeSeekBarView(vodContext.appContext, layoutCPanel.findViewById(R.id.seekbar));

        tvName = layoutCPanel.findViewById(R.id.name);
        tvEnName = layoutCPanel.findViewById(R.id.enname);
        btnSettings = layoutCPanel.findViewById(R.id.setting);
        tvP2PStats = layoutCPanel.findViewById(R.id.p2pstat2);

        timeSeekBarView.setSeekbarChangeListener(new TimeSeekBarView.SeekbarListener() {
            @Override
            public void onChange(float progressFraction) {
                // The bar's fraction becomes a position in ms, e.g. duration 600000 at 0.25 seeks
                // to 150000; the button is then shown in its playing state.
                int position = (int) (mPlayerDuration * progressFraction);
                vodContext.exoPlayerView.seekTo(position);
                if (tvPause != null) {
                    tvPause.setActivated(false);
                    tvPause.setText(R.string.icon_pause);
                }
            }

            @Override
            public long getCurrentTime() {
                // Reports 0 while the activity is paused or the panel is hidden, as the progress
                // updater also stops then.
                if (vodContext.vodPlayerActivity.isActivityPaused() || !isControlShown()) {
                    return 0;
                }

                if (mPlayerDuration == 0) return 0;

                // The bar's fraction of the duration in ms, given in seconds for the label, e.g.
                // duration 600000 with progress 0.5 gives 300.
                return (long) (mPlayerDuration * timeSeekBarView.getProgress() / 1000.0f);
            }
        });
        vodContext.addListener(new VodContext.VodContextListener() {
            @Override
            public void onClipChanged() {
                // Stopping the updater and zeroing the duration keeps anything from computing
                // against the old clip's length until onPrepared supplies the new one; the seek
                // bar stays hidden until then.
                vodContext.appContext.mHandler.removeCallbacks(progressUpdater);
                mPlayerDuration = 0;
                timeSeekBarView.setDirection(TimeSeekBarView.EnumDirection.Left);
                timeSeekBarView.setVisibility(false);
                timeSeekBarView.reset();
                if (tvPause != null) {
                    tvPause.setActivated(false);
                    tvPause.setText(R.string.icon_pause);
                }
                updateTitle();
            }
        });
        vodContext.exoPlayerView.addEventListener(new ExoPlayerView.EventListener() {
            @Override
            public void onSeeking(int newPosition) {
                loadingBarView.show();
            }

            @Override
            public void onSeekComplete() {
                loadingBarView.hide();
            }

            @Override
            public void onBufferingStart() {
                loadingBarView.show();
            }

            @Override
            public void onBufferingEnd() {
                loadingBarView.hide();
            }

            @Override
            public void onStartPlay() {
                loadingBarView.show();
            }

            @Override
            public void onStopPlay() {
                loadingBarView.hide();
            }

            @Override
            public void onPrepared() {
                loadingBarView.hide();
                // The duration is taken only here; a non-positive value leaves the bar hidden. The
                // updater starts only if the panel is already up, since otherwise showControls
                // starts it.
                mPlayerDuration = vodContext.exoPlayerView.getDuration();
                if (mPlayerDuration > 0) {
                    timeSeekBarView.setVisibility(true);
                    timeSeekBarView.setDuration(mPlayerDuration);
                    if (controlsShown)
                        progressUpdater.run();
                }
            }

        });

        if (vodContext.appContext.mDataCenter.isSupportTouch()) {
            tvPause.setVisibility(View.VISIBLE);
            // Returning false lets the click still go through; each touch on the button re-arms
            // the five-second hide.
            tvPause.setOnTouchListener((View v, MotionEvent event) -> {
                showControls(true);
                return false;
            });

            tvPause.setOnClickListener(view -> {
                // Taps are ignored while the bar is in seek mode or being dragged, while the panel
                // is hidden and while nothing is playing.
                if (timeSeekBarView.isTimeSeekBarEnabled() || timeSeekBarView.isSeeking())
                    return;

                if (!controlsShown || !vodContext.isPlaying)
                    return;

                if (vodContext.exoPlayerView.isPaused()) {
                    vodContext.exoPlayerView.resumePlay();
                    tvPause.setActivated(false);
                    tvPause.setText(R.string.icon_pause);
                } else {
                    vodContext.exoPlayerView.pausePlay();
                    tvPause.setActivated(true);
                    tvPause.setText(R.string.icon_play);
                }
            });
            // Any touch inside the panel re-arms the auto-hide; false keeps the event going to the
            // children.
            layoutCPanel.setOnDispatchTouchEventListener(event -> {
                showControls(true);
                return false;
            });
        } else {
            btnSettings.setVisibility(View.VISIBLE);
            btnSettings.setOnClickListener(view -> VodControlPanelView.this.vodContext.vodPlayerActivity.showVodSettingsDialog());
            ((ViewGroup) tvPause.getParent()).removeView(tvPause);
            // Null now marks that the device has no pause button.
            tvPause = null;
        }
    }

    public void updateTitle() {
        DataEntity.VodInfoCls infoCls = vodContext.infoCls;
        DataEntity.GetClipIdInfoCls clipIdInfoCls = vodContext.clipIdInfoCls;
        // With several clips the title gets a 1-based clip number, e.g. index 0 of 3 clips shows
        // the name followed by 1.
        if (infoCls.mClipList.size() > 1) {
            tvName.setText(infoCls.strName + " " + (clipIdInfoCls.nIndex + 1));
        } else {
            tvName.setText(infoCls.strName);
        }

        tvEnName.setText(infoCls.strEnName);
    }

    // Refreshes the seek bar while the controls are shown; faster while the user is seeking.
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending post first means a direct call never leaves two chains running.
            vodContext.appContext.mHandler.removeCallbacks(progressUpdater);

            // The chain ends here. showControls(true) and onPrepared start it again.
            if (vodContext.vodPlayerActivity.isActivityPaused() || !isControlShown())
                return;

            if (mPlayerDuration == 0) return;

            float progress;

            // Idle, the bar follows the player's position; in seek mode it keeps its own value,
            // and showControls(true) only renews the auto-hide since the panel is already shown.
            if (!timeSeekBarView.isTimeSeekBarEnabled() && !timeSeekBarView.isSeeking()) {
                progress = (float) vodContext.exoPlayerView.getCurrentPosition() / mPlayerDuration;
            } else {
                showControls(true);
                progress = timeSeekBarView.getProgress();
            }

            // Seconds for the label, e.g. duration 600000 at progress 0.5 gives 300.
            long currentTime = (long) (mPlayerDuration * progress / 1000.0f);

            timeSeekBarView.seekTo(progress);
            timeSeekBarView.updateTime(currentTime);

            // Polls every 100 ms while seeking so the label keeps up, otherwise every 900 ms.
            vodContext.appContext.mHandler.postDelayed(progressUpdater, timeSeekBarView.isTimeSeekBarEnabled() || timeSeekBarView.isSeeking() ? 100 : 900);
        }


    };

    public long mPlayerDuration;

    /**
     * Posted by showControls(true) and removed by every show and every hide.
     */
    private Runnable runnableHideControls = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    public Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            // The query is asynchronous; the next run is posted only from the callback, so the
            // chain continues only while results arrive and the panel is shown.
            vodContext.appContext.mP2pServer.getStat(new P2pServer.StatListener() {
                @Override
                public void onStatResult(boolean isOK, P2pServer.stGetStreamInfo info) {
                    // A result arriving after a hide ends the chain here.
                    if (!controlsShown) return;
                    if (isOK) {
                        tvP2PStats.setText(String.format(Utility.mLocale, "T:%d S:%d R:%d", info.nT, info.nS, info.nR));
                    } else {
                        tvP2PStats.setText("");
                    }

                    // A result asked for before a hide can arrive after the next show has
                    // started its own chain: dropping the queued post keeps one chain.
                    vodContext.appContext.mHandler.removeCallbacks(statsUpdater);
                    vodContext.appContext.mHandler.postDelayed(statsUpdater, 800);
                }
            });
        }
    };

    // Shows the control panel; with autoHide it is hidden again after five seconds.
    public void showControls(boolean autoHide) {
        // A focused menu bar means the lock is on, so the panel is not shown at all.
        if (vodContext.menuBarView != null && vodContext.menuBarView.isFocused())
            return;
        LogUtility.log("VodControlPanelView", "show " + autoHide);
        // Even when already shown, each call resets the timer; autoHide false leaves the panel up
        // until something hides it.
        vodContext.appContext.mHandler.removeCallbacks(runnableHideControls);

        if (autoHide) {
            vodContext.appContext.mHandler.postDelayed(runnableHideControls, 5000);
        }

        // Already shown: only the timer changed, and the chains are not restarted.
        if (controlsShown) return;

        controlsShown = true;
        progressUpdater.run();

        // Stale stats and any queued post are cleared before a fresh chain starts.
        vodContext.appContext.mHandler.removeCallbacks(statsUpdater);
        tvP2PStats.setText("");
        statsUpdater.run();
        if (animator != null) {
            animator.cancel();
        }

        layoutCPanel.setVisibility(View.VISIBLE);
        float alpha = layoutCPanel.getAlpha();


        animator = new ViewAnimator();
        // The time scales with the alpha still to gain, e.g. from alpha 0.5 it takes 100 ms, so
        // reversing a half-done hide does not restart a full 200 ms.
        long duration = 200 - (int) (200.0f * alpha);
        animator.addAnimationBuilder(layoutCPanel).interpolator(new LinearInterpolator())
                .custom(new AnimationListener.Update() {
                            @Override
                            public void update(View view, float value) {
                                view.setTranslationY(value);
                                view.requestLayout();
                            }
                        },
                        layoutCPanel.getTranslationY(), 0)
                .alpha(alpha, 1.0f)
                .duration(duration);

        if (tvPause != null) {
            tvPause.setVisibility(View.VISIBLE);
            animator.addAnimationBuilder(tvPause).interpolator(new LinearInterpolator())
                    .alpha(alpha, 1.0f)
                    .duration(duration);
        }
        animator.start();

        for (int i = 0, len = visibilityListeners.size(); i < len; ++i) {
            visibilityListeners.get(i).onVisibilityChanged(controlsShown);
        }
    }

    public void hideControls() {

        // Callbacks are removed before the shown check, so hiding an already hidden panel still
        // stops any pending chain.
        vodContext.appContext.mHandler.removeCallbacks(statsUpdater);
        vodContext.appContext.mHandler.removeCallbacks(progressUpdater);
        vodContext.appContext.mHandler.removeCallbacks(runnableHideControls);
        if (!controlsShown) return;

        LogUtility.log("VodControlPanelView", "hide");

        controlsShown = false;

        if (animator != null) {
            animator.cancel();
        }
        // The panel stays visible during the fade; onStop makes it invisible only if no show
        // happened meanwhile.
        layoutCPanel.setVisibility(View.VISIBLE);

        float alpha = layoutCPanel.getAlpha();
        animator = new ViewAnimator();
        // Mirrors the show timing: from alpha 1 this is 200 ms, from 0.25 it is 50 ms.
        long duration = (int) (200.0f * alpha);
        animator.addAnimationBuilder(layoutCPanel).interpolator(new LinearInterpolator())
                .translationY(layoutCPanel.getTranslationY(), paramHeight / 3)
                .alpha(alpha, 0.0f)
                .duration(duration)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        if (!controlsShown)
                            layoutCPanel.setVisibility(View.INVISIBLE);
                    }
                });
        if (tvPause != null) {
            tvPause.setVisibility(View.VISIBLE);
            animator.addAnimationBuilder(tvPause).interpolator(new LinearInterpolator())
                    .alpha(alpha, 0.0f).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    if (!controlsShown)
                        tvPause.setVisibility(View.GONE);
                }
            }).duration(duration);
        }

        animator.start();

        for (int i = 0, len = visibilityListeners.size(); i < len; ++i) {
            visibilityListeners.get(i).onVisibilityChanged(controlsShown);
        }
    }

    public void onControlsHidden() {
    }

    public boolean handleKeyDown(int keyCode) {
        // Keys go to the seek bar first while it is visible; if it uses one, the panel is shown
        // without auto-hide so it stays up while seeking, and the key-up re-arms the hide.
        if (timeSeekBarView.isVisible() && timeSeekBarView.handleKeyEvent(keyCode)) {
            showControls(false);
            return true;
        }

        switch (keyCode) {
            // Back is consumed even when the panel is already hidden.
            case KeyEvent.KEYCODE_BACK: {
                hideControls();
                return true;
            }
            default:
                break;
        }

        return false;
    }

    public boolean handleKeyUp(int keyCode) {
        // Any key-up while the bar is visible re-arms the five-second hide and is consumed.
        if (!timeSeekBarView.isVisible())
            return false;

        showControls(true);
        return true;
    }
}
