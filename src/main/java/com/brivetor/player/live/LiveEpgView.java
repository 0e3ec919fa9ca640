/*
 * Shows a channel's program guide beside the live overlay. It has a program list, a day list and
 * date headers drawn between days. show() fills the lists from the cached guide, starting at the
 * program airing now, and for recordable channels it also fetches recordings and places them
 * first. populateLists() builds the date lookup maps and widens the panel. Focus moves between the
 * two lists by key, touch or click, and the row holders read the shared flags mListActive,
 * mDayListFocused and mLongLayout to pick their colors. hide() collapses the panel, and a token
 * taken in show() makes late recording results do nothing.
 */
package com.brivetor.player.live;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.control.IcomoonView;
import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.HttpUtility;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.ShadowUtility;
import com.brivetor.utility.Utility;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the guide panel state for one overlay. It has to be driven from the UI thread, because it
 * touches views, animators and the app handler directly.
 */
public class LiveEpgView {
    // Incremented on every show; used to discard stale record loads.
    private static int sShowSerial;
    /**
     * True once populateLists has shown at least one program and until hide. Key handling, header
     * colors and row highlighting all depend on it.
     */
    public boolean mListActive;
    private ViewAnimator mContentFader;
    private EpgListener mListener;
    private ViewAnimator mWidthAnimator;
    private ViewAnimator mLoadingAnimator;
    public ShadowUtility.ContentInfoCls mEpgFocusInfo;
    public ShadowUtility.ContentInfoCls mDayFocusInfo;
    public DataEntity.ChannelIdInfoCls mChannelInfo;
    private DataEntity.ChannelEpg mChannelEpg;
    public DataEntity.EpgProgram mCurrentProgram;
    /**
     * Copied from sShowSerial on each show and set to 0 by hide, so a record load started for an
     * earlier show can tell it is stale. Show tokens start at 1, so 0 never matches one.
     */
    public int mShowToken;
    public boolean mDayListFocused = false;
    /**
     * Whether the panel is opened, or being opened, by setExpanded. animateWidth's collapse
     * callback checks it so a reopen during the collapse keeps the lists visible.
     */
    public boolean mExpanded = false;
    public boolean mLongLayout = false;
    /**
     * Set when the panel widens to mExpandedWidth to show both lists. It picks the divisor for the
     * collapse time, and hide reads it to restore the channel view in the long layout.
     */
    public boolean mFullWidth = false;
    /**
     * Posted by scheduleHide to close the panel a second after an empty guide is shown.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            LiveEpgView.this.hide();
        }
    };
    public ArrayList<DataEntity.EpgItem> mPrograms = new ArrayList<>();
    public ArrayList<DataEntity.DateCls> mDates = new ArrayList<>();
    /**
     * Maps a date string to its row in mDates. populateLists fills it, and program selection and
     * scrolling use it to move the day list.
     */
    public HashMap<String, Integer> mDayIndexMap = new HashMap<>();
    /**
     * Maps a date string to the index in mPrograms of that day's first listed program. A day list
     * selection uses it to jump the program list.
     */
    public HashMap<String, Integer> mDayFirstProgramMap = new HashMap<>();
    public boolean mLoading = false;
    public boolean mVisible = false;
    public LiveContext mLiveContext;
    private int mItemWidth;
    public int mEpgWidth;
    private int mLoadingWidth;
    private int mDayItemWidth;
    private int mDayWidth;
    private int mExpandedWidth;
    public int mHeaderHeight;
    private int mHeaderBgHeight;
    private View mArrowView;
    private View mEpgWrapper;
    public View mEpgListWrapper;
    public View mDayListWrapper;
    public RotateLoading mLoadingView;
    private View mEmptyView;
    private TextView mEmptyText;
    public SimpleRecyclerView mEpgList;
    public SimpleRecyclerView mDayList;

    public interface EpgListener {
        void onContentChanged(boolean hasPrograms);

        void onHidden();

        void onLoadStart();
    }

    /**
     * Row holder for the day list, showing the month-day text followed by "today" or a weekday
     * name.
     */
    private class DayViewHolder extends com.brivetor.base.RecyclerView.ViewHolderCls<DataEntity.DateCls> {
        public TextView mDateView;
        public Drawable mFocusedBg;
        public Drawable mNormalBg;

        public DayViewHolder(View view) {
            super(view);
            this.mDateView = view.findViewById(R.id.text);
            StateListDrawable stateListDrawable = new StateListDrawable();
            // A StateListDrawable with only a selected state draws nothing in any other state, so
            // only the selected row shows the focus frame.
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, ShadowUtility.contentInfoToDrawable(LiveEpgView.this.mLiveContext.mAppCtx.mApplication, LiveEpgView.this.mDayFocusInfo));
            this.mFocusedBg = stateListDrawable;
            this.mNormalBg = ContextCompat.getDrawable(LiveEpgView.this.mLiveContext.mLiveActivity, R.drawable.widget_live_all_items_bg);
        }

        public void bindDate(DataEntity.DateCls item) {
            String weekDay;
            this.mItemData = item;
            // strDate must use the same format as mDayFormat for today to be recognised.
            if (this.mItemData.strDate.equals(AppContext.mDayFormat.format(AppContext.getDate()))) {
                // Today's row uses the localized "today" label instead of a weekday name.
                weekDay = LiveEpgView.this.mLiveContext.mAppCtx.mUiLocal.getValueWithKey("dayOfToday");
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(this.mItemData.mDate);
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                // gives an index of 0 to 6 into the localized day-name array.
                weekDay = LiveEpgView.this.mLiveContext.mAppCtx.mUiLocal.getValueArrayWithKey("dayOfNames")[cal.get(Calendar.DAY_OF_WEEK) - 1];
            }
            this.mDateView.setText(AppContext.mMonthDayFormat.format(this.mItemData.mDate) + " " + weekDay);
        }

        /**
         * Restyles the row from the panel flags. The active colors and focus background apply only
         * while the list is active and the day list has focus. The long layout has its own color
         * lists.
         */
        @Override
        public void onRecycled() {
            boolean selected = LiveEpgView.this.mListActive && LiveEpgView.this.mDayListFocused;
            this.mDateView.setTextColor(ContextCompat.getColorStateList(LiveEpgView.this.mLiveContext.mLiveActivity, selected ? LiveEpgView.this.mLongLayout ? R.drawable.widget_live_overlay_long_list_item_text_actived_textcolor : R.drawable.widget_live_overlay_short_list_item_text_actived_textcolor : LiveEpgView.this.mLongLayout ? R.drawable.widget_live_overlay_long_list_item_text_textcolor : R.drawable.widget_live_overlay_short_list_item_text_textcolor));
            Utility.setBackground(this.itemView, selected ? this.mFocusedBg : this.mNormalBg);
        }

        /**
         * Clicking a day moves focus to the day list and selects that row. The day list selection
         * listener then jumps the program list to that day.
         */
        @Override
        public void onClickItem() {
            LogUtility.log("LiveEpgView", "DayViewHolder onClick " + this.mItemData.strDate);
            LiveEpgView.this.setDayListFocused(true);
            LiveEpgView.this.mDayList.selectPositionScroll(getAdapterPosition(), false);
        }
    }

    /**
     * Row holder for the program list. It shows either a guide program or a recording, with an
     * icon for "now" or "recorded".
     */
    private class EpgViewHolder extends com.brivetor.base.RecyclerView.ViewHolderCls<DataEntity.EpgItem> {
        public TextView mTitleView;
        public TextView mTimeView;
        public IcomoonView mIconView;
        public Drawable mFocusedBg;
        public Drawable mNormalBg;

        public EpgViewHolder(View view) {
            super(view);
            this.mTitleView = view.findViewById(R.id.text);
            this.mTimeView = view.findViewById(R.id.time);
            this.mIconView = view.findViewById(R.id.image);
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, ShadowUtility.contentInfoToDrawable(LiveEpgView.this.mLiveContext.mAppCtx.mApplication, LiveEpgView.this.mEpgFocusInfo));
            this.mFocusedBg = stateListDrawable;
            this.mNormalBg = ContextCompat.getDrawable(LiveEpgView.this.mLiveContext.mLiveActivity, R.drawable.widget_live_all_items_bg);
        }

        /**
         * Stores the item and sets its name and time. Colors and icons are applied in onRecycled.
         */
        public void bind(DataEntity.EpgItem item) {
            this.mItemData = item;
            this.mTitleView.setText(this.mItemData.strName);
            this.mTimeView.setText(this.mItemData.strTime);
        }

        /**
         * Applies the icon and colors. The icon is shown only for the current guide program and
         * for recordings, and other guide programs hide it.
         */
        @Override
        public void onRecycled() {
            int colorRes;
            if (this.mItemData instanceof DataEntity.EpgProgram) {
                if (this.mItemData == LiveEpgView.this.mCurrentProgram) {
                    this.mIconView.setVisibility(View.VISIBLE);
                    this.mIconView.setText(R.string.icon_epg_now);
                } else {
                    this.mIconView.setVisibility(View.GONE);
                }
            } else if (this.mItemData instanceof DataEntity.StreamInfoArrayCls) {
                this.mIconView.setVisibility(View.VISIBLE);
                this.mIconView.setText(R.string.icon_epg_record);
            }
            // Here "selected" means the program list is active and focused, not this row. The
            // per-row highlight comes from the selected state inside mFocusedBg.
            boolean selected = LiveEpgView.this.mListActive && !LiveEpgView.this.mDayListFocused;
            if (selected) {
                colorRes = LiveEpgView.this.mLongLayout ? R.drawable.widget_live_overlay_long_list_item_text_actived_textcolor : R.drawable.widget_live_overlay_short_list_item_text_actived_textcolor;
            } else {
                colorRes = LiveEpgView.this.mLongLayout ? R.drawable.widget_live_overlay_long_list_item_text_textcolor : R.drawable.widget_live_overlay_short_list_item_text_textcolor;
            }
            this.mIconView.setTextColor(ContextCompat.getColorStateList(LiveEpgView.this.mLiveContext.mLiveActivity, colorRes));
            this.mTitleView.setTextColor(ContextCompat.getColorStateList(LiveEpgView.this.mLiveContext.mLiveActivity, colorRes));
            this.mTimeView.setTextColor(ContextCompat.getColorStateList(LiveEpgView.this.mLiveContext.mLiveActivity, colorRes));
            // While the list has focus the title scrolls as a marquee. Otherwise it is cut with an
            // ellipsis at the end.
            this.mTitleView.setEllipsize(selected ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            if (!LiveEpgView.this.mLongLayout) {
                this.mTitleView.setEllipsize(selected ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            }
            Utility.setBackground(this.itemView, selected ? this.mFocusedBg : this.mNormalBg);
        }

        /**
         * Selects the clicked row, then acts on its kind. The current program returns to live or
         * just closes the overlay. A recording is played or resumed. Any other guide program only
         * moves the selection.
         */
        @Override
        public void onClickItem() {
            LogUtility.log("LiveEpgView", "EpgViewHolder onClick " + this.mItemData.strName);
            LiveEpgView.this.setDayListFocused(false);
            LiveEpgView.this.mEpgList.selectPositionScroll(getAdapterPosition(), false);
            LiveContext.eLiveType liveType = LiveEpgView.this.mLiveContext.liveType;
            // When the clicked row is the program airing now, in Record or TimeShift mode playback
            // returns to live on the shown channel. In live mode the overlay just closes.
            if (this.mItemData == LiveEpgView.this.mCurrentProgram) {
                if (liveType == LiveContext.eLiveType.Record || liveType == LiveContext.eLiveType.TimeShift) {
                    LiveEpgView.this.mLiveContext.playLive(LiveEpgView.this.mChannelInfo, false);
                } else {
                    LiveEpgView.this.mLiveContext.mLiveOverLayView.hideLiveOverlayView();
                }
            } else if (this.mItemData instanceof DataEntity.StreamInfoArrayCls) {
                DataEntity.StreamInfoArrayCls newStreamInfoArrayCls = (DataEntity.StreamInfoArrayCls) this.mItemData;
                // The clicked recording is the one already playing. The overlay closes, and
                // playback resumes only if the player is prepared and paused. No new stream is
                // started.
                if (LiveEpgView.this.mLiveContext.mStreamInfoArrayCls == newStreamInfoArrayCls) {
                    LiveEpgView.this.mLiveContext.mLiveOverLayView.hideLiveOverlayView();
                    if (LiveEpgView.this.mLiveContext.bPrepared && LiveEpgView.this.mLiveContext.mPlayerView.isPaused()) {
                        LiveEpgView.this.mLiveContext.mPlayerView.resumePlay();
                        return;
                    }
                    return;
                }
                // A different recording starts playing on the channel the guide is showing.
                LiveEpgView.this.mLiveContext.playStream(LiveEpgView.this.mChannelInfo, newStreamInfoArrayCls, false);
            }
        }
    }

    /**
     * Reads layout sizes and view references, sets up both lists and the header drawing, and
     * registers the channel-change, arrow and touch listeners. The item, guide and loading widths
     * depend on whether the long layout is on.
     */
    public LiveEpgView(LiveContext liveContext, View view) {
        this.mLiveContext = liveContext;
        // The long layout is chosen only when AppContext.nIsLongType equals 1.
        if (AppContext.nIsLongType == 1) {
            this.mLongLayout = true;
        }
        if (this.mLongLayout) {
            this.mItemWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_item_long_width);
            this.mEpgWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_long_width);
            this.mLoadingWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_loading_width);
        } else {
            this.mItemWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_item_width);
            this.mEpgWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_width);
            this.mLoadingWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_loading_width);
        }
        this.mDayItemWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_day_item_width);
        this.mDayWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_day_width);
        // Full width of the open panel, program list plus day list. populateLists widens the panel
        // to it when there are programs.
        this.mExpandedWidth = this.mEpgWidth + this.mDayWidth;
        // Height reserved above each day's first program for its date header: header item height
        // plus a vertical margin on both sides.
        this.mHeaderHeight = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.widget_live_overlay_epg_header_item_height) + (this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.widget_live_overlay_epg_item_vmargin) * 2);
        this.mHeaderBgHeight = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.widget_live_overlay_epg_header_item_bg_height);
        this.mArrowView = view.findViewById(R.id.arrow);
        this.mEpgWrapper = view.findViewById(R.id.epg_wrapper);
        this.mEpgListWrapper = view.findViewById(R.id.epg_list_wrapper);
        this.mDayListWrapper = view.findViewById(R.id.day_list_wrapper);
        this.mLoadingView = view.findViewById(R.id.epg_loading);
        this.mEmptyView = view.findViewById(R.id.epg_empty);
        this.mEmptyText = view.findViewById(R.id.epg_empty_text);
        this.mEmptyText.setText(liveContext.mAppCtx.mUiLocal.getMessageLang("epgEmpty"));
        this.mEpgList = view.findViewById(R.id.epg_list);
        this.mDayList = view.findViewById(R.id.day_list);
        // The loading spinner is started once here. Its visibility is later driven only by fading
        // in setLoadingVisible.
        this.mLoadingView.start();
        setupEpgList();
        setupDayList();
        // Keeps the guide in step when LiveContext reports a channel or stream change.
        this.mLiveContext.setChInfoChangeListener(new LiveContext.ChInfoCallBack() {
            @Override
            public void onChange(LiveContext.ChInfo chInfo) {
                // In record playback, focus returns to the program list and the playing recording
                // is marked. The list scrolls only when that recording is not already the selected
                // row.
                if (LiveEpgView.this.mLiveContext.liveType == LiveContext.eLiveType.Record) {
                    if (LiveEpgView.this.mDayListFocused) {
                        LiveEpgView.this.setDayListFocused(false);
                    }
                    DataEntity.StreamInfoArrayCls focusStreamInfoCls = LiveEpgView.this.mLiveContext.mStreamInfoArrayCls;
                    // indexOf works by object identity on the list's items, so this finds the row
                    // only if the same recording object is in mPrograms.
                    int index = LiveEpgView.this.mPrograms.indexOf(focusStreamInfoCls);
                    LiveEpgView.this.mEpgList.setItemSelected(index, true);
                    if (LiveEpgView.this.getSelectedProgram() != focusStreamInfoCls) {
                        LiveEpgView.this.mEpgList.selectPositionScroll(index, true);
                    }
                } else if (LiveEpgView.this.mLiveContext.liveType == LiveContext.eLiveType.Live) {
                    // In live playback this acts only while the guide list is active.
                    if (LiveEpgView.this.mListActive) {
                        // When another channel started playing, the channel view is reset and the
                        // guide closes. When it is the same channel, the current program is
                        // reselected.
                        if (LiveEpgView.this.mLiveContext.mChannelIdInfoCls != LiveEpgView.this.mChannelInfo) {
                            LiveEpgView.this.mLiveContext.mLiveOverLayView.liveChannelView.resetChannel();
                            LiveEpgView.this.hide();
                        } else if (LiveEpgView.this.mCurrentProgram != null) {
                            int index = LiveEpgView.this.mPrograms.indexOf(LiveEpgView.this.mCurrentProgram);
                            LiveEpgView.this.mEpgList.selectPositionScroll(index, false);
                            LiveEpgView.this.mEpgList.setItemSelected(index, true);
                        }
                    }
                }
            }
        });
        // Arrow toggle. It closes the guide if it is showing, or asks the channel view to open the
        // guide of its selected channel.
        this.mArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow acts only while the overlay is showing. It closes the guide if open,
                // otherwise it opens the guide of the selected channel.
                if (LiveEpgView.this.mLiveContext.mLiveOverLayView.isVisible()) {
                    if (LiveEpgView.this.mVisible) {
                        LiveEpgView.this.hide();
                    } else {
                        LiveEpgView.this.mLiveContext.mLiveOverLayView.liveChannelView.showSelectedChannelGuide();
                    }
                }
            }
        });
        // Touch listeners are added only on touch-capable devices. Both return false, so the lists
        // still receive and handle the touch themselves.
        if (this.mLiveContext.mAppCtx.mDataCenter.isSupportTouch()) {
            this.mDayList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LiveEpgView.this.setDayListFocused(true);
                    return false;
                }
            });
            // Touching the program list takes focus from the day list, but only when there are
            // days to come back to.
            this.mEpgList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (LiveEpgView.this.mDates.size() > 0) {
                        LiveEpgView.this.setDayListFocused(false);
                    }
                    return false;
                }
            });
        }
    }

    public void setListener(EpgListener epgListener) {
        this.mListener = epgListener;
    }

    /**
     * Sets up the program list: its height, the focus frame, the adapter over mPrograms, day
     * syncing on selection and scroll, and the date headers.
     */
    private void setupEpgList() {
        this.mEpgList.setChoiceMode(1);
        // Row pitch is the item height plus a vertical margin on both sides.
        int nEpgItemHeight = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_item_height) + (this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_item_vmargin) * 2);
        // List height is rounded down to a whole number of rows. For example, a 1080 px screen
        // with a 100 px pitch gives 10 rows, or 1000 px.
        this.mEpgList.getLayoutParams().height = (this.mLiveContext.mAppCtx.mDesplayMetrics.heightPixels / nEpgItemHeight) * nEpgItemHeight;
        this.mEpgList.setItemHeight(nEpgItemHeight);
        // Focus frame description for program rows, sized to one program item. It is turned into a
        // drawable in each EpgViewHolder.
        this.mEpgFocusInfo = new ShadowUtility.ContentInfoCls();
        this.mEpgFocusInfo.nContentWidth = this.mItemWidth;
        this.mEpgFocusInfo.nContentHeight = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_epg_item_height);
        this.mEpgFocusInfo.nShadowColor = ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_overlay_focus_shadow_color);
        this.mEpgFocusInfo.nShadowRadius = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_focus_shadow_radius_size);
        this.mEpgFocusInfo.nColor = ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_overlay_focus_border_color);
        this.mEpgFocusInfo.nBorderWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_focus_border_size);
        this.mEpgFocusInfo.nCornerRadius = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_focus_border_radius_size);
        this.mEpgList.setLayoutManager(new LinearLayoutManager(this.mLiveContext.mLiveActivity));
        // The adapter reads mPrograms directly, so every change to that list must be followed by
        // notifyDataSetChanged, as clearLists and populateLists do.
        this.mEpgList.setAdapter(new RecyclerView.Adapter<EpgViewHolder>() {
            @Override
            public EpgViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                if (LiveEpgView.this.mLongLayout) {
                    return new EpgViewHolder(LiveEpgView.this.mLiveContext.mAppCtx.mLayoutInflater.inflate(R.layout.widget_live_overlay_epg_view_epg_list_item_long, viewGroup, false));
                }
                return new EpgViewHolder(LiveEpgView.this.mLiveContext.mAppCtx.mLayoutInflater.inflate(R.layout.widget_live_overlay_epg_view_epg_list_item, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(EpgViewHolder epgViewHolder, int position) {
                epgViewHolder.bind(LiveEpgView.this.mPrograms.get(position));
            }

            @Override
            public int getItemCount() {
                return LiveEpgView.this.mPrograms.size();
            }
        });
        // When the program list moves to a new row while it has focus, the day list follows to
        // that program's day.
        this.mEpgList.addSelectionListener(new SimpleRecyclerView.SelectionListener() {
            @Override
            public void onSelectionChanged(int newPos, int oldPos) {
                if (newPos != -1 && LiveEpgView.this.mListActive && !LiveEpgView.this.mDayListFocused) {
                    // The lookup is unboxed to int, so it relies on every program's date string
                    // having an entry in mDayIndexMap. populateLists adds an entry for each listed
                    // date.
                    final int dayIndex = LiveEpgView.this.mDayIndexMap.get(LiveEpgView.this.mPrograms.get(newPos).mDateCls.strDate);
                    // The day list scroll is handed to Utility.runRunable with the day list view
                    // rather than done inline in the selection callback.
                    Utility.runRunable(LiveEpgView.this.mDayList, new Runnable() {
                        @Override
                        public void run() {
                            LiveEpgView.this.mDayList.selectPositionScroll(dayIndex, true);
                        }
                    });
                }
            }
        });
        if (this.mLiveContext.mAppCtx.mDataCenter.isSupportTouch()) {
            // On touch devices, scrolling the program list drags the day selection along. This
            // only happens while the program list, not the day list, has focus.
            this.mEpgList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (LiveEpgView.this.mPrograms.size() != 0 && !LiveEpgView.this.mDayListFocused) {
                        int position;
                        // Scrolling up follows the first visible program and scrolling down
                        // follows the last one. A purely horizontal scroll, with dy of 0, changes
                        // nothing.
                        if (dy < 0) {
                            position = LiveEpgView.this.mEpgList.getFirstVisiblePosition();
                        } else if (dy <= 0) {
                            return;
                        } else {
                            position = LiveEpgView.this.mEpgList.getLastVisiblePosition();
                        }
                        LiveEpgView.this.mDayList.selectPositionScroll(LiveEpgView.this.mDayIndexMap.get(LiveEpgView.this.mPrograms.get(position).mDateCls.strDate), true);
                    }
                }
            });
        }
        // Headers are added last, after the adapter and item height are set.
        setupHeaderDecoration();
    }

    /**
     * Adds an item decoration that reserves and paints a date header above the first program of
     * every day. It uses fixed paints and margins computed once here.
     */
    private void setupHeaderDecoration() {
        TextPaint textPaint = new TextPaint();
        final int headerTextActiveColor = ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_overlay_list_item_header_textcolor_actived);
        final int headerTextNormalColor = ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_overlay_list_item_header_textcolor);
        textPaint.setTextSize(this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.textsize_big));
        textPaint.setAntiAlias(true);
        // Margins for the header: text start, gap between date and weekday, baseline lift and the
        // vertical nudge of text and background.
        final int nFrontMargin = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.width_8_320);
        final int nBetMargin = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.width_11_320);
        final int nHeaderBaseLineBottom = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.height_2_320);
        final int nTextBoundTop = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.width_2_320);
        final int nEpgItemHMargin = this.mLiveContext.mAppCtx.mResources.getDimensionPixelOffset(R.dimen.widget_live_overlay_epg_item_hmargin);
        final int nHeaderBgMargin = (this.mHeaderHeight - this.mHeaderBgHeight) / 2;
        final Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_all_items_checked_bgcolor));
        // Draws a date header above the first program of each day.
        this.mEpgList.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Paints a header background and two text runs, the date and the weekday, inside the
            // space that getItemOffsets left above each day's first visible program.
            @Override
            public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
                super.onDraw(canvas, recyclerView, state);
                int childCount = recyclerView.getChildCount();
                if (childCount != 0) {
                    for (int i = 0; i < childCount; i++) {
                        View child = recyclerView.getChildAt(i);
                        // A child whose position is unknown (NO_POSITION right after a data
                        // change) gets no header, as in getItemOffsets.
                        if (recyclerView.getChildAdapterPosition(child) < 0) {
                            continue;
                        }
                        // Maps the on-screen child back to its program, using its adapter
                        // position, which is known to be 0 or more here.
                        DataEntity.EpgItem epgItem = LiveEpgView.this.mPrograms.get(recyclerView.getChildAdapterPosition(child));
                        DataEntity.DateCls dateCls = epgItem.mDateCls;
                        // Drops the first five characters of the date string and keeps the rest as
                        // the header's date text.
                        String dateText = dateCls.strDate.substring(5);
                        String weekDay;
                        // Same rule as the day list: today's date gets the localized "today"
                        // label, other dates get a weekday name.
                        if (dateCls.strDate.equals(AppContext.mDayFormat.format(AppContext.getDate()))) {
                            weekDay = LiveEpgView.this.mLiveContext.mAppCtx.mUiLocal.getValueWithKey("dayOfToday");
                        } else {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(dateCls.mDate);
                            weekDay = LiveEpgView.this.mLiveContext.mAppCtx.mUiLocal.getValueArrayWithKey("dayOfNames")[cal.get(Calendar.DAY_OF_WEEK) - 1];
                        }
                        // Only a day's first program gets a header. This is the same test
                        // isDateHeaderPosition applies when reserving space.
                        if (dateCls.programs.indexOf(epgItem) == 0) {
                            textPaint.getTextBounds(dateText, 0, dateText.length(), new Rect());
                            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                            // Text height runs from the font's top to its descent, rounded up, so
                            // ascenders and descenders both fit.
                            int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
                            // Headers use the active color only while the program list is active
                            // and focused.
                            textPaint.setColor((LiveEpgView.this.mListActive && !LiveEpgView.this.mDayListFocused) ? headerTextActiveColor : headerTextNormalColor);
                            int nTextWidth = (int) textPaint.measureText(dateText);
                            // Puts the baseline so the text sits centered in the header band,
                            // lifted by nHeaderBaseLineBottom. For example, child top 300, header
                            // 60, text 30 and lift 2 give 300-2-60+15+30 = 283.
                            float bottom = child.getTop() - nHeaderBaseLineBottom - LiveEpgView.this.mHeaderHeight + (LiveEpgView.this.mHeaderHeight - textHeight) / 2 + textHeight;
                            // The header band spans from mHeaderHeight above the child's top down
                            // to that top.
                            float headerTop = child.getTop() - LiveEpgView.this.mHeaderHeight;
                            canvas.drawRect(nEpgItemHMargin, headerTop - nTextBoundTop + i, LiveEpgView.this.mEpgWidth - nEpgItemHMargin, child.getTop() - (nTextBoundTop + i), paint);
                            canvas.drawText(dateText, nFrontMargin, bottom - nTextBoundTop, textPaint);
                            // The weekday follows the date text after its measured width plus the
                            // fixed gap.
                            canvas.drawText(weekDay, nFrontMargin + nTextWidth + nBetMargin, bottom - nTextBoundTop, textPaint);
                        }
                    }
                }
            }

            // Reserves mHeaderHeight above each day's first program and nothing above other rows.
            // With no children attached, the rectangle is left as given.
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                if (recyclerView.getChildCount() != 0) {
                    if (LiveEpgView.this.isDateHeaderPosition(recyclerView.getChildAdapterPosition(view))) {
                        rect.top = LiveEpgView.this.mHeaderHeight;
                    } else {
                        rect.top = 0;
                    }
                }
            }
        });
    }

    /**
     * Tells whether a list position starts a new day. Negative positions such as NO_POSITION give
     * false. Otherwise the item must be the first entry of its date's program list.
     */
    public boolean isDateHeaderPosition(int position) {
        if (position < 0) {
            return false;
        }
        DataEntity.EpgItem epgItem = this.mPrograms.get(position);
        return epgItem.mDateCls.programs.indexOf(epgItem) == 0;
    }

    /**
     * Sets up the day list: the focus frame, the adapter over mDates, and the jump of the program
     * list to the chosen day.
     */
    private void setupDayList() {
        this.mDayFocusInfo = new ShadowUtility.ContentInfoCls();
        this.mDayFocusInfo.nContentWidth = this.mDayItemWidth;
        this.mDayFocusInfo.nContentHeight = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_day_item_height);
        this.mDayFocusInfo.nShadowColor = ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_overlay_focus_shadow_color);
        this.mDayFocusInfo.nShadowRadius = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_focus_shadow_radius_size);
        this.mDayFocusInfo.nColor = ContextCompat.getColor(this.mLiveContext.mLiveActivity, R.color.widget_live_overlay_focus_border_color);
        this.mDayFocusInfo.nBorderWidth = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_focus_border_size);
        this.mDayFocusInfo.nCornerRadius = this.mLiveContext.mAppCtx.mResources.getDimensionPixelSize(R.dimen.widget_live_overlay_focus_border_radius_size);
        this.mDayList.setLayoutManager(new LinearLayoutManager(this.mLiveContext.mLiveActivity));
        this.mDayList.setAdapter(new RecyclerView.Adapter<DayViewHolder>() {
            @Override
            public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return new DayViewHolder(LiveEpgView.this.mLiveContext.mAppCtx.mLayoutInflater.inflate(R.layout.widget_live_overlay_epg_view_day_list_item, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(DayViewHolder dayViewHolder, int position) {
                dayViewHolder.bindDate(LiveEpgView.this.mDates.get(position));
            }

            @Override
            public int getItemCount() {
                return LiveEpgView.this.mDates.size();
            }
        });
        // When the day list has focus and its selection changes, the program list jumps so that
        // day's first program is at the top.
        this.mDayList.addSelectionListener(new SimpleRecyclerView.SelectionListener() {
            @Override
            public void onSelectionChanged(int newPos, int oldPos) {
                if (newPos != -1 && LiveEpgView.this.mListActive && LiveEpgView.this.mDayListFocused) {
                    // The lookup is unboxed, so the chosen date needs an entry in
                    // mDayFirstProgramMap. populateLists adds one for each date with at least one
                    // listed program.
                    LiveEpgView.this.mEpgList.selectPosition(LiveEpgView.this.mDayFirstProgramMap.get(LiveEpgView.this.mDates.get(newPos).strDate), SimpleRecyclerView.ScrollAlign.Top);
                }
            }
        });
    }

    /**
     * Acts as a press on the selected row of whichever list has focus. It runs that holder's
     * onClickItem and does nothing when no row is selected.
     */
    public void selectCurrent() {
        if (this.mDayListFocused) {
            com.brivetor.base.RecyclerView.ViewHolderCls viewHolderCls = this.mDayList.getSelectedViewHolder();
            if (viewHolderCls != null) {
                viewHolderCls.onClickItem();
                return;
            }
            return;
        }
        com.brivetor.base.RecyclerView.ViewHolderCls viewHolderCls = this.mEpgList.getSelectedViewHolder();
        if (viewHolderCls != null) {
            viewHolderCls.onClickItem();
        }
    }

    public boolean isShowing() {
        return this.mVisible;
    }

    /**
     * Switches focus between the day list and the program list. Both lists' visible holders are
     * refreshed only on a real change, since each row's look depends on this flag.
     */
    public void setDayListFocused(boolean focused) {
        if (this.mDayListFocused != focused) {
            this.mDayListFocused = focused;
            this.mEpgList.refreshVisibleHolders();
            this.mDayList.refreshVisibleHolders();
        }
    }

    /**
     * Returns the program list's selected item, or null when nothing is selected (index -1).
     */
    public DataEntity.EpgItem getSelectedProgram() {
        int selectedIndex = this.mEpgList.getSelectedIndex();
        if (selectedIndex == -1) {
            return null;
        }
        return this.mPrograms.get(selectedIndex);
    }

    /**
     * Starts opening or closing the panel. onHidden is sent before the state flips, and only when
     * closing. The wrapper is made visible in both cases so the collapse animation can be seen.
     */
    private void setExpanded(boolean expanded) {
        if (this.mExpanded != expanded) {
            if (!expanded) {
                this.mListener.onHidden();
            }
            this.mExpanded = expanded;
            this.mEpgWrapper.setVisibility(View.VISIBLE);
            if (this.mWidthAnimator != null) {
                this.mWidthAnimator.cancel();
            }
            this.mWidthAnimator = new ViewAnimator();
            animateWidth(expanded);
        }
    }

    /**
     * Animates the panel width. Opening grows it to the loading width and turns the arrow to 180
     * degrees. Closing shrinks it to 0, turns the arrow back and fades both lists out. Durations
     * scale with the distance left to travel.
     */
    private void animateWidth(boolean expand) {
        int nAniTime;
        int width = this.mEpgWrapper.getWidth();
        if (expand) {
            this.mFullWidth = false;
            int loadingWidth = this.mLoadingWidth;
            // If the panel is wider than the loading width, for example after a full expand, it is
            // first snapped to 0 with a zero-length animation. The lists are also hidden and their
            // alpha reset.
            if (width > this.mLoadingWidth) {
                if (this.mWidthAnimator != null) {
                    this.mWidthAnimator.cancel();
                }
                this.mWidthAnimator = new ViewAnimator();
                this.mWidthAnimator.interpolator(new LinearInterpolator()).addAnimationBuilder(this.mEpgWrapper).width(width, 0.0f).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        LiveEpgView.this.mEpgListWrapper.setVisibility(View.INVISIBLE);
                        LiveEpgView.this.mDayListWrapper.setVisibility(View.INVISIBLE);
                        LiveEpgView.this.mEpgListWrapper.setAlpha(1.0f);
                        LiveEpgView.this.mDayListWrapper.setAlpha(1.0f);
                    }
                }).duration(0).start();
            }
            width = this.mEpgWrapper.getWidth();
            // Opening time is 400 ms minus the share of the loading width already shown. For
            // example, a 200 px loading width with 50 px shown gives 400 - 100 = 300 ms. A width
            // past the loading width would go negative and falls back to 400.
            nAniTime = (width * 400) / this.mLoadingWidth;
            nAniTime = 400 - nAniTime;
            if (nAniTime < 0) {
                nAniTime = 400;
            }
            if (this.mWidthAnimator != null) {
                this.mWidthAnimator.cancel();
            }
            this.mWidthAnimator = new ViewAnimator();
            this.mWidthAnimator.interpolator(new LinearInterpolator()).addAnimationBuilder(this.mEpgWrapper).width(width, loadingWidth).andAnimate(this.mArrowView).rotation(this.mArrowView.getRotation(), 180.0f).duration(nAniTime).start();
            return;
        }
        // Closing time is proportional to the current width, measured against the full or the
        // loading width. For example, 300 px of a 600 px full panel gives 200 ms.
        nAniTime = this.mFullWidth ? (width * 400) / this.mExpandedWidth : (width * 400) / this.mLoadingWidth;
        // This reuses the animator that setExpanded has just created.
        this.mWidthAnimator.interpolator(new LinearInterpolator()).addAnimationBuilder(this.mEpgWrapper).width(width, 0.0f).andAnimate(this.mArrowView).rotation(this.mArrowView.getRotation(), 0.0f).duration(nAniTime).onStop(new AnimationListener.Stop() {
            @Override
            public void onStop() {
                // When the collapse ends, mFullWidth is cleared. The lists are hidden only if the
                // panel was not reopened while it was shrinking.
                LiveEpgView.this.mFullWidth = false;
                if (!LiveEpgView.this.mExpanded) {
                    LiveEpgView.this.mEpgListWrapper.setVisibility(View.INVISIBLE);
                    LiveEpgView.this.mDayListWrapper.setVisibility(View.INVISIBLE);
                    LiveEpgView.this.mEpgListWrapper.setAlpha(0.0f);
                    LiveEpgView.this.mDayListWrapper.setAlpha(0.0f);
                }
            }
        }).start();
        if (this.mContentFader != null) {
            this.mContentFader.cancel();
        }
        this.mContentFader = new ViewAnimator();
        // The lists fade out over 200 ms, faster than most collapses, so the content disappears
        // before the panel finishes closing.
        this.mContentFader.addAnimationBuilder(this.mEpgListWrapper, this.mDayListWrapper).alpha(1.0f, 0.0f).duration(200).start();
    }

    /**
     * Widens the panel from its current width to the full program-plus-day width over 400 ms,
     * cancelling any width animation still running.
     */
    private void animateToExpandedWidth() {
        int width = this.mEpgWrapper.getWidth();
        if (this.mWidthAnimator != null) {
            this.mWidthAnimator.cancel();
        }
        this.mWidthAnimator = new ViewAnimator();
        this.mWidthAnimator.interpolator(new LinearInterpolator()).addAnimationBuilder(this.mEpgWrapper).width(width, this.mExpandedWidth).duration(400).start();
    }

    /**
     * Fades the spinner in or out over 300 ms, only when the requested state changes.
     */
    public void setLoadingVisible(boolean visible) {
        if (this.mLoading != visible) {
            this.mLoading = visible;
            // The view is made visible before either fade so that a fade-out interrupted by a
            // fade-in still shows.
            this.mLoadingView.setVisibility(View.VISIBLE);
            if (this.mLoadingAnimator != null) {
                this.mLoadingAnimator.cancel();
            }
            this.mLoadingAnimator = new ViewAnimator();
            AnimationBuilder builder = this.mLoadingAnimator.addAnimationBuilder(this.mLoadingView);
            if (visible) {
                builder.alpha(1.0f).duration(300).start();
            } else {
                builder.alpha(0.0f).duration(300).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        // The spinner is removed from layout only if loading was not turned back
                        // on while it faded.
                        if (!LiveEpgView.this.mLoading) {
                            LiveEpgView.this.mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Empties the data lists and both maps, clears the selections and tells both adapters. show
     * calls it before new data is appended by populateLists.
     */
    private void clearLists() {
        this.mPrograms.clear();
        this.mDates.clear();
        this.mDayIndexMap.clear();
        this.mDayFirstProgramMap.clear();
        this.mEpgList.selectPositionScroll(-1, false);
        this.mEpgList.clearSelections();
        this.mDayList.selectPositionScroll(-1, false);
        this.mEpgList.getAdapter().notifyDataSetChanged();
        this.mDayList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Closes the guide if it is visible. It clears the token, timers, spinner, focus flags and
     * channel, collapses the panel and resets the channel view. In record playback it also returns
     * to live.
     */
    public void hide() {
        if (this.mVisible) {
            LogUtility.log("LiveEpgView", "hide");
            // Zeroing the token makes any record load still in flight drop its result.
            this.mShowToken = 0;
            // The channel is kept before mChannelInfo is cleared, because record playback needs it
            // to return to live.
            DataEntity.ChannelIdInfoCls shownChannel = this.mChannelInfo;
            this.mLiveContext.mAppCtx.mHandler.removeCallbacks(this.mHideRunnable);
            setLoadingVisible(false);
            this.mVisible = false;
            this.mListActive = false;
            this.mDayListFocused = false;
            this.mChannelInfo = null;
            this.mEpgList.refreshVisibleHolders();
            this.mDayList.refreshVisibleHolders();
            // Collapsing sends onHidden to the listener.
            setExpanded(false);
            if (this.mLiveContext.liveType == LiveContext.eLiveType.Record) {
                this.mLiveContext.playLive(shownChannel, true);
            }
            this.mLiveContext.mLiveOverLayView.liveChannelView.resetChannel();
            // mFullWidth still holds its value from before the collapse, because animateWidth only
            // clears it in the animation's stop callback.
            if (this.mLongLayout && this.mFullWidth) {
                this.mLiveContext.mLiveOverLayView.liveChannelView.restoreChannel();
            }
        }
    }

    /**
     * Replaces any pending hide with one that fires after 1000 ms.
     */
    private void scheduleHide() {
        this.mLiveContext.mAppCtx.mHandler.removeCallbacks(this.mHideRunnable);
        this.mLiveContext.mAppCtx.mHandler.postDelayed(this.mHideRunnable, 1000);
    }

    public DataEntity.ChannelIdInfoCls getChannelInfo() {
        return this.mChannelInfo;
    }

    /**
     * Opens the guide for a channel. Calling it again for the channel already shown does nothing.
     * Guide data is read from the cache right away. For recordable channels, recordings are loaded
     * from the server and merged in before the lists are filled.
     */
    public void show(DataEntity.ChannelIdInfoCls channelIdInfoCls) {
        if (!this.mVisible || this.mChannelInfo != channelIdInfoCls) {
            LogUtility.log("LiveEpgView", "show");
            // Each show gets a new token. The record callback compares against it, so a later show
            // or a hide cancels this load's effect.
            this.mShowToken = ++sShowSerial;
            setLoadingVisible(false);
            this.mVisible = true;
            this.mEmptyView.setVisibility(View.GONE);
            this.mLiveContext.mAppCtx.mHandler.removeCallbacks(this.mHideRunnable);
            this.mChannelInfo = channelIdInfoCls;
            // Temporary lists that loadEpgData fills. They are merged or passed to populateLists,
            // which copies them into mDates and mPrograms.
            ArrayList<DataEntity.DateCls> dates = new ArrayList<>();
            ArrayList<DataEntity.EpgItem> programs = new ArrayList<>();
            // The guide comes from the data center cache by channel id. With no cache, mChannelEpg
            // stays null.
            this.mChannelEpg = null;
            if (this.mLiveContext.mAppCtx.mDataCenter.epgCache != null) {
                this.mChannelEpg = this.mLiveContext.mAppCtx.mDataCenter.epgCache.epgMap.get(channelIdInfoCls.strChannelId);
            }
            this.mCurrentProgram = null;
            clearLists();
            setDayListFocused(false);
            setExpanded(true);
            // Fills the temporary lists from the program airing now to the end of the cached
            // guide.
            loadEpgData(dates, programs);
            // With neither guide programs nor recordings available, the lists are filled empty.
            // This shows the empty view and the panel closes itself a second later.
            if (programs.size() != 0 || this.mChannelInfo.bRecord) {
                if (this.mChannelInfo.bRecord) {
                    final ArrayList<DataEntity.DateCls> recordDates = new ArrayList<>();
                    final ArrayList<DataEntity.EpgItem> recordPrograms = new ArrayList<>();
                    // The spinner shows while the recording request is in flight, and the listener
                    // is told a load has started.
                    setLoadingVisible(true);
                    final int showToken = this.mShowToken;
                    this.mListener.onLoadStart();
                    loadRecordData(recordDates, recordPrograms, new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if the guide was hidden or reopened since this load
                            // began.
                            if (showToken != LiveEpgView.this.mShowToken) {
                                LogUtility.log("LiveEpgView", "loadRecordData cancel");
                                return;
                            }
                            LiveEpgView.this.setLoadingVisible(false);
                            if (LiveEpgView.this.mVisible) {
                                // Recordings come first, then the guide programs. Guide dates are
                                // appended, except the one whose date string equals the last
                                // recording day, so that day appears once in the day list.
                                if (recordPrograms.size() > 0) {
                                    DataEntity.EpgItem epgItem;
                                    recordPrograms.addAll(programs);
                                    DataEntity.DateCls lastRecordDate = recordDates.get(recordDates.size() - 1);
                                    Iterator<DataEntity.DateCls> it = dates.iterator();
                                    while (it.hasNext()) {
                                        DataEntity.DateCls guideDate = it.next();
                                        if (!lastRecordDate.strDate.equals(guideDate.strDate)) {
                                            recordDates.add(guideDate);
                                        }
                                    }
                                    // With guide data, the program airing now is marked current
                                    // and selected. Without it, the first recording of the latest
                                    // recording day is selected instead.
                                    if (programs.size() > 0) {
                                        DataEntity.EpgProgram epgProgram = (DataEntity.EpgProgram) programs.get(0);
                                        epgItem = epgProgram;
                                        LiveEpgView.this.mCurrentProgram = epgProgram;
                                    } else {
                                        epgItem = lastRecordDate.programs.get(0);
                                    }
                                    // Day maps are keyed by date string, so guide programs on the
                                    // merged day still find that day's single row.
                                    LiveEpgView.this.populateLists(recordDates, recordPrograms, epgItem);
                                    return;
                                }
                                // No recordings came back, whether the request failed or returned
                                // none. The guide alone is shown, as for a channel without
                                // recordings.
                                DataEntity.EpgProgram epgProgram = null;
                                if (programs.size() > 0) {
                                    epgProgram = (DataEntity.EpgProgram) programs.get(0);
                                    LiveEpgView.this.mCurrentProgram = epgProgram;
                                }
                                LiveEpgView.this.populateLists(dates, programs, epgProgram);
                            }
                        }
                    });
                    return;
                }
                // A channel without recordings shows the guide directly, with the program airing
                // now marked current and selected.
                DataEntity.EpgProgram epgProgram = null;
                if (programs.size() > 0) {
                    epgProgram = (DataEntity.EpgProgram) programs.get(0);
                    this.mCurrentProgram = epgProgram;
                }
                populateLists(dates, programs, epgProgram);
                return;
            }
            populateLists(dates, programs, null);
        }
    }

    /**
     * Appends the given dates and programs to the lists, builds both day maps and notifies the
     * adapters. With programs, it widens the panel, selects epgItem and fades the lists in. With
     * none, it shows the empty view and schedules a hide.
     */
    public void populateLists(ArrayList<DataEntity.DateCls> dates, ArrayList<DataEntity.EpgItem> programs, DataEntity.EpgItem epgItem) {
        this.mDates.addAll(dates);
        this.mPrograms.addAll(programs);
        // For each day, its row index is recorded, along with the index of the first of its
        // programs that is in mPrograms. A day with no listed programs gets no entry in
        // mDayFirstProgramMap.
        int size = this.mDates.size();
        for (int i = 0; i < size; i++) {
            DataEntity.DateCls dateCls = this.mDates.get(i);
            this.mDayIndexMap.put(dateCls.strDate, i);
            Iterator<DataEntity.EpgItem> it = dateCls.programs.iterator();
            while (it.hasNext()) {
                int firstProgramIndex = this.mPrograms.indexOf(it.next());
                if (firstProgramIndex != -1) {
                    this.mDayFirstProgramMap.put(dateCls.strDate, firstProgramIndex);
                    break;
                }
            }
        }
        this.mDayList.getAdapter().notifyDataSetChanged();
        this.mEpgList.getAdapter().notifyDataSetChanged();
        // Any program at all makes the list active and expands the panel to full width with the
        // day list.
        if (this.mPrograms.size() > 0) {
            this.mFullWidth = true;
            this.mListActive = true;
            animateToExpandedWidth();
            if (this.mLongLayout) {
                this.mLiveContext.mLiveOverLayView.liveChannelView.onEpgShown();
            }
            this.mLiveContext.mLiveOverLayView.liveChannelView.refreshChannel();
            // The index comes from the passed list, which matches mPrograms because show clears
            // that list first. A null epgItem selects the first row.
            int index = 0;
            if (epgItem != null) {
                index = programs.indexOf(epgItem);
            }
            this.mEpgList.selectPositionScroll(index, true);
            // Only a guide program is checked as the current item. A recording target is just
            // selected and scrolled to.
            if ((epgItem instanceof DataEntity.EpgProgram)) {
                this.mEpgList.setItemSelected(index, true);
            }
            this.mListener.onContentChanged(true);
            if (this.mContentFader != null) {
                this.mContentFader.cancel();
            }
            this.mContentFader = new ViewAnimator();
            this.mEpgWrapper.setVisibility(View.VISIBLE);
            this.mEpgListWrapper.setVisibility(View.VISIBLE);
            this.mDayListWrapper.setVisibility(View.VISIBLE);
            this.mEpgListWrapper.setAlpha(0.0f);
            this.mDayListWrapper.setAlpha(0.0f);
            // Both lists start transparent and fade in over 300 ms after a 200 ms delay, while the
            // panel widens.
            this.mContentFader.addAnimationBuilder(this.mEpgListWrapper, this.mDayListWrapper).alpha(0.0f, 1.0f).duration(300).startDelay(200).start();
            return;
        }
        // No programs: the empty message fades in, the panel closes after a second, and the
        // listener is told there is no content.
        this.mEmptyView.setVisibility(View.VISIBLE);
        ViewAnimator.animate(this.mEmptyView).alpha(0.0f, 1.0f).duration(300).start();
        scheduleHide();
        this.mListener.onContentChanged(false);
    }

    /**
     * Fills the given lists from the cached guide. It finds the program airing at the current
     * time, takes every date from that program's day to the last day, and follows the nextProgram
     * chain to the end. Nothing is added when no current program is found.
     */
    private void loadEpgData(ArrayList<DataEntity.DateCls> dates, ArrayList<DataEntity.EpgItem> programs) {
        LogUtility.log("LiveEpgView", "loadEpgData");
        DataEntity.EpgProgram currentProgram = this.mLiveContext.mAppCtx.mDataCenter.findEpgProgram(this.mChannelEpg, AppContext.getDate());
        if (currentProgram != null) {
            dates.addAll(this.mChannelEpg.dates.subList(this.mChannelEpg.dates.indexOf(currentProgram.mDateCls), this.mChannelEpg.dates.size()));
            // The chain is followed until nextProgram is null, so the list runs from now to the
            // last cached program.
            while (currentProgram != null) {
                programs.add(currentProgram);
                currentProgram = currentProgram.nextProgram;
            }
        }
    }

    /**
     * Requests the channel's recordings and fills the given lists, then always runs the callback,
     * on success or failure. On failure the lists stay empty.
     */
    private void loadRecordData(final ArrayList<DataEntity.DateCls> dates, final ArrayList<DataEntity.EpgItem> programs, final Runnable runnable) {
        LogUtility.log("LiveEpgView", "loadRecordData");
        ApiServer.classType<ApiEntity.DateArrayInfoCls> callback = new ApiServer.classType<ApiEntity.DateArrayInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<ApiEntity.DateArrayInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                if (isOK) {
                    ArrayList<DataEntity.DateCls> serverDates = response.mType.mDateClsArry;
                    // Walks the server days backwards and inserts each at the front, so the final
                    // order matches the server's. For example, [D1, D2] becomes [D2] and then [D1,
                    // D2]. Each day's programs are prepended the same way.
                    int i = serverDates.size() - 1;
                    while (i >= 0) {
                        DataEntity.DateCls dateCls = serverDates.get(i);
                        dates.add(0, dateCls);
                        programs.addAll(0, dateCls.programs);
                        i--;
                    }
                    runnable.run();
                    return;
                }
                runnable.run();
            }
        };
        // Uses the channel shown when the request is made. The show token in the callback guards
        // against later channel changes.
        this.mLiveContext.mAppCtx.mApiServer.apiServerRecords(this.mChannelInfo.strChannelId, callback);
    }

    /**
     * This plays the recording before the playing one, or live when it has none.
     * mStreamInfoArrayCls must not be null.
     */
    public void playPreviousRecording() {
        // The channel and stream come from what is playing now, not from the channel shown in the
        // guide.
        DataEntity.ChannelIdInfoCls channel = this.mLiveContext.mChannelIdInfoCls;
        DataEntity.StreamInfoArrayCls stream = this.mLiveContext.mStreamInfoArrayCls;
        if (stream.mPrevRecord != null) {
            this.mLiveContext.playStream(channel, stream.mPrevRecord, true);
        } else {
            this.mLiveContext.playLive(channel, true);
        }
    }

    /**
     * This plays the recording after the playing one, or live when it has none.
     * mStreamInfoArrayCls must not be null.
     */
    public void playNextRecording() {
        DataEntity.ChannelIdInfoCls channel = this.mLiveContext.mChannelIdInfoCls;
        DataEntity.StreamInfoArrayCls stream = this.mLiveContext.mStreamInfoArrayCls;
        if (stream.mNextRecord != null) {
            this.mLiveContext.playStream(channel, stream.mNextRecord, true);
        } else {
            this.mLiveContext.playLive(channel, true);
        }
    }

    /**
     * Handles remote keys and returns whether the key was consumed. While the list is active, up
     * and down go to the focused list. Left leaves the day list or closes the guide. Right enters
     * the day list if there are days.
     */
    public boolean onKeyDown(int keyCode) {
        // Up and down are always consumed while the list is active, even at the list ends.
        if (this.mListActive) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (this.mDayListFocused) {
                    this.mDayList.keyTapped(keyCode);
                } else {
                    this.mEpgList.keyTapped(keyCode);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (this.mDayListFocused) {
                    this.mDayList.keyTapped(keyCode);
                } else {
                    this.mEpgList.keyTapped(keyCode);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (this.mDayListFocused) {
                    setDayListFocused(false);
                } else {
                    hide();
                }
                return true;
            } else if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || this.mDayListFocused || this.mDates.size() <= 0) {
                return false;
            } else {
                setDayListFocused(true);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        } else {
            // When the list is not active, back and right pass through untouched. Any other key
            // closes the guide, and only left is also consumed.
            hide();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return true;
            }
            return false;
        }
    }
}
