/*
 * Drives the on-screen control panel of the live player by binding its views, sliding and fading
 * it in and out, and hiding it 5 s after a show that asks for auto-hide. While the panel is shown,
 * progressRunnable reposts itself on the app handler and keeps the seek bar, clock and EPG lines
 * current. Channel-change and player callbacks reset state per play type. For Live and TimeShift,
 * a prepared stream triggers a P2P pts request, and its result (ptsInfo, ptsBaseTime) later turns
 * seek-bar drags into time-shift positions. Touch devices get a pause button for recordings, while
 * other devices lose it and tvPause stays null.
 */
package com.brivetor.player.live;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.FrameLayout;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.core.P2pServer;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.player.LoadingBarView;
import com.brivetor.player.TimeSeekBarView;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 直播控制面板视图
 */
public class LiveControlPanelView {
    public LiveContext mLiveContext;
    public TimeSeekBarView timeSeekBarView;
    /**
     * Layout height of the panel, read once in the constructor; the hide animation slides the
     * panel down by a third of it.
     */
    private int cpanelHieght;
    public View layoutEpgContainer;
    public TextView tvPause;
    private View btnSettings;
    public TextView tvP2PStats;
    private TextView tvMediaType;
    private ImageView ivLogo;
    private TextView tvKeyCode;
    private TextView tvName;
    private TextView tvEpgTime1;
    private TextView tvEpgTime2;
    private TextView tvEpgText1;
    private TextView tvEpgText2;
    private TextView tvEpgTextProgress;
    /**
     * Set by the runnable handed to Utility.runRunable in the constructor; updateEpg caps the
     * progress text at this width, so while it is still 0 the progress bar gets zero width.
     */
    public int epgContainerWidth;
    /**
     * The one running show or hide animation; each new show or hide cancels it before building its
     * own, so two animations never compete over alpha and translation.
     */
    private ViewAnimator panelAnimator;
    public FrameLayout layoutControlPanel;
    public LoadingBarView loadingBarView;
    /**
     * 播放时长
     */
    public long duration;
    /**
     * 回看pts
     */
    public P2pServer.strunct_GetPtsInfo ptsInfo;
    /**
     * 获取pts时的当天秒数
     */
    public long ptsBaseTime;

    /**
     * Posted by showLiveControlPanelView with a 5 s delay and cancelled on every show or hide.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideLiveControlPanelView();
        }
    };

    public Runnable mliveRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Notified in registration order on each shown/hidden transition.
     */
    private ArrayList<ControlsListener> listeners = new ArrayList<>();

    /**
     * 更新进度条
     */
    public Runnable progressRunnable = new Runnable() {
        // Reposts itself every 100 ms while the seek bar is enabled or being dragged so the shown
        // time tracks the drag, else every 900 ms. Record plays mirror the player position, Live
        // and TimeShift plays with pts data move the clock and EPG to the time the bar points at,
        // and otherwise the EPG follows the wall clock.
        @Override
        public void run() {
            // The loop stops rescheduling itself while the activity is paused or the panel is
            // hidden. showLiveControlPanelView restarts it.
            if (mLiveContext.mLiveActivity.isActivityPaused() || !isControlsShown()) {
                return;
            }

            // A recording with duration 0 or less falls through to the plain 900 ms repost at the
            // end.
            if (mLiveContext.liveType == LiveContext.eLiveType.Record) {
                if (duration > 0) {
                    // While the user owns the bar its own progress is kept, so the player position
                    // does not overwrite it.
                    if (!timeSeekBarView.isTimeSeekBarEnabled() && !timeSeekBarView.isSeeking()) {
                        // 使用播放器的进度计算时间
                        float progress = (float) mLiveContext.mPlayerView.getCurrentPosition() / duration;
                        // Example: duration 600000 and position 150000 give progress 0.25 and pos
                        // 150, the value scaled down by 1000 that updateTime shows.
                        long pos = (long) (duration * progress / 1000f);
                        timeSeekBarView.seekTo(progress);
                        timeSeekBarView.updateTime(pos);
                    }

                    mLiveContext.mAppCtx.mHandler.postDelayed(progressRunnable,
                            timeSeekBarView.isTimeSeekBarEnabled() || timeSeekBarView.isSeeking() ? 100 : 900);
                    return;
                }

            } else {
                if (ptsInfo != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(AppContext.getDate());
                    // 当前时间
                    long now = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);

                    // Seconds covered by the pts window; the steps below reduce to now - span *
                    // progress, so progress 0 is the live edge and 1 is the window start.
                    long newBaseTime = (ptsInfo.lEndpts - ptsInfo.lStartpts);
                    newBaseTime = now - newBaseTime;

                    float progress = timeSeekBarView.getProgress();
                    // Example: now 36000 (10:00:00), span 3600, progress 0.25 gives newBaseTime
                    // 32400 and newTime 3600 * 0.75 = 2700, so the result is 35100, i.e. 09:45:00.
                    long newTime = now - newBaseTime;
                    newTime = (long) (newTime * (1 - progress));
                    newTime = newBaseTime + newTime;

                    // Going back past midnight wraps into the previous day: now 600, span 3600,
                    // progress 0.5 gives -1200, shown as 85200 (23:40:00).
                    if (newTime < 0) {
                        newTime += 86400;
                    }

                    timeSeekBarView.updateTime(newTime);

                    // 自动更新EPG
                    // A time wrapped into the previous day moves the calendar back, not forward.
                    newTime = newTime - now - (newTime > now ? 86400 : 0);
                    // The offset in seconds: 35100 - 36000 = -900 moves the calendar back 15 min,
                    // and the wrapped 85200 gives 85200 - 600 - 86400 = -1800, back 30 min across
                    // midnight, so the EPG lookup gets the right date.
                    cal.add(Calendar.SECOND, (int) newTime);
                    updateEpg(cal.getTime());

                    mLiveContext.mAppCtx.mHandler.postDelayed(progressRunnable,
                            timeSeekBarView.isTimeSeekBarEnabled() || timeSeekBarView.isSeeking() ? 100 : 900);
                    return;
                }
                // Without pts data the EPG simply follows the current time.
                updateEpg(AppContext.getDate());
            }

            mLiveContext.mAppCtx.mHandler.postDelayed(progressRunnable, 900);
        }
    };

    /**
     * True from the start of a show until the start of a hide, not when the animation ends; the
     * animation stop callbacks check it so a show that interrupts a hide is not undone.
     */
    public boolean controlsShown = false;

    /**
     * 初始化
     */
    public LiveControlPanelView(LiveContext liveContext, View activityView) {
        // Needs mLiveContext.mPlayerView to exist, since a player event listener is added to it
        // below.
        mLiveContext = liveContext;

        tvPause = activityView.findViewById(R.id.btn_pause);
        layoutControlPanel = activityView.findViewById(R.id.controlpanel);
        cpanelHieght = layoutControlPanel.getLayoutParams().height;

        layoutEpgContainer = layoutControlPanel.findViewById(R.id.epg_container);
        loadingBarView = new LoadingBarView(mLiveContext.mAppCtx, layoutControlPanel.findViewById(R.id.loading));
        timeSeekBarView = new TimeSeekBarView(mLiveContext.mAppCtx, layoutControlPanel.findViewById(R.id.seekbar));

        tvMediaType = layoutControlPanel.findViewById(R.id.mediatype);
        tvP2PStats = layoutControlPanel.findViewById(R.id.p2pstat2);
        btnSettings = layoutControlPanel.findViewById(R.id.setting);

        ivLogo = layoutControlPanel.findViewById(R.id.logo);
        tvKeyCode = layoutControlPanel.findViewById(R.id.keycode);
        tvName = layoutControlPanel.findViewById(R.id.name);
        tvEpgTime1 = layoutControlPanel.findViewById(R.id.epgtime1);
        tvEpgTime2 = layoutControlPanel.findViewById(R.id.epgtime2);
        tvEpgText1 = layoutControlPanel.findViewById(R.id.epgtext1);
        tvEpgText2 = layoutControlPanel.findViewById(R.id.epgtext2);
        tvEpgTextProgress = layoutControlPanel.findViewById(R.id.epgtext1_progress);

        // The width is taken inside a runnable given to Utility.runRunable with the container
        // rather than read here, and epgContainerWidth stays 0 until that runnable runs.
        Utility.runRunable(layoutEpgContainer, new Runnable() {
            @Override
            public void run() {
                epgContainerWidth = layoutEpgContainer.getWidth();
            }
        });

        // onChange turns a chosen progress into playback; getCurrentTime gives the time the bar
        // shows for its progress.
        timeSeekBarView.setSeekbarChangeListener(new TimeSeekBarView.SeekbarListener() {
            @Override
            public void onChange(float progress) {
                // The loading bar stays until the player reports prepared, buffering end, seek
                // complete or stop.
                loadingBarView.show();
                LiveContext.eLiveType liveType = mLiveContext.liveType;
                DataEntity.ChannelIdInfoCls channelInfo = mLiveContext.mChannelIdInfoCls;
                if (liveType == LiveContext.eLiveType.Live || liveType == LiveContext.eLiveType.TimeShift) {
                    // Same as progress > 0: any step back from the live edge (progress 0) starts
                    // time-shift, and progress exactly 0 returns to live.
                    if (1f - progress < 1f) {
                        // 回看
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(AppContext.getDate());

                        long secondTime = cal.get(Calendar.HOUR_OF_DAY) * 3600
                                + cal.get(Calendar.MINUTE) * 60
                                + cal.get(Calendar.SECOND);

                        // Uses ptsInfo and ptsBaseTime stored by the getPts callback in
                        // onPrepared. Example: start 1000, end 4600, progress 0.25 gives 3600 *
                        // 0.75 + 1000 = 3700, and 60 s elapsed since ptsBaseTime makes it 3760.
                        long newTime = ptsInfo.lEndpts - ptsInfo.lStartpts;
                        newTime = (long) (newTime * (1d - progress) + ptsInfo.lStartpts);
                        newTime = (secondTime + newTime) - ptsBaseTime;
                        mLiveContext.playTimeShift(channelInfo, newTime);
                    } else {
                        // 直播
                        mLiveContext.playLive(channelInfo, false);
                    }
                } else {
                    // Record: the progress scales the player duration straight to a seek position,
                    // and the button is reset to the pause icon.
                    mLiveContext.mPlayerView.seekTo((int) (duration * progress));
                    if (tvPause != null) {
                        tvPause.setActivated(false);
                        tvPause.setText(R.string.icon_pause);
                    }
                }

            }

            @Override
            public long getCurrentTime() {
                // Returns 0 while the activity is paused or the panel hidden, and for a recording
                // whose duration is not known yet.
                if (mLiveContext.mLiveActivity.isActivityPaused() || !isControlsShown()) {
                    return 0;
                }

                if (mLiveContext.liveType == LiveContext.eLiveType.Record) {
                    if (duration <= 0) {
                        return 0;
                    }

                    float progress;
                    // During a drag the bar's own progress is used so the label follows the drag;
                    // otherwise the player's position is used.
                    if (timeSeekBarView.isTimeSeekBarEnabled() || timeSeekBarView.isSeeking()) {
                        // 使用Seekbar的进度计算时间
                        progress = timeSeekBarView.getProgress();
                    } else {
                        // 使用播放器的进度计算时间
                        progress = (float) mLiveContext.mPlayerView.getCurrentPosition() / duration;
                    }
                    return (long) (duration * progress / 1000f);
                } else {
                    // Live and TimeShift: now - span * progress, the same arithmetic as in
                    // progressRunnable, reading the ptsInfo fields.
                    Calendar cal = Calendar.getInstance();

                    // 当前时间
                    long now = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);

                    long newBaseTime = (ptsInfo.lEndpts - ptsInfo.lStartpts);
                    newBaseTime = now - newBaseTime;

                    float progress = timeSeekBarView.getProgress();
                    long newTime = now - newBaseTime;
                    newTime = (long) (newTime * (1 - progress));
                    newTime = newBaseTime + newTime;
                    return newTime;
                }
            }
        });

        // 频道切换
        mLiveContext.setChInfoChangeListener(new LiveContext.ChInfoCallBack() {
            @Override
            public void onChange(LiveContext.ChInfo chinfo) {
                // Opens the panel without auto-hide unless the overlay view is up, and restarts
                // the progress loop 800 ms later.
                if (!mLiveContext.mLiveOverLayView.isVisible()) {
                    showLiveControlPanelView(false);
                }

                mLiveContext.mAppCtx.mHandler.removeCallbacks(progressRunnable);
                mLiveContext.mAppCtx.mHandler.postDelayed(progressRunnable, 800);

                // Only Live and Record reset state here; TimeShift keeps ptsInfo and duration, so
                // the window from the last pts request stays in use.
                LiveContext.eLiveType liveType = mLiveContext.liveType;

                if (liveType == LiveContext.eLiveType.Live) {
                    // Live drops old pts data and hides the bar until the pts request in
                    // onPrepared succeeds and shows it again; the direction is Right, against Left
                    // for recordings.
                    ptsInfo = null;
                    duration = 0;
                    timeSeekBarView.setDirection(TimeSeekBarView.EnumDirection.Right);
                    timeSeekBarView.setVisibility(false);
                    timeSeekBarView.reset();
                    updateChannelInfo();

                } else if (liveType == LiveContext.eLiveType.Record) {
                    // Record shows the bar at once; its length is set once onPrepared has a
                    // positive duration.
                    ptsInfo = null;
                    duration = 0;
                    timeSeekBarView.setDirection(TimeSeekBarView.EnumDirection.Left);
                    timeSeekBarView.setVisibility(true);
                    timeSeekBarView.reset();
                    if (tvPause != null) {
                        tvPause.setActivated(false);
                        tvPause.setText(R.string.icon_pause);
                    }
                    updateChannelInfo();
                }
            }
        });

        // 播放器事件监听
        mLiveContext.mPlayerView.addEventListener(new ExoPlayerView.EventListener() {
            @Override
            public void onPrepared() {
                loadingBarView.hide();

                // Duration is read again here and on buffering end and seek complete;
                // progressRunnable and the seek bar use it for recordings.
                duration = mLiveContext.mPlayerView.getDuration();

                // With the panel already shown, calling show again only re-arms the 5 s auto-hide,
                // since its transition work runs only while controlsShown is false.
                if (!mLiveContext.mLiveOverLayView.isVisible() && controlsShown) {
                    showLiveControlPanelView(true);
                }

                final DataEntity.ChannelIdInfoCls channelInfo = mLiveContext.mChannelIdInfoCls;

                LiveContext.eLiveType liveType = mLiveContext.liveType;
                if (liveType == LiveContext.eLiveType.Live || liveType == LiveContext.eLiveType.TimeShift) {
                    // The channel captured above lets the callback detect a channel switch made
                    // while the request was pending.
                    mLiveContext.mAppCtx.mP2pServer.getPts(new P2pServer.PtsCallback() {
                        @Override
                        public void onPtsResult(boolean success, P2pServer.strunct_GetPtsInfo pts) {
                            // The result is dropped, and the bar reset and hidden, when the
                            // request failed, the activity is paused, or another channel is now
                            // current (compared by reference).
                            if (!success || mLiveContext.mLiveActivity.isActivityPaused() || mLiveContext.mChannelIdInfoCls != channelInfo) {
                                if (timeSeekBarView.isVisible()) {
                                    timeSeekBarView.reset();
                                    timeSeekBarView.setVisibility(false);
                                }
                                return;
                            }
                            // A drag in progress wins: the new pts is not stored, so ptsInfo keeps
                            // whatever it held before.
                            if (timeSeekBarView.isTimeSeekBarEnabled()) {
                                // 拖动条启用了
                                return;
                            }
                            ptsInfo = pts;
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(AppContext.getDate());
                            // Seconds of the day when the pts arrived; onChange adds the seconds
                            // elapsed since then to a chosen pts.
                            ptsBaseTime = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
                            // Progress counts back from the end: start 1000, end 4600, current
                            // 4600 gives 0 (live edge), current 2800 gives 0.5.
                            timeSeekBarView.seekTo((float) (ptsInfo.lEndpts - ptsInfo.lCurrentpts) / (ptsInfo.lEndpts - ptsInfo.lStartpts));
                            timeSeekBarView.setVisibility(true);
                            timeSeekBarView.setDuration((pts.lEndpts - pts.lStartpts) * 1000);
                            // Removing the pending post first keeps a single loop; running it
                            // directly would otherwise start a second repost chain beside it.
                            mLiveContext.mAppCtx.mHandler.removeCallbacks(progressRunnable);
                            progressRunnable.run();
                        }
                    });
                } else {
                    // Record: the bar length is only set once a positive duration is known.
                    if (duration > 0) {
                        // 回放
                        timeSeekBarView.setDuration(duration);
                        timeSeekBarView.setVisibility(true);
                    }
                }
            }

            @Override
            public void onBufferingStart() {
                loadingBarView.show();
            }

            @Override
            public void onBufferingEnd() {
                loadingBarView.hide();

                duration = mLiveContext.mPlayerView.getDuration();

                if (!mLiveContext.mLiveOverLayView.isVisible() && controlsShown) {
                    showLiveControlPanelView(true);
                }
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
            public void onSeekComplete() {
                loadingBarView.hide();
                duration = mLiveContext.mPlayerView.getDuration();
            }
        });

        // 设置播放/暂停事件
        if (mLiveContext.mAppCtx.mDataCenter.isSupportTouch()) {
            // Touch devices hide the key code, show a tappable pause button, and keep the panel
            // open on any touch inside it.
            tvKeyCode.setVisibility(View.GONE);
            // 设置暂停事件
            tvPause.setVisibility(View.VISIBLE);
            // Returns false so the touch still reaches the click listener below, while the panel
            // gets another 5 s.
            tvPause.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showLiveControlPanelView(true);
                    return false;
                }
            });
            tvPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pause toggling only applies to recordings and is ignored while the bar is
                    // dragged, while the panel is hidden, or before the stream is prepared.
                    if (mLiveContext.liveType == LiveContext.eLiveType.Record) {

                        if (timeSeekBarView.isTimeSeekBarEnabled()
                                || timeSeekBarView.isSeeking()) {
                            return;
                        }

                        if (!controlsShown) {
                            return;
                        }

                        if (!mLiveContext.bPrepared) {
                            return;
                        }

                        // The icon shows the action a tap will take: play while paused, pause
                        // while playing.
                        if (mLiveContext.mPlayerView.isPaused()) {
                            mLiveContext.mPlayerView.resumePlay();
                            tvPause.setActivated(false);
                            tvPause.setText(R.string.icon_pause);
                        } else {
                            mLiveContext.mPlayerView.pausePlay();
                            tvPause.setActivated(true);
                            tvPause.setText(R.string.icon_play);
                        }
                    }
                }
            });

            // Any touch inside the panel re-arms the 5 s auto-hide.
            layoutControlPanel.setOnDispatchTouchEventListener(new FrameLayout.DispatchTouchListener() {
                @Override
                public boolean dispatchTouch(MotionEvent ev) {
                    showLiveControlPanelView(true);
                    return false;
                }
            });

        } else {
            // Without touch the settings button shows instead and the pause button is removed from
            // the layout; tvPause stays null, which each later use checks.
            btnSettings.setVisibility(View.VISIBLE);
            ((ViewGroup) tvPause.getParent()).removeView(tvPause);
            tvPause = null;
        }
    }

    /**
     * The same listener may be added more than once and is then notified once per entry.
     */
    public void addControlsListener(ControlsListener listener) {
        listeners.add(listener);
    }

    /**
     * 更新频道信息
     */
    public void updateChannelInfo() {
        // Fills the header from the current channel; each play type then fills the EPG lines its
        // own way, and TimeShift gets only the header.
        DataEntity.ChannelIdInfoCls channelInfo = mLiveContext.mChannelIdInfoCls;

        // Key code padded to three digits, e.g. 7 becomes "007".
        String strKeyCode = String.format("%03d", channelInfo.nKeyCode);
        tvKeyCode.setText(strKeyCode);
        tvName.setText(channelInfo.strName);

        // 台标不为空，则加载台标
        if (!mLiveContext.mAppCtx.mDataCenter.mUserAppInfoCls.strLogoServer.isEmpty() && !channelInfo.strLogoPath.isEmpty()) {
            // The URL is the logo server string with the channel's logo path appended directly.
            String picAddr = mLiveContext.mAppCtx.mDataCenter.mUserAppInfoCls.strLogoServer + channelInfo.strLogoPath;
            mLiveContext.mAppCtx.mImageLoader.displayImage(picAddr, ivLogo,
                    mLiveContext.mAppCtx.mDispImageOptions);
        } else {
            // Placeholder when the logo server or the channel's logo path is empty.
            ivLogo.setImageResource(R.drawable.icon_live_channel_logo_empty);
        }

        // Hidden for each type here and shown again only for a recording while the panel is up.
        if (tvPause != null) {
            tvPause.setVisibility(View.GONE);
        }

        // 直播
        if (mLiveContext.liveType == LiveContext.eLiveType.Live) {
            tvMediaType.setText("LIVE");

            // Live EPG is looked up for the current time; progressRunnable later moves it to the
            // time the seek bar points at.
            updateEpg(AppContext.getDate());

        } else if (mLiveContext.liveType == LiveContext.eLiveType.Record) {
            tvMediaType.setText("RECORD");

            DataEntity.StreamInfoArrayCls streamInfo = mLiveContext.mStreamInfoArrayCls;
            // Recordings have no progress highlight, so its text and width are cleared.
            tvEpgTextProgress.setText("");
            tvEpgTextProgress.setWidth(0);
            tvEpgTime1.setText(streamInfo.timeText);
            tvEpgText1.setText(streamInfo.strName);

            // The second line shows the following recording when there is one; otherwise both of
            // its views are set to GONE.
            if (streamInfo.mNextRecord != null) {
                tvEpgTime2.setText(streamInfo.mNextRecord.timeText);
                tvEpgTime2.setVisibility(View.VISIBLE);
                tvEpgText2.setText(streamInfo.mNextRecord.strName);
                tvEpgText2.setVisibility(View.VISIBLE);
            } else {
                tvEpgTime2.setText("");
                tvEpgTime2.setVisibility(View.GONE);
                tvEpgText2.setText("");
                tvEpgText2.setVisibility(View.GONE);
            }

            if (tvPause != null && controlsShown) {
                tvPause.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新EPG
     */
    public void updateEpg(Date time) {
        LogUtility.log("LiveControlPanelView", "updateEpg");
        DataEntity.ChannelIdInfoCls channelInfo = mLiveContext.mChannelIdInfoCls;
        // Looks up the program airing at the given time on the current channel; null shows the
        // localized empty message and clears the other lines.
        DataEntity.EpgProgram serverProgram = mLiveContext.mAppCtx.mDataCenter.getEpgProgram(channelInfo.strChannelId, time);

        if (serverProgram != null) {
            tvEpgTime1.setText(serverProgram.timeText);
            tvEpgText1.setText(serverProgram.strName);
            tvEpgTextProgress.setText(serverProgram.strName);

            // The measured text width is cached on the program object, with 0 meaning not yet
            // measured, so each program is measured once.
            int width = serverProgram.textWidth;
            if (width == 0) {
                width = Utility.getTextWidth(tvEpgTextProgress);
                serverProgram.textWidth = width;
            }

            // Capped at the container width; while epgContainerWidth is still 0 this makes the bar
            // 0 wide.
            if (width > epgContainerWidth) {
                width = epgContainerWidth;
            }

            ViewGroup.LayoutParams lp = tvEpgTextProgress.getLayoutParams();
            // The width scales by the elapsed share of the program: 300 px with 15 of 60 minutes
            // gone gives 75 px of highlighted title.
            float scaleWidth = width * ((float) (time.getTime() - serverProgram.startTime) / (serverProgram.durationMinutes * 60 * 1000));
            lp.width = (int) scaleWidth;
            tvEpgTextProgress.requestLayout();

            if (serverProgram.nextProgram != null) {
                DataEntity.EpgProgram nextProgram = serverProgram.nextProgram;
                tvEpgTime2.setText(nextProgram.timeText);
                tvEpgTime2.setVisibility(View.VISIBLE);
                tvEpgText2.setText(nextProgram.strName);
                tvEpgText2.setVisibility(View.VISIBLE);
            } else {
                tvEpgTime2.setText("");
                tvEpgTime2.setVisibility(View.GONE);
                tvEpgText2.setText("");
                tvEpgText2.setVisibility(View.GONE);
            }

        } else {
            tvEpgTime1.setText("");
            tvEpgText1.setText(mLiveContext.mAppCtx.mUiLocal.getMessageLang("epgEmpty"));
            tvEpgTextProgress.setText("");
            tvEpgTextProgress.setWidth(0);
            tvEpgTime2.setText("");
            tvEpgTime2.setVisibility(View.GONE);
            tvEpgText2.setText("");
            tvEpgText2.setVisibility(View.GONE);
        }
    }


    public boolean isControlsShown() {
        return this.controlsShown;
    }

    /** 直播控制面板视图显示
     * @param showAutoHide 是否5秒后自动隐藏
     */
    public void showLiveControlPanelView(boolean showAutoHide) {
        // Nothing happens while the menu bar is shown, not even a timer reset.
        if (mLiveContext.mLiveMenuBarView != null && mLiveContext.mLiveMenuBarView.isShown()) {
            return;
        }

        LogUtility.log("LiveControlPanelView", "show "+showAutoHide);

        // The pending hide is always cancelled, so each call restarts the 5 s timer, and a call
        // with false keeps the panel up until hideLiveControlPanelView runs.
        mLiveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
        if (showAutoHide) {
            mLiveContext.mAppCtx.mHandler.postDelayed(hideRunnable, 5 * 1000);
        }
        // The setup below runs only on the hidden-to-shown transition; controlsShown is set first
        // so the check in progressRunnable lets the loop start.
        if (!controlsShown) {
            controlsShown = true;

            mLiveContext.mAppCtx.mHandler.removeCallbacks(mliveRunnable);
            tvP2PStats.setText("");
            mliveRunnable.run();

            // 进度条更新
            mLiveContext.mAppCtx.mHandler.removeCallbacks(progressRunnable);
            progressRunnable.run();

            if (panelAnimator != null) {
                panelAnimator.cancel();
            }

            layoutControlPanel.setVisibility(View.VISIBLE);
            float alpha = layoutControlPanel.getAlpha();

            panelAnimator = new ViewAnimator();
            int time = 200;
            // The duration covers the rest of a 200 ms fade: alpha 0.4 left by a cut-off hide
            // gives 120 ms, and alpha 1 gives 0.
            time = time - (int) (time * alpha);
            // Translation runs through a custom update that also requests layout, from wherever a
            // hide left it back to 0.
            panelAnimator.addAnimationBuilder(layoutControlPanel).interpolator(new LinearInterpolator())
                    .custom(new AnimationListener.Update() {
                        @Override
                        public void update(View view, float value) {
                            view.setTranslationY(value);
                            view.requestLayout();
                        }
                    }, layoutControlPanel.getTranslationY(), 0).alpha(alpha, 1f)
                    .duration(time);

            // The pause icon is set to match the player state before it fades in with the panel.
            if (tvPause != null && mLiveContext.liveType == LiveContext.eLiveType.Record) {
                if (mLiveContext.mPlayerView.isPaused()) {
                    tvPause.setActivated(true);
                    tvPause.setText(R.string.icon_play);
                } else {
                    tvPause.setActivated(false);
                    tvPause.setText(R.string.icon_pause);
                }

                tvPause.setVisibility(View.VISIBLE);
                panelAnimator.addAnimationBuilder(tvPause).interpolator(new LinearInterpolator()).alpha(alpha, 1).duration(time);
            }

            panelAnimator.start();

            // Listeners are told only on a real transition, with true here.
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onControlsVisibilityChanged(controlsShown);
            }
        }
    }

    /**
     * 隐藏直播控制面板视图
     */
    public void hideLiveControlPanelView() {
        // The loops and the pending hide are stopped even when the panel is already hidden.
        tvP2PStats.setText("");
        mLiveContext.mAppCtx.mHandler.removeCallbacks(mliveRunnable);
        mLiveContext.mAppCtx.mHandler.removeCallbacks(progressRunnable);
        mLiveContext.mAppCtx.mHandler.removeCallbacks(hideRunnable);
        if (controlsShown) {
            LogUtility.log("LiveControlPanelView", "hide");

            // Cleared before animating so the stop callbacks below know whether a later show took
            // over.
            controlsShown = false;

            if (panelAnimator != null) {
                panelAnimator.cancel();
            }

            // Kept visible while the fade runs; it becomes INVISIBLE only in onStop, and only if
            // no show came in meanwhile.
            layoutControlPanel.setVisibility(View.VISIBLE);
            float alpha = layoutControlPanel.getAlpha();

            panelAnimator = new ViewAnimator();
            int time = 200;
            // The fade length is proportional to the alpha left: fully shown gives 200 ms, half
            // shown gives 100 ms.
            time = (int) (time * alpha);
            panelAnimator
                    .addAnimationBuilder(layoutControlPanel)
                    .interpolator(new LinearInterpolator())
                    .translationY(layoutControlPanel.getTranslationY(), cpanelHieght / 3)
                    .alpha(alpha, 0).duration(time).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    if (!controlsShown) {
                        layoutControlPanel.setVisibility(View.INVISIBLE);
                    }
                }
            });

            if (tvPause != null && mLiveContext.liveType == LiveContext.eLiveType.Record) {
                tvPause.setVisibility(View.VISIBLE);
                panelAnimator.addAnimationBuilder(tvPause).interpolator(new LinearInterpolator())
                        .alpha(alpha, 0).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        if (!controlsShown) {
                            tvPause.setVisibility(View.GONE);
                        }
                    }
                }).duration(time);
            }

            panelAnimator.start();

            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onControlsVisibilityChanged(controlsShown);
            }
        }
    }

    /**
     * 处理按键事件
     */
    public boolean handleKeyDown(int keyCode) {
        // A visible seek bar gets the key first; if it consumes the key, the panel is shown
        // without auto-hide so it stays up while the user seeks by keys.
        if (timeSeekBarView.isVisible()) {
            if (timeSeekBarView.handleKeyEvent(keyCode)) {
                showLiveControlPanelView(false);
                return true;
            }
        }

        switch (keyCode) {
            // Back hides the panel and reports the key handled even if the panel was already
            // hidden.
            case KeyEvent.KEYCODE_BACK:
                hideLiveControlPanelView();
                return true;

            default:
                break;
        }


        return false;
    }

    /**
     * Shows the panel with auto-hide and consumes the key only when the seek bar is visible;
     * otherwise the caller handles the key.
     */
    public boolean handleKeyShowControls(int keyCode) {
        if (!timeSeekBarView.isVisible()) {
            return false;
        }
        showLiveControlPanelView(true);
        return true;
    }

    /**
     * The method has an empty default body, so subclasses override only what they need.
     */
    public static abstract class ControlsListener {

        /**
         * 控制面板显示隐藏
         */
        public void onControlsVisibilityChanged(boolean visible) {
        }

    }

}
