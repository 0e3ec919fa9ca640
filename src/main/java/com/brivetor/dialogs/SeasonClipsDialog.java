/*
 * Shows a grid with one cell per season of a video, built from a VodInfoCls, and reports the clip
 * the user picks to a PlayVodsCls listener. setVodInfoClsFuction must run first, because setupGrid
 * sizes the grid and its adapter from the reduced clip list it stores. A cell is picked by a
 * touch, an Enter or D-pad center key, or a click on the focusable root on non-touch devices.
 * Picking stores the cell's clip in mGetClipIdInfoCls and dismisses the dialog, and onDismiss
 * passes that field to the listener.
 */
package com.brivetor.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.Dialog;
import com.brivetor.base.RecyclerView;
import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.core.DataEntity;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.Utility;

import java.text.MessageFormat;
import java.util.ArrayList;

public class SeasonClipsDialog extends Dialog {

    /**
     * Set through playClipFunc; when null, dismissing plays nothing.
     */
    private PlayVodsCls mPlayVodsCls;
    private View mVodView;
    public DataEntity.VodInfoCls mVodInfoCls;
    public SimpleRecyclerView mSimpleRecyclerView;
    /**
     * Filled by a cell pick; if the dialog closes without one, onDismiss passes whatever the field
     * already held, null unless assigned elsewhere.
     */
    public DataEntity.GetClipIdInfoCls mGetClipIdInfoCls;
    public TextView mTextView;

    // Keeps the first clip of each run of clips that share a season id.
    public void setVodInfoClsFuction(DataEntity.VodInfoCls vodInfoCls) {
        mVodInfoCls = new DataEntity.VodInfoCls();
        ArrayList<DataEntity.GetClipIdInfoCls> seasonClips = new ArrayList<DataEntity.GetClipIdInfoCls>();
        // The clone is emptied right away, so it only provides a separate list and
        // vodInfoCls.mClipList is left unchanged.
        seasonClips = (ArrayList<DataEntity.GetClipIdInfoCls>) vodInfoCls.mClipList.clone();

        // Needs a non-empty clip list whose first season id is not null; get(0) throws
        // IndexOutOfBoundsException on an empty list.
        String seasonId = vodInfoCls.mClipList.get(0).strSeasonId;
        seasonClips.clear();
        seasonClips.add(vodInfoCls.mClipList.get(0));
        // Starting at 0 adds nothing extra, because clip 0 matches its own season id; season ids
        // A, A, B, B, A give clips 0, 2 and 4, since only changes between neighbours count.
        for (int i = 0; i < vodInfoCls.mClipList.size(); i++) {
            if (!seasonId.equals(vodInfoCls.mClipList.get(i).strSeasonId)) {
                seasonId = vodInfoCls.mClipList.get(i).strSeasonId;
                seasonClips.add(vodInfoCls.mClipList.get(i));
            }
        }
        mVodInfoCls.mClipList = seasonClips;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        mVodView = layoutInflater.inflate(R.layout.dialog_vodclips, viewGroup, false);
        mTextView = mVodView.findViewById(R.id.pageno);
        mSimpleRecyclerView = mVodView.findViewById(R.id.clip_list);
        // Grid size and item count come from mVodInfoCls, so setVodInfoClsFuction must already
        // have run.
        setupGrid();

        // Without touch input, a click on the focusable root acts on the selected cell as if that
        // cell were clicked.
        if (!mAppCtx.mDataCenter.isSupportTouch()) {
            mVodView.setFocusable(true);
            mVodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecyclerView.ViewHolderCls vh = mSimpleRecyclerView.getSelectedViewHolder();
                    if (vh != null) {
                        vh.onClickItem();
                    }
                }
            });
        }

        Utility.runRunable(mSimpleRecyclerView, new Runnable() {
            @Override
            public void run() {
                // Uses the nSeasonIndex of the clip the data center reports for this video as the
                // grid position to select, without animation.
                mSimpleRecyclerView.selectPositionScroll(mAppCtx.mDataCenter.getClipIdFromVodInfo(mVodInfoCls).nSeasonIndex, false);
            }
        });

        // On touch devices a tap on the dialog body closes it without picking a clip.
        if (mAppCtx.mDataCenter.isSupportTouch())
            mVodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

        return mVodView;
    }

    public void playClipFunc(PlayVodsCls mPlayVodsCls) {
        this.mPlayVodsCls = mPlayVodsCls;
    }

    private void setupGrid() {
        // single choice
        mSimpleRecyclerView.setChoiceMode(1);

        int hMargin = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_hmargin);
        int vMargin = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_vmargin);
        int cellWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_width);
        int cellHeight = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_vodclips_clip_item_height);
        // Margins on both sides are added so each cell's full footprint is used for the grid size.
        cellWidth += hMargin * 2;
        cellHeight += vMargin * 2;

        int maxWidth = (int) (mAppCtx.mDesplayMetrics.widthPixels * 0.7f);

        final int size = mVodInfoCls.mClipList.size();

        // Columns fill at most 70% of the screen width and never exceed the item count. For
        // example, a screen 1920 px wide gives maxWidth 1344; a 200 px cell with 10 px margins is
        // 220, giving 6 columns; 8 clips then need 2 rows. If the clip list is empty or one cell
        // is wider than maxWidth, maxColumns is 0 and the division below throws
        // ArithmeticException.
        final int maxColumns = Math.min((int) (maxWidth / cellWidth), size);
        int maxRows = size / maxColumns;
        if (size % maxColumns > 0)
            maxRows++;
        // At most three rows are sized; further rows scroll inside that height.
        maxRows = Math.min(maxRows, 3);

        ViewGroup.LayoutParams layoutParams = mSimpleRecyclerView.getLayoutParams();
        layoutParams.width = cellWidth * maxColumns;
        layoutParams.height = cellHeight * maxRows;

        mSimpleRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, maxColumns));
        mSimpleRecyclerView.setAdapter(new androidx.recyclerview.widget.RecyclerView.Adapter<ClipViewHolder>() {
            @NonNull
            @Override
            public ClipViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                return new ClipViewHolder(mAppCtx.mLayoutInflater.inflate(R.layout.dialog_vodclips_clip_item, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ClipViewHolder viewHolder, int i) {
                viewHolder.setNumber(mVodInfoCls.mClipList.get(i));
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        mSimpleRecyclerView.addSelectionListener(new SimpleRecyclerView.SelectionListener() {
            @Override
            public void onSelectionChanged(int newPos, int oldPos) {
                int selected = mSimpleRecyclerView.getSelectedIndex();
                // Shows the position counting from 1, and 1 when nothing is selected; index 2 of 5
                // clips reads SEASON: 3/5.
                mTextView.setText("SEASON: "+ MessageFormat.format("{0}/{1}",  selected==-1?1:selected + 1, mVodInfoCls.mClipList.size()));
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including a touch on the background, so the listener may
        // receive null.
        if (mPlayVodsCls != null) {
            mPlayVodsCls.playClipId(mGetClipIdInfoCls);
        }
    }

    private class ClipViewHolder extends RecyclerView.ViewHolderCls<DataEntity.GetClipIdInfoCls> {
        private ViewAnimator cViewAnimator;
        public TextView cTextView;

        public ClipViewHolder(View itemView) {
            super(itemView);
            cTextView = itemView.findViewById(R.id.text);
        }

        public void onClickItem() {
            // Selects the cell first and stores its clip before dismissing, because onDismiss
            // reads mGetClipIdInfoCls.
            mSimpleRecyclerView.selectPositionScroll(getAdapterPosition(),false);
            mGetClipIdInfoCls = mItemData;
            dismiss();
        }

        public void setNumber(DataEntity.GetClipIdInfoCls clipIdInfoCls) {
            mItemData = clipIdInfoCls;
            // Season numbers are shown counting from 1, so nSeasonIndex 0 is labelled 1.
            cTextView.setText(String.valueOf(mItemData.nSeasonIndex + 1));
            // Progress counts as partial only when strictly between 0 and 1, so 0.5 activates the
            // label while 0 or 1 does not.
            float progress = mAppCtx.mDataCenter.getClipProgress(mItemData);
            // highlighted while the clip is partly watched
            boolean activated = !(progress <= 0) && !(progress >= 1);
            cTextView.setActivated(activated);
        }

        @Override
        public void onSelected() {
            // Cancels any scale animation still running so selection and deselection on the same
            // cell do not overlap.
            if (cViewAnimator != null)
                cViewAnimator.cancel();
            cViewAnimator = new ViewAnimator();
            cViewAnimator.addAnimationBuilder(itemView)
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .duration(200)
                    .start();
        }

        @Override
        public void onDeselected() {
            if (cViewAnimator != null)
                cViewAnimator.cancel();
            cViewAnimator = new ViewAnimator();
            cViewAnimator.addAnimationBuilder(itemView)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .duration(200)
                    .start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // The grid gets the key first; only keys it does not handle fall through.
        if (mSimpleRecyclerView.keyTapped(keyCode)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            RecyclerView.ViewHolderCls vh = mSimpleRecyclerView.getSelectedViewHolder();
            if (vh != null) {
                vh.onClickItem();
            }
            // Enter and D-pad center are consumed even when no cell is selected.
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Receives the chosen clip, or the field's current value when nothing was picked, after the
     * dialog is dismissed.
     */
    public interface PlayVodsCls {
        void playClipId(DataEntity.GetClipIdInfoCls mGetClipIdInfoCls);
    }
}
