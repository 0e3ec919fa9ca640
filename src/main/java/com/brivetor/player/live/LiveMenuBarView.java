/*
 * Extends the shared menu bar with live-TV buttons: a lock toggle, a channel list opener, a
 * favorite toggle and a settings opener, while the share button is kept hidden. The lock uses the
 * inherited focused flag as its state, and LiveOverlayView also checks that flag to keep the
 * overlay from showing. The favorite icon follows liveContext's current channel through a
 * channel-info listener registered in the constructor. It is redrawn both when the channel changes
 * and when a favorite flag changes elsewhere.
 */
package com.brivetor.player.live;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivetor.core.DataEntity;
import com.brivetor.player.MenuBarView;
import com.brivetor.sgxhgs.R;

public class LiveMenuBarView extends MenuBarView {

    public LiveContext liveContext;

    public TextView lockButton;

    public TextView listButton;

    public TextView favoriteButton;

    public TextView settingButton;

    public TextView shareButton;

    public LiveMenuBarView(LiveContext pLiveContext,
                           View pMainView,
                           View pExMainView) {
        super(pLiveContext.mAppCtx, pMainView, pExMainView);
        liveContext = pLiveContext;
        listButton = (TextView) pMainView.findViewById(R.id.menu_list);
        favoriteButton = (TextView) pMainView.findViewById(R.id.menu_favorite);
        lockButton = (TextView) pMainView.findViewById(R.id.menu_lock);
        shareButton = (TextView) pExMainView.findViewById(R.id.menu_share);
        settingButton = (TextView) pExMainView.findViewById(R.id.menu_setting);

        shareButton.setVisibility(View.GONE);

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the lock flips the inherited focused flag. When locked, the list,
                // favorite and settings buttons are hidden so only the lock stays usable;
                // unlocking shows them again, and share stays hidden in both states.
                setFocused(!isFocused());
                lockButton.setText(isFocused() ? R.string.icon_unlock : R.string.icon_lock);
                lockButton.setTextColor(ContextCompat.getColor(liveContext.mLiveActivity,
                        isFocused() ? R.color.lock_checked_color : R.color.menubar_item_textcolor));
                if (isFocused()) {
                    shareButton.setVisibility(View.GONE);
                    listButton.setVisibility(View.GONE);
                    favoriteButton.setVisibility(View.GONE);
                    settingButton.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.GONE);
                    listButton.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    settingButton.setVisibility(View.VISIBLE);
                }
            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the channel overlay; showLiveOverlayView does nothing while the lock is
                // on, though this button is hidden then anyway.
                liveContext.mLiveOverLayView.showLiveOverlayView();
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the inverse of the data center's current favorite state for the playing
                // channel, then redraws the icon from that same state.
                liveContext.setFavorite(liveContext.mChannelIdInfoCls,
                        !liveContext.mAppCtx.mDataCenter.isFavorite(liveContext.mChannelIdInfoCls));
                refreshFavorite();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                liveContext.mLiveActivity.showSettingsDialog();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        liveContext.setChInfoChangeListener(new LiveContext.ChInfoCallBack() {
            @Override
            public void onChange(LiveContext.ChInfo pChInfo) {
                refreshFavorite();
            }

            @Override
            public void onFavoriteChanged(DataEntity.ChannelIdInfoCls pChannelIdInfoCls, boolean favorite) {
                refreshFavorite();
            }
        });
    }

    public void refreshFavorite() {
        // Reads the favorite state of liveContext's current channel and picks either the checked
        // icon and color or the plain menu-bar ones.
        boolean checked = liveContext.mAppCtx.mDataCenter.isFavorite(liveContext.mChannelIdInfoCls);
        favoriteButton.setText(checked ? R.string.icon_favorite_checked : R.string.icon_favorite);
        favoriteButton.setTextColor(ContextCompat.getColor(liveContext.mLiveActivity,
                checked ? R.color.favorite_checked_color : R.color.menubar_item_textcolor));
    }
}
