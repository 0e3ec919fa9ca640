package com.brivetor.player.live;

import android.view.View;

import com.brivetor.activity.LiveActivity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.dialogs.AdultAuthDialog;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.player.P2pStatView;
import com.brivetor.player.PlayStatObserve2;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.HttpUtility;
import com.brivetor.utility.LogUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 直播上下文
 * The live screen's state (channel, live / time-shift / recording) and the views that show it.
 * Every play goes through here: it tells the ChInfoCallBack listeners, then the player.
 */
public class LiveContext implements PlayStatObserve2.PlayerStateInterface {

    public enum eLiveType {
        Live, TimeShift, Record
    }

    /** What changed: the channel now shown and how it plays. */
    public static class ChInfo {
        public DataEntity.ChannelIdInfoCls mChannelIdInfoCls;
        public eLiveType liveType;
    }

    /** Both callbacks default to no-ops. */
    public static abstract class ChInfoCallBack {
        public void onChange(ChInfo chInfo) {
        }

        public void onFavoriteChanged(DataEntity.ChannelIdInfoCls channelIdInfoCls, boolean favorite) {
        }
    }

    /** The channel an AdultAuthDialog is asked to unlock. */
    public static class SetChStInfoCls {
        public DataEntity.ChannelIdInfoCls mChannelIdInfoCls;
    }

    public AppContext mAppCtx;
    public LiveActivity mLiveActivity;
    public ExoPlayerView mPlayerView;
    public LiveOverlayView mLiveOverLayView;
    public LiveControlPanelView mLiveCtrlPanelView;
    public LiveMenuBarView mLiveMenuBarView;
    public LiveKeyCodeView mLiveKeyCodeView;

    public eLiveType liveType = eLiveType.Live;
    public DataEntity.ChannelIdInfoCls mChannelIdInfoCls;
    public DataEntity.StreamInfoArrayCls mStreamInfoArrayCls;
    /** The current stream reached READY. */
    public boolean bPrepared;
    /** False while an adult channel waits for its code. */
    public boolean bIsplaying;
    /** Channels by their number. */
    public HashMap<Integer, DataEntity.ChannelIdInfoCls> channelsByKeyCode = new HashMap<>();

    private ArrayList<ChInfoCallBack> chInfoCallBacks = new ArrayList<>();

    public LiveContext(LiveActivity activity, View root) {
        mLiveActivity = activity;
        mAppCtx = activity.mAppCtx;
        for (DataEntity.ChannelIdInfoCls ch : mAppCtx.mDataCenter.mChannelIdInfoClsArry) {
            channelsByKeyCode.put(ch.nKeyCode, ch);
        }

        mPlayerView = new ExoPlayerView(activity, mAppCtx, root, this);
        mPlayerView.setP2pStatView(root.findViewById(R.id.p2p_texts));
        mPlayerView.mP2pStatView = new P2pStatView(mAppCtx, root.findViewById(R.id.p2pstat), mPlayerView);
        mPlayerView.addEventListener(new ExoPlayerView.EventListener() {
            @Override
            public void onStartPlay() {
                bPrepared = false;
            }

            @Override
            public void onPrepared() {
                bPrepared = true;
            }
        });

        mLiveOverLayView = new LiveOverlayView(this, root.findViewById(R.id.overlay));
        mLiveCtrlPanelView = new LiveControlPanelView(this, root);
        mLiveMenuBarView = new LiveMenuBarView(this, root.findViewById(R.id.menu_left), root.findViewById(R.id.menu_right));
        mLiveKeyCodeView = new LiveKeyCodeView(this, root.findViewById(R.id.keycode_hint));
    }

    public void setChInfoChangeListener(ChInfoCallBack callBack) {
        chInfoCallBacks.add(callBack);
    }

    private void notifyChange() {
        ChInfo chInfo = new ChInfo();
        chInfo.mChannelIdInfoCls = mChannelIdInfoCls;
        chInfo.liveType = liveType;
        for (ChInfoCallBack callBack : new ArrayList<>(chInfoCallBacks)) {
            callBack.onChange(chInfo);
        }
    }

    public void setFavorite(DataEntity.ChannelIdInfoCls ch, boolean favorite) {
        if (ch == null) {
            return;
        }
        mAppCtx.mDataCenter.setFavorite(ch, favorite);
        for (ChInfoCallBack callBack : new ArrayList<>(chInfoCallBacks)) {
            callBack.onFavoriteChanged(ch, favorite);
        }
    }

    /**
     * Live on ch. Switching to a channel with an adult code asks for the code first
     * (AdultAuthDialog, which calls selectedChannelPlay once it is right).
     * @param auto true for the automatic returns to live (guide closed, no further recording)
     */
    public void playLive(DataEntity.ChannelIdInfoCls ch, boolean auto) {
        if (ch == null) {
            return;
        }
        if (ch != mChannelIdInfoCls && !ch.jsonConfigInfo.strDisallowActionConfig.isEmpty()) {
            SetChStInfoCls info = new SetChStInfoCls();
            info.mChannelIdInfoCls = ch;
            AdultAuthDialog dialog = new AdultAuthDialog();
            dialog.mLiveContext = this;
            dialog.mSetChannelInfo = info;
            dialog.showFragment(mLiveActivity);
            bIsplaying = false;
            return;
        }
        selectedChannelPlay(ch);
    }

    public void selectedChannelPlay(SetChStInfoCls info) {
        selectedChannelPlay(info.mChannelIdInfoCls);
    }

    private void selectedChannelPlay(DataEntity.ChannelIdInfoCls ch) {
        LogUtility.log("LiveContext", "playLive " + ch.strName);
        liveType = eLiveType.Live;
        mChannelIdInfoCls = ch;
        mStreamInfoArrayCls = null;
        bIsplaying = true;
        notifyChange();
        mPlayerView.isPrepared = false;
        mPlayerView.playLive(ch, ch.mStreamIdInfoCls);
    }

    /** The channel from startPts (epoch seconds, in the time-shift window) on. */
    public void playTimeShift(DataEntity.ChannelIdInfoCls ch, long startPts) {
        LogUtility.log("LiveContext", "playTimeShift " + ch.strName + " " + startPts);
        liveType = eLiveType.TimeShift;
        mChannelIdInfoCls = ch;
        mStreamInfoArrayCls = null;
        notifyChange();
        mPlayerView.isPrepared = false;
        mPlayerView.playTimeShift(ch, ch.mStreamIdInfoCls, startPts);
    }

    /**
     * A recording of ch; its address comes from the service first.
     * @param auto true for the previous/next recording keys
     */
    public void playStream(final DataEntity.ChannelIdInfoCls ch, final DataEntity.StreamInfoArrayCls rec, boolean auto) {
        LogUtility.log("LiveContext", "playStream " + ch.strName + " " + rec.strName);
        liveType = eLiveType.Record;
        mChannelIdInfoCls = ch;
        mStreamInfoArrayCls = rec;
        notifyChange();
        mAppCtx.mApiServer.apiServerRecordStream(ch.strChannelId, rec, new ApiServer.classType<DataEntity.GetStreamInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<DataEntity.GetStreamInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                // Only the recording still chosen is played.
                if (isOK && mStreamInfoArrayCls == rec && !mLiveActivity.isActivityDestroyed()) {
                    mPlayerView.isPrepared = false;
                    mPlayerView.playRecord(ch, rec, response.mType);
                } else if (!isOK) {
                    LogUtility.log("LiveContext", "playStream failed " + eType);
                }
            }
        });
    }

    /** Live playback stood still: the channel is opened again. */
    @Override
    public void onPlayStalled() {
        if (liveType == eLiveType.Live && mChannelIdInfoCls != null) {
            selectedChannelPlay(mChannelIdInfoCls);
        }
    }
}
