/*
 * Offers the audio tracks and subtitle tracks of a video in two lists and reports the chosen track
 * label through a SelectionListener. newInstance packs the track labels and the current audio and
 * subtitle names into the fragment arguments, onCreate reads them back, and onCreateView builds
 * both lists from them. Left and right keys pick the active list through subsListFocused, up and
 * down move within it, and a click on the root view picks the selected item of that list, calls
 * the listener and dismisses. With no listener set, a pick only dismisses.
 */
package com.brivetor.dialogs;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.Dialog;
import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.ShadowUtility;
import com.brivetor.utility.Utility;

import java.util.ArrayList;

public class VodOptionsDialog extends Dialog {

    private static final String TAG = "VodSettingDialog";

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String TRACKS_LIST = "AudioAndSubs";
    private static final String CURRENT_AUDIO = "CurrentAudioLanguage";
    private static final String CURRENT_SUBS = "CurrentSubsLanguage";

    private View viewDialog;
    public View layoutContent;
    private TextView tvTitle;
    private TextView tvTitleSubs;
    public SimpleRecyclerView recyclerView;
    public SimpleRecyclerView recyclerViewSubs;
    /**
     * Audio entries in display order; a matched current track sits first.
     */
    public ArrayList<ItemBO> itemsList;
    /**
     * Subtitle entries, plus a Subs OFF entry when any subtitle track exists.
     */
    public ArrayList<ItemBO> itemsListSubs;
    public ShadowUtility.ContentInfoCls contentInfoCls;
    public SelectionListener mListener;

    ArrayList<String> tracksList;
    String currentAudio;
    String currentSubs;

    public VodOptionsDialog() {
    }

    /**
     * Arguments stored in the Bundle are restored by the framework when the fragment is recreated
     * through the no-argument constructor, which constructor parameters would not be.
     */
    public static VodOptionsDialog newInstance(ArrayList<String> tracksList, String currentAudio, String currentSubs) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(TRACKS_LIST, tracksList);
        bundle.putString(CURRENT_AUDIO, currentAudio);
        bundle.putString(CURRENT_SUBS, currentSubs);

        VodOptionsDialog fragment = new VodOptionsDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.Dialog);

        // setupRecyclerView iterates tracksList, so the dialog needs arguments from newInstance
        // with a non-null list.
        if (getArguments()!= null) {
            tracksList = getArguments().getStringArrayList(TRACKS_LIST);
            currentAudio = getArguments().getString(CURRENT_AUDIO);
            currentSubs = getArguments().getString(CURRENT_SUBS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewDialog = inflater.inflate(R.layout.dialog_vod_options, container ,false);
        layoutContent = viewDialog.findViewById(R.id.content);
        tvTitle = viewDialog.findViewById(R.id.title);
        tvTitle.setText("Audio Tracks");
        tvTitleSubs = viewDialog.findViewById(R.id.titleSubs);
        tvTitleSubs.setText("Subtitles");
        recyclerView = viewDialog.findViewById(R.id.list);
        recyclerViewSubs = viewDialog.findViewById(R.id.listSubs);
        setupRecyclerView();

        // Paints the panel background from layoutContent's own width and height: a grey border,
        // rounded corners, black fill and black shadow, drawn by ShadowUtility.
        Utility.runRunable(layoutContent, new Runnable()
        {
            @Override
            public void run()

            {
                ShadowUtility.ContentInfoCls widgetContentInfoCls = new ShadowUtility.ContentInfoCls();
                widgetContentInfoCls.nContentWidth = layoutContent.getWidth();
                widgetContentInfoCls.nContentHeight = layoutContent.getHeight();

                    widgetContentInfoCls.nColor = Color.parseColor("#bababa");
                    widgetContentInfoCls.nBorderWidth = mAppCtx.getRealDensity(1);
                    widgetContentInfoCls.nCornerRadius = mAppCtx.getRealDensity(4);
                    widgetContentInfoCls.nFillColor = Color.BLACK;
                    widgetContentInfoCls.nShadowColor = Color.BLACK;
                    ShadowUtility.setBkgWithContentInfo(layoutContent, widgetContentInfoCls);

            }
        });

        // On touch devices, a tap on the background closes the dialog. Otherwise the root view is
        // made focusable, and a click activates the selected item of the active list (the subtitle
        // list after RIGHT, else the audio list), which calls the listener and dismisses.
        if (mAppCtx.mDataCenter.isSupportTouch()){
            viewDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else{
            viewDialog.setFocusable(true);
            viewDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both lists are checked, but subsListFocused lets at most one of them act; a
                    // list with no selected holder does nothing.
                    ItemViewHolder currentVH = (ItemViewHolder) recyclerView.getSelectedViewHolder();
                    if (currentVH != null && !subsListFocused) {
                        currentVH.onClickItem();
                    }
                    currentVH = (ItemViewHolder) recyclerViewSubs.getSelectedViewHolder();
                    if (currentVH != null && subsListFocused) {
                        currentVH.onClickItem();
                    }
                }
            });
        }

        return viewDialog;
    }
    private void setupRecyclerView()
    {
        // Focus highlight shared by every item holder; each ItemViewHolder constructor reads it,
        // so it must exist before the adapters create holders.
        contentInfoCls = new ShadowUtility.ContentInfoCls();
        contentInfoCls.nContentWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_timezonesetting_list_item_width);
        contentInfoCls.nContentHeight = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_timezonesetting_list_item_height);
        contentInfoCls.nShadowColor = ContextCompat.getColor(mAppCtx.mApplication, R.color.dialog_setting_menu_item_focus_shadow_color);
        contentInfoCls.nFillColor = Color.parseColor("#20ffffff");
        contentInfoCls.nColor = ContextCompat.getColor(mAppCtx.mApplication, R.color.dialog_setting_menu_item_focus_border_color);
        contentInfoCls.nBorderWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_focus_border_size);
        contentInfoCls.nShadowRadius = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_focus_shadow_radius_size);

        itemsList = new ArrayList<>();
        itemsListSubs = new ArrayList<>();
        boolean doWeHaveSubs = false;
        // the current audio / subtitle track goes to the top of its list
        for ( String item : tracksList) {
            if (item.toLowerCase().contains("audio")) {
                if (null!=currentAudio && item.toLowerCase().contains(currentAudio)) {
                    itemsList.add(0, new ItemBO(item.replace(" ",""), item));
                } else {
                    itemsList.add(new ItemBO(item.replace(" ",""), item));
                }
            } else if (item.toLowerCase().contains("sub")) {
                doWeHaveSubs = true;
                if (null!=currentSubs && item.toLowerCase().contains(currentSubs)) {
                    itemsListSubs.add(0, new ItemBO(item.replace(" ",""), item));
                } else {
                    itemsListSubs.add( new ItemBO(item.replace(" ",""), item));
                }
            }
        }
        // Subs OFF goes first when currentSubs is null or contains off, and last otherwise; for
        // example, currentSubs english puts it at the end.
        if (doWeHaveSubs) {
            if (null!=currentSubs && !currentSubs.contains("off")) {
                itemsListSubs.add( new ItemBO("subsOff", "Subs OFF"));
            } else {
                itemsListSubs.add(0, new ItemBO("subsOff", "Subs OFF"));
            }
        }
        // Each list shows at most 10 rows: 40-pixel items with 5-pixel margins give 50-pixel rows,
        // so 3 audio tracks make the list 3 × 50 + 10 = 160 pixels tall, and 15 tracks are capped
        // at 510.
        int nRowHeight  = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_timezonesetting_list_item_height) + 2 * mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_timezonesetting_list_item_vmargin);
        int audioRows = Math.min(itemsList.size(), 10);
        recyclerView.getLayoutParams().height = audioRows * nRowHeight + 2 * mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_timezonesetting_list_item_vmargin);
        recyclerView.setItemHeight(nRowHeight);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        int subsRows = Math.min(itemsListSubs.size(), 10);
        recyclerViewSubs.getLayoutParams().height = subsRows * nRowHeight + 2 * mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_timezonesetting_list_item_vmargin);
        recyclerViewSubs.setItemHeight(nRowHeight);
        recyclerViewSubs.setLayoutManager(new LinearLayoutManager(mActivity));
        // The two adapters differ only in the list they read.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<ItemViewHolder>() {
            @Override
            public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemViewHolder(mAppCtx.mLayoutInflater.inflate(R.layout.dialog_vod_options_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position) {
               holder.bindView(itemsList.get(position));
            }

            @Override
            public int getItemCount() {
                return itemsList.size();
            }
        };
        RecyclerView.Adapter adapterSubs = new RecyclerView.Adapter<ItemViewHolder>() {
            @Override
            public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemViewHolder(mAppCtx.mLayoutInflater.inflate(R.layout.dialog_vod_options_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position) {
                holder.bindView(itemsListSubs.get(position));
            }

            @Override
            public int getItemCount() {
                return itemsListSubs.size();
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerViewSubs.setAdapter(adapterSubs);

        // Selects the first item whose key equals the value from getStrTimeZone, or index 0 when
        // none does; the matched current track was put at index 0 above.
        Utility.runRunable(recyclerView ,new Runnable()
        {
            @Override
            public void run() {
                int selectedItemIndex = 0;
                String selectedValue = mAppCtx.mDataCenter.getStrTimeZone();
                for (int i = 0; i < itemsList.size(); i++) {
                    if (itemsList.get(i).key.equals(selectedValue)) {
                        selectedItemIndex = i;
                        break;
                    }
                }
                recyclerView.selectPositionScroll(selectedItemIndex, true);
            }
        });

        // Same search over the subtitle list.
        Utility.runRunable(recyclerViewSubs ,new Runnable()
        {
            @Override
            public void run() {
                int selectedItemIndex = 0;
                String selectedValue = mAppCtx.mDataCenter.getStrTimeZone();
                for (int i = 0; i < itemsListSubs.size(); i++) {
                    if (itemsListSubs.get(i).key.equals(selectedValue)) {
                        selectedItemIndex = i;
                        break;
                    }
                }
                recyclerViewSubs.selectPositionScroll(selectedItemIndex, true);
            }
        });
    }

    /**
     * Shared by both lists; the list a click belongs to is taken from subsListFocused, not from
     * the holder.
     */
    private class ItemViewHolder extends com.brivetor.base.RecyclerView.ViewHolderCls<ItemBO>
    {
        public TextView tvText;
        public ItemViewHolder(View view) {

            super(view);

            tvText = view.findViewById(R.id.text);

            Drawable drawable = ShadowUtility.contentInfoToDrawable(mAppCtx.mApplication, contentInfoCls);

            // Only the selected and pressed states get the highlight; any other state has no
            // background.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);

            Utility.setBackground(view, stateListDrawable);

            // Each holder starts in the selected state, so it shows the highlight from creation.
            view.setSelected(true);
        }

        public void bindView(ItemBO itemBO) {
            mItemData = itemBO;
            tvText.setText(mItemData.value);
        }

        @Override
        public void onSelected() {
            ViewAnimator.animate(itemView)
                    .scaleX(1.015f)
                    .scaleY(1.015f)
                    .duration(200)
                    .start();
            // Both lists are redrawn on the next animation frame while the item scales to 101.5%.
            ViewCompat.postInvalidateOnAnimation(recyclerView);
            ViewCompat.postInvalidateOnAnimation(recyclerViewSubs);
        }

        @Override
        public void onDeselected() {
            ViewAnimator.animate(itemView)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .duration(200)
                    .start();
        }
        @Override
        public void onClickItem()
        {
            LogUtility.log("TimeZoneSettingDialog", "ViewHolder onClick "+mItemData.value);

            // The label goes out lowercased: Subs OFF arrives as subs off, with isSubs true when
            // the subtitle list is active.
            if (mListener != null) {
                mListener.onSelect(mItemData.value.toLowerCase(), subsListFocused);
            }
            dismiss();
        }
    }

    /**
     * key is the label with spaces removed and is what the initial selection matches; value is the
     * shown label and what the listener receives.
     */
    private static class ItemBO {
        public String key;
        public String value;
        public ItemBO(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setListener(SelectionListener listener) {
        mListener = listener;
    }

    /**
     * onSelect has an empty body, so a subclass overrides only what it needs. label receives
     * the track label.
     */
    public static class SelectionListener {
        public void onSelect(String label, boolean isSubs) {
        }
    }

    /**
     * Chooses the active list for up, down and clicks; it starts false, so the audio list is
     * active first.
     */
    boolean subsListFocused;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // All four arrows are consumed: right and left only switch lists without moving either
        // selection, and up and down go to the active list; any other key, centre included, falls
        // to the base class.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)
                || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // right/left switch between the audio and subtitle lists
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) subsListFocused = true;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) subsListFocused = false;
            else if (subsListFocused) recyclerViewSubs.keyTapped(keyCode);
            else recyclerView.keyTapped(keyCode);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
