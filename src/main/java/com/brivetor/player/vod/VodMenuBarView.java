/*
 * Builds the player's menu bar from a left and a right view and wires its items to the shared
 * VodContext. The lock item toggles the inherited focus flag, which hides the other items and
 * which the control panel checks before it shows. The favorite icon is redrawn from the data
 * center after a click and whenever the context reports a favorite change, so it follows changes
 * made elsewhere too. refreshItems reapplies the clip-count and lock rules to the list item.
 */
package com.brivetor.player.vod;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivetor.core.DataEntity;
import com.brivetor.player.MenuBarView;
import com.brivetor.sgxhgs.R;

public class VodMenuBarView extends MenuBarView {
    public TextView tvMenuList;
    public TextView tvFavorite;
    public TextView tvLock;
    public TextView tvShare;
    public TextView tvSetting;

    public VodContext vodContext;

    public VodMenuBarView(VodContext vodContext, View leftView, View rightView) {
        super(vodContext.appContext, leftView, rightView);
        this.vodContext = vodContext;

        tvMenuList = leftView.findViewById(R.id.menu_list);
        tvFavorite = leftView.findViewById(R.id.menu_favorite);
        tvLock = leftView.findViewById(R.id.menu_lock);

        tvShare = rightView.findViewById(R.id.menu_share);
        tvSetting = rightView.findViewById(R.id.menu_setting);


        // Share is hidden here and in both branches of the lock toggle; its click handler does
        // nothing.
        tvShare.setVisibility(View.GONE);


        tvLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock reuses the focus flag. While it is set,
                // VodControlPanelView.showControls(boolean) will not show the panel.
                setFocused(!isFocused());
                tvLock.setText(isFocused() ? R.string.icon_unlock : R.string.icon_lock);
                // Text and color both follow the flag: the unlock glyph and checked color show
                // while locked.
                tvLock.setTextColor(ContextCompat.getColor(vodContext.vodPlayerActivity, isFocused() ? R.color.lock_checked_color : R.color.menubar_item_textcolor));

                if (isFocused()) {
                    tvShare.setVisibility(View.GONE);
                    tvMenuList.setVisibility(View.GONE);
                    tvFavorite.setVisibility(View.GONE);
                    tvSetting.setVisibility(View.GONE);
                } else {
                    tvShare.setVisibility(View.GONE);
                    tvFavorite.setVisibility(View.VISIBLE);
                    tvSetting.setVisibility(View.VISIBLE);

                    // The list returns only with more than one clip; with a single clip it stays
                    // gone after unlocking.
                    if (vodContext.infoCls.mClipList.size() > 1)
                        tvMenuList.setVisibility(View.VISIBLE);
                }
            }
        });
        tvMenuList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vodContext.vodPlayerActivity.playInVodPlayer();
            }
        });

        tvFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the value stored in the data center rather than the icon's state, then
                // redraws from that store.
                vodContext.setFavorite(vodContext.infoCls, !vodContext.appContext.mDataCenter.isFavorite(vodContext.infoCls));
                updateFavoriteState();
            }
        });
        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vodContext.vodPlayerActivity.showSettingsDialog();
            }
        });
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        vodContext.addListener(new VodContext.VodContextListener() {
            @Override
            public void onFavoriteChanged(DataEntity.VodInfoCls infoCls, boolean favorite) {
                updateFavoriteState();
            }
        });
    }

    /**
     * Reads the stored state each time instead of caching it, so repeated calls are harmless.
     */
    public void updateFavoriteState() {
        boolean favorite = vodContext.appContext.mDataCenter.isFavorite(vodContext.infoCls);
        tvFavorite.setText(favorite ? R.string.icon_favorite_checked : R.string.icon_favorite);
        tvFavorite.setTextColor(ContextCompat.getColor(vodContext.vodPlayerActivity, favorite ? R.color.favorite_checked_color : R.color.menubar_item_textcolor));
    }

    public void refreshItems() {
        // While locked the list stays hidden; unlocking shows it again.
        tvMenuList.setVisibility(!isFocused() && vodContext.infoCls.mClipList.size() > 1 ? View.VISIBLE : View.GONE);
        updateFavoriteState();
    }
}
