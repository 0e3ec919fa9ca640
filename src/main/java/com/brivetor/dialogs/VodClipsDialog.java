/*
 * Shows the clips of a video-on-demand item as a grid of numbered tiles and reports the chosen
 * clip through a PlayClipsCls listener when the dialog closes. A caller first stores the clip list
 * with setVodInfoClsFuction, or with setVodInfoClsFuctionMe to narrow it to one season, and
 * registers the listener with playClipFunc. onCreateView then sizes the grid from that list and
 * scrolls to the current clip. Picking a tile stores its clip in mGetClipIdInfoCls and dismisses
 * the dialog, and onDismiss hands that field to the listener. mVodInfoCls must be set before the
 * view is created, since setupClipList and the adapter read it.
 */
package com.brivetor.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.Dialog;
import com.brivetor.base.RecyclerView;
import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.Utility;

import java.text.MessageFormat;
import java.util.ArrayList;

public class VodClipsDialog extends Dialog
{
    /**
     * The clip handed to the listener in onDismiss; onClickItem overwrites it with the picked
     * clip, so if nothing is picked it keeps its earlier value, null by default.
     */
    public DataEntity.GetClipIdInfoCls mGetClipIdInfoCls;
    private View mVodView;
    /**
     * Source of the grid: the adapter, the page label and the initial scroll all read mClipList
     * from it.
     */
    public DataEntity.VodInfoCls mVodInfoCls;
    public TextView mTextView;
    public SimpleRecyclerView mSimpleRecyclerView;

    /**
     * Keeps the given object by reference with its full clip list, so a later change by the caller
     * to that list shows in the dialog, apart from the item count fixed in setupClipList.
     */
    public void setVodInfoClsFuction(DataEntity.VodInfoCls vodInfoCls) {
        mVodInfoCls = vodInfoCls;
    }

    /**
     * Builds a new VodInfoCls whose mClipList holds only the clips with the same strSeasonId as
     * the given clip, in their original order. The parameter hides the field of the same name, so
     * the field mGetClipIdInfoCls is left unchanged.
     */
    public void setVodInfoClsFuctionMe(DataEntity.VodInfoCls vodInfoCls,
                                       DataEntity.GetClipIdInfoCls mGetClipIdInfoCls) {
        mVodInfoCls = new DataEntity.VodInfoCls();
        // seasonId must not be null, since equals is called on it; a clip whose strSeasonId is
        // null never matches.
        String seasonId = mGetClipIdInfoCls.strSeasonId;
        ArrayList<DataEntity.GetClipIdInfoCls> seasonClips = new ArrayList<DataEntity.GetClipIdInfoCls>();
        // Cloning and then clearing gives an empty ArrayList that is separate from
        // vodInfoCls.mClipList, so adding to it leaves the source list untouched.
        seasonClips = (ArrayList<DataEntity.GetClipIdInfoCls>) vodInfoCls.mClipList.clone();
        seasonClips.clear();
        // keep only the clips of the same season as the given clip
        for(int i=0; i<vodInfoCls.mClipList.size(); i++) {
            DataEntity.GetClipIdInfoCls clip
                    = vodInfoCls.mClipList.get(i);
            // Example: with clips from seasons A, B, A, C and a given clip from A, the new list
            // holds the first and third clips.
            if (seasonId.equals(clip.strSeasonId)) {
                seasonClips.add(clip);
            }
        }
        // Only mClipList is filled in; every other field of the new VodInfoCls keeps its default.
        mVodInfoCls.mClipList = seasonClips;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setupClipList needs both mTextView and mSimpleRecyclerView, so these lookups must come
        // before it.
        mVodView = inflater.inflate(R.layout.dialog_vodclips, container, false);
        mTextView = mVodView.findViewById(R.id.pageno);
        mSimpleRecyclerView= mVodView.findViewById(R.id.clip_list);
        setupClipList();
        // Without touch, the root view takes focus and a click on it acts on the grid's selected
        // tile, the same path as centre or Enter in onKeyDown.
        if (!mAppCtx.mDataCenter.isSupportTouch()){
            mVodView.setFocusable(true);
            mVodView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    RecyclerView.ViewHolderCls currentVH = mSimpleRecyclerView.getSelectedViewHolder();
                    if (currentVH != null) {
                        currentVH.onClickItem();
                    }
                }
            });
        }
        // Scrolls the grid to the clip that the data center reports as current; indexOf compares
        // with equals and returns -1 when that clip is not in this list.
        Utility.runRunable(mSimpleRecyclerView ,new Runnable()
        {
            @Override
            public void run() {
                // The clip's place in mClipList, which holds one season's clips after
                // setVodInfoClsFuctionMe.
                mSimpleRecyclerView.selectPositionScroll(mVodInfoCls.mClipList.indexOf(mAppCtx.mDataCenter.getClipIdFromVodInfo(mVodInfoCls)) ,false);
            }
        });
        // On touch devices a tap on the dialog closes it; without touch the click picks, as above.
        if (mAppCtx.mDataCenter.isSupportTouch())
            mVodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        return mVodView;
    }

    /*
     * Nested Public Scope --------------------------------------------------------------------- */

    public interface PlayClipsCls {
        public void playClipId(DataEntity.GetClipIdInfoCls getClipIdInfoCls);
    }

    private PlayClipsCls playClipsListener;

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void playClipFunc(PlayClipsCls playCls) {
        playClipsListener = playCls;
    }

    /*
     * Instance Private Scope ------------------------------------------------------------------ */

    private class ClipViewHolder extends RecyclerView.ViewHolderCls<DataEntity.GetClipIdInfoCls> {
        private ViewAnimator cViewAnimator;
        public TextView cTextView;

        public ClipViewHolder(View itemView) {
            super(itemView);
            cTextView = itemView.findViewById(R.id.text);
        }
        /**
         * Moves the selection onto this tile, records its clip in mGetClipIdInfoCls and dismisses,
         * after which onDismiss passes that clip on.
         */
        public void onClickItem() {
            mSimpleRecyclerView.selectPositionScroll(getAdapterPosition(), false);

            mGetClipIdInfoCls = mItemData;
            dismiss();
        }
        /**
         * The label is 1-based: with AppContext.useClipIndex set, nIndex 0 shows as 1; otherwise
         * nEpisodeIndex is shown the same way.
         */
        public void setNumber(DataEntity.GetClipIdInfoCls clip) {
            mItemData = clip;
            if(AppContext.useClipIndex)
                cTextView.setText(String.valueOf(mItemData.nIndex + 1));
            else
                cTextView.setText(String.valueOf(mItemData.nEpisodeIndex + 1));
            float curProgress = mAppCtx.mDataCenter.getClipProgress(mItemData);
            // a partly watched clip is shown as activated
            cTextView.setActivated(!(curProgress <= 0 || curProgress >= 1));
        }
        /**
         * Cancels any running scale animation first, so a quick select and deselect does not leave
         * two animators driving the same tile; the selected tile grows to 110% in 200 ms.
         */
        public void onSelected() {
            if (cViewAnimator != null) {
                cViewAnimator.cancel();
            }
            cViewAnimator = new ViewAnimator();
            cViewAnimator.addAnimationBuilder(itemView)
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .duration(200)
                    .start();
        }
        /**
         * Returns the tile to normal size in the same way, again cancelling any running animation.
         */
        public void onDeselected() {
            if (cViewAnimator != null) {
                cViewAnimator.cancel();
            }
            cViewAnimator = new ViewAnimator();
            cViewAnimator.addAnimationBuilder(itemView)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .duration(200)
                    .start();
        }
    }

    /**
     * Columns are as many tiles as fit in 70% of the screen width, capped by the clip count; rows
     * are the ceiling of clips over columns, capped at three so longer lists scroll.
     */
    private void setupClipList() {
        mSimpleRecyclerView.setChoiceMode(1);
        int clipItemHMargin = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_hmargin);
        int clipItemVMargin = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_vmargin);
        int clipItemWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_width);
        int clipItemHeight = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_height);
        final int nItemsCount = mVodInfoCls.mClipList.size() ;

        float clipsGridWidth = mAppCtx.mDesplayMetrics.widthPixels * 0.7f;
        // Example: a 1920-pixel screen gives 1344 pixels; 100-pixel tiles with 10-pixel margins
        // take 120 each, so 11 columns fit.
        int maxItemsInRow = (int)(clipsGridWidth / (clipItemWidth + clipItemHMargin * 2));
        maxItemsInRow = Math.min(maxItemsInRow, nItemsCount);

        int itemsRemainder = nItemsCount % maxItemsInRow;
        // Ceiling division: 25 clips in 11 columns leave a remainder of 3, giving 2 + 1 = 3 rows,
        // while 22 clips give exactly 2.
        int maxRowsCount = (itemsRemainder > 0) ? (nItemsCount / maxItemsInRow) + 1 : (nItemsCount / maxItemsInRow);
        maxRowsCount = Math.min(maxRowsCount, 3);

        ViewGroup.LayoutParams params = mSimpleRecyclerView.getLayoutParams();
        // The view is sized to whole tiles: 11 columns of 120 pixels make it 1320 wide, and three
        // rows of 40-pixel tiles with 10-pixel margins make it 180 high.
        params.width = (clipItemWidth + clipItemHMargin * 2) * maxItemsInRow;
        params.height = (clipItemHeight + clipItemVMargin * 2) * maxRowsCount;

        // The column count matches the width computed above, so each full row fills the view.
        mSimpleRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, maxItemsInRow));
        mSimpleRecyclerView.setAdapter(new androidx.recyclerview.widget.RecyclerView.Adapter<ClipViewHolder>() {
            @Override
            public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ClipViewHolder(mAppCtx.mLayoutInflater.inflate(R.layout.dialog_vodclips_clip_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ClipViewHolder holder, int position) {
                holder.setNumber(mVodInfoCls.mClipList.get(position));
            }

            @Override
            public int getItemCount() {
                // The count is taken once, during setup, so later changes to mClipList are not
                // reflected here.
                return nItemsCount;
            }
        });
        // Keeps the page label in step with the selection: index 4 of 12 clips reads EPISODE:
        // 5/12, and no selection (-1) shows 1.
        mSimpleRecyclerView.addSelectionListener(new SimpleRecyclerView.SelectionListener() {
            @Override
            public void onSelectionChanged(int newPos, int oldPos) {
                final int selected= mSimpleRecyclerView.getSelectedIndex();
                mTextView.setText("EPISODE: "+MessageFormat.format("{0}/{1}", (selected == -1) ? 1 : selected + 1, mVodInfoCls.mClipList.size()));
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passes mGetClipIdInfoCls to the listener on each dismissal, whether or not a tile was
        // picked.
        super.onDismiss(dialog);
        if (playClipsListener != null) {
            playClipsListener.playClipId(mGetClipIdInfoCls);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The grid handles its own navigation keys first, and a key it consumes stops here; centre
        // and Enter are always consumed, even with no tile selected, and any other key goes to the
        // base class.
        if(mSimpleRecyclerView.keyTapped(keyCode)) {
            return true;
        }else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                || (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            RecyclerView.ViewHolderCls currentVH = mSimpleRecyclerView.getSelectedViewHolder();
            if (currentVH != null) {
                currentVH.onClickItem();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
