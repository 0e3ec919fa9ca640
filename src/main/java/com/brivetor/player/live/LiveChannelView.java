/*
 * Keeps a copy of DataCenter's channels in mChannels behind the overlay's channel list and links
 * it to LiveContext. The ChInfoCallBack registered in the constructor moves the cursor to the
 * playing channel on every change and redraws the visible rows when a favourite changes. Keys
 * reach it through onKeyDown and onPageKey, while ENTER and clicks go through selectCurrent.
 * playPrevious and playNext step from the playing channel, not the cursor. Every play goes through
 * LiveContext.playLive.
 */
package com.brivetor.player.live;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.core.DataEntity;
import com.brivetor.sgxhgs.R;

import java.util.ArrayList;

/**
 * 频道列表
 * The channel list of the live overlay: the cursor (selected row) moves with UP/DOWN, the playing
 * channel is the chosen (activated) row; ENTER plays the cursor's channel, RIGHT opens its guide.
 */
public class LiveChannelView {
    public LiveContext mLiveContext;
    public SimpleRecyclerView mChannelList;
    /**
     * Refilled only in refresh. The adapter, the cursor, getSelectedChannel and playBy all index
     * into this list.
     */
    public ArrayList<DataEntity.ChannelIdInfoCls> mChannels = new ArrayList<>();

    private class ChannelViewHolder extends com.brivetor.base.RecyclerView.ViewHolderCls<DataEntity.ChannelIdInfoCls> {
        public TextView mKeyCodeView;
        public TextView mNameView;
        public View mFavoriteView;

        public ChannelViewHolder(View view) {
            super(view);
            mKeyCodeView = view.findViewById(R.id.keycode);
            mNameView = view.findViewById(R.id.name);
            mFavoriteView = view.findViewById(R.id.image);
        }

        public void bind(DataEntity.ChannelIdInfoCls ch) {
            mItemData = ch;
            // %03d pads the number to three digits, so 7 becomes 007; numbers above 999 print in
            // full.
            mKeyCodeView.setText(String.format("%03d", ch.nKeyCode));
            mNameView.setText(ch.strName);
            // onRecycled sets the favourite mark and the text colours, so bind reuses it.
            onRecycled();
        }

        @Override
        public void onRecycled() {
            // A holder that was never bound has no channel and is left unchanged.
            if (mItemData == null) {
                return;
            }
            mFavoriteView.setVisibility(mLiveContext.mAppCtx.mDataCenter.isFavorite(mItemData) ? View.VISIBLE : View.GONE);
            // The list shows as active unless the guide beside it has the keys.
            LiveOverlayView overlay = mLiveContext.mLiveOverLayView;
            boolean active = overlay == null || !overlay.liveEPGView.mListActive;
            int colorRes = active ? R.drawable.widget_live_overlay_short_list_item_text_actived_textcolor : R.drawable.widget_live_overlay_short_list_item_text_textcolor;
            mKeyCodeView.setTextColor(ContextCompat.getColorStateList(mLiveContext.mLiveActivity, colorRes));
            mNameView.setTextColor(ContextCompat.getColorStateList(mLiveContext.mLiveActivity, colorRes));
        }

        @Override
        public void onClickItem() {
            // A click first moves the cursor to the clicked row, so selectCurrent acts on that
            // channel.
            mChannelList.selectPositionScroll(getAdapterPosition(), false);
            selectCurrent();
        }
    }

    public LiveChannelView(LiveContext liveContext, View view) {
        mLiveContext = liveContext;
        mChannelList = view.findViewById(R.id.channel_list);
        mChannelList.setChoiceMode(1);
        mChannelList.setNavigationLoop(true);
        mChannelList.setItemHeight(mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_channel_item_height));
        mChannelList.setLayoutManager(new LinearLayoutManager(mLiveContext.mLiveActivity));
        mChannelList.setAdapter(new RecyclerView.Adapter<ChannelViewHolder>() {
            @Override
            public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new ChannelViewHolder(mLiveContext.mAppCtx.mLayoutInflater.inflate(R.layout.widget_live_overlay_channel_list_item, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(ChannelViewHolder holder, int position) {
                holder.bind(mChannels.get(position));
            }

            @Override
            public int getItemCount() {
                return mChannels.size();
            }
        });
        mLiveContext.setChInfoChangeListener(new LiveContext.ChInfoCallBack() {
            @Override
            public void onChange(LiveContext.ChInfo chInfo) {
                resetChannel();
            }

            @Override
            public void onFavoriteChanged(DataEntity.ChannelIdInfoCls ch, boolean favorite) {
                refreshChannel();
            }
        });
        // Runs last because it notifies the adapter and moves the cursor, so the adapter must
        // already be set.
        refresh();
    }

    /** Reloads the channels and puts the cursor on the playing one. */
    public void refresh() {
        mChannels.clear();
        mChannels.addAll(mLiveContext.mAppCtx.mDataCenter.mChannelIdInfoClsArry);
        mChannelList.getAdapter().notifyDataSetChanged();
        resetChannel();
    }

    /** Marks the playing channel and moves the cursor to it. */
    public void resetChannel() {
        // If the playing channel is not in the list (index -1, for example when nothing is playing
        // yet), neither the mark nor the cursor moves, but the visible rows are still redrawn.
        int index = mChannels.indexOf(mLiveContext.mChannelIdInfoCls);
        if (index >= 0) {
            mChannelList.setItemSelected(index, true);
            mChannelList.selectPositionScroll(index, true);
        }
        refreshChannel();
    }

    public DataEntity.ChannelIdInfoCls getSelectedChannel() {
        int index = mChannelList.getSelectedIndex();
        // A negative index means there is no cursor and gives null, which selectCurrent and
        // showSelectedChannelGuide treat as nothing to do.
        return index < 0 ? null : mChannels.get(index);
    }

    public boolean onKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mChannelList.keyTapped(keyCode);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showSelectedChannelGuide();
            return true;
        }
        // Other keys return false, so the caller handles them.
        return false;
    }

    /** ENTER: plays the cursor's channel; on the one already live it closes the overlay. */
    public void selectCurrent() {
        DataEntity.ChannelIdInfoCls ch = getSelectedChannel();
        if (ch == null) {
            return;
        }
        // Compared by reference. Only the playing channel's own object in live mode closes the
        // overlay; in time-shift or recording mode, choosing the same channel plays it live again.
        if (ch == mLiveContext.mChannelIdInfoCls && mLiveContext.liveType == LiveContext.eLiveType.Live) {
            mLiveContext.mLiveOverLayView.hideLiveOverlayView();
        } else {
            mLiveContext.playLive(ch, false);
        }
    }

    /** Moves the cursor a page down, from the last page back to the top. */
    public boolean onPageKey() {
        if (mChannels.isEmpty()) {
            return false;
        }
        // The page size is the number of visible rows, at least 1, and no cursor (-1) counts as 0.
        // Example: rows 10 to 17 visible gives a page of 8, and with 20 channels and the cursor on
        // 15, (15 + 8) % 20 moves it to 3.
        int page = Math.max(1, mChannelList.getLastVisiblePosition() - mChannelList.getFirstVisiblePosition() + 1);
        mChannelList.selectPosition((Math.max(0, mChannelList.getSelectedIndex()) + page) % mChannels.size(), SimpleRecyclerView.ScrollAlign.Top);
        return true;
    }

    public void playPrevious() {
        playBy(-1);
    }

    public void playNext() {
        playBy(1);
    }

    private void playBy(int step) {
        if (mChannels.isEmpty()) {
            return;
        }
        int index = mChannels.indexOf(mLiveContext.mChannelIdInfoCls);
        // Adding the size before the modulo keeps the index non-negative. With 20 channels,
        // previous from row 0 gives (0 - 1 + 20) % 20 = 19. If the playing channel is not in the
        // list, index -1 makes next play row 0 and previous play row 18.
        mLiveContext.playLive(mChannels.get((index + step + mChannels.size()) % mChannels.size()), false);
    }

    /** The arrow beside the list: opens the guide of the cursor's channel. */
    public void showSelectedChannelGuide() {
        DataEntity.ChannelIdInfoCls ch = getSelectedChannel();
        if (ch != null) {
            mLiveContext.mLiveOverLayView.liveEPGView.show(ch);
        }
    }

    /** Long layout: the wide guide takes the list's place while it shows. */
    public void onEpgShown() {
        mChannelList.setVisibility(View.GONE);
    }

    /**
     * Undoes onEpgShown by showing the list again.
     */
    public void restoreChannel() {
        mChannelList.setVisibility(View.VISIBLE);
    }

    /** Redraws the visible rows (favourite marks, active colours). */
    public void refreshChannel() {
        mChannelList.refreshVisibleHolders();
    }
}
