package com.brivetor.player.vod;

import android.view.KeyEvent;
import android.view.View;

import com.brivetor.activity.VodPlayerActivity;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.sgxhgs.R;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;

/**
 * The VOD player's state: the title and the clip playing, the player, the control panel and the
 * menu bars. Plays clips, keeps how far each was watched and tells the views when the clip or the
 * favourite changes.
 */
public class VodContext {
    public AppContext appContext;
    public ExoPlayerView exoPlayerView;
    public VodPlayerActivity vodPlayerActivity;
    public DataEntity.VodInfoCls infoCls;
    public DataEntity.GetClipIdInfoCls clipIdInfoCls;
    public boolean isPlaying;
    public VodMenuBarView menuBarView;
    public VodControlPanelView controlPanelView;

    public abstract static class VodContextListener {
        public void onClipChanged() {
        }

        public void onFavoriteChanged(DataEntity.VodInfoCls infoCls, boolean favorite) {
        }
    }

    private ArrayList<VodContextListener> listeners = new ArrayList<>();

    public VodContext(VodPlayerActivity activity, View root, DataEntity.VodInfoCls vodInfoCls) {
        vodPlayerActivity = activity;
        appContext = activity.mAppCtx;
        infoCls = vodInfoCls;

        exoPlayerView = new ExoPlayerView(activity, appContext, root, null);
        exoPlayerView.setP2pStatView(root);
        exoPlayerView.addEventListener(new ExoPlayerView.EventListener() {
            @Override
            public void onCompletion() {
                // A clip watched to the end counts as seen.
                saveClipProgress();
                isPlaying = false;
            }
        });

        menuBarView = new VodMenuBarView(this, root.findViewById(R.id.menu_left), root.findViewById(R.id.menu_right));
        controlPanelView = new VodControlPanelView(this, root);
    }

    public void addListener(VodContextListener listener) {
        listeners.add(listener);
    }

    public void setFavorite(DataEntity.VodInfoCls vodInfoCls, boolean fav) {
        appContext.mDataCenter.setFavorite(vodInfoCls, fav);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFavoriteChanged(vodInfoCls, fav);
        }
    }

    /** Plays a clip of the title: the views are told first, then the player asks for its URL. */
    public void playClip(DataEntity.GetClipIdInfoCls clip) {
        saveClipProgress();
        clipIdInfoCls = clip;
        isPlaying = true;
        exoPlayerView.isPrepared = false;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onClipChanged();
        }
        menuBarView.refreshItems();
        exoPlayerView.playVod(infoCls, clipIdInfoCls);
    }

    /** Keeps how far the playing clip was watched, for DataCenter.getClipProgress. */
    public void saveClipProgress() {
        if (clipIdInfoCls != null && exoPlayerView.isPrepared && exoPlayerView.getPlayerStatus() != 0) {
            appContext.mDataCenter.saveClipProgress(infoCls, clipIdInfoCls,
                    exoPlayerView.getPlayerStatus() == Player.STATE_ENDED ? 1f : exoPlayerView.getCurrentProgress());
        }
    }

    public boolean handleKeyDown(int keyCode) {
        // The open menu keeps the keys for its items; BACK and MENU close it.
        if (menuBarView.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                menuBarView.hideMenu();
                return true;
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            controlPanelView.hideControls();
            menuBarView.showMenu(true);
            (menuBarView.tvMenuList.getVisibility() == View.VISIBLE ? menuBarView.tvMenuList : menuBarView.tvFavorite).requestFocus();
            return true;
        }
        // BACK on the bare player is left to the activity, which closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && !controlPanelView.isControlShown())
            return false;
        return controlPanelView.handleKeyDown(keyCode);
    }

    public boolean handleKeyUp(int keyCode) {
        // BACK's release stays with the activity, which closes on a BACK that nothing took.
        if (menuBarView.isShown() || keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        if (controlPanelView.handleKeyUp(keyCode))
            return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            controlPanelView.showControls(true);
            return true;
        }
        return false;
    }

    /** A tap on the picture shows the panel and the menus, or hides them when shown. */
    public void onScreenTap() {
        if (controlPanelView.isControlShown() || menuBarView.isShown()) {
            controlPanelView.hideControls();
            menuBarView.hideMenu();
        } else {
            controlPanelView.showControls(true);
            menuBarView.showMenu(true);
        }
    }
}
