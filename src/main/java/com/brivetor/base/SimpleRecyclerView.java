/*
 * Extends RecyclerView with a key-driven selection cursor and a separate set of checked positions.
 * The cursor, nSelectedIdx, moves through applySelection, either directly or from keyTapped, which
 * turns D-pad keys into index steps chosen by the layout manager's kind and orientation. Each move
 * updates holders' selected state, scrolls, and tells SelectionListeners the new and old
 * positions. Checked positions live in selectedPositions and are kept by setItemSelected according
 * to choiceMode. Child views are reused, so each attached child gets the shared item listener and
 * has both states reapplied from these fields.
 */
package com.brivetor.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

public class SimpleRecyclerView extends RecyclerView {
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set only when the layout manager is a LinearLayoutManager, GridLayoutManager included;
     * visibility queries and aligned scrolling go through it.
     */
    private LinearLayoutManager linearLayoutManager;
    /**
     * Non-null only for a GridLayoutManager; keyTapped tests it before linearLayoutManager because
     * a grid manager is also linear.
     */
    private GridLayoutManager gridLayoutManager;

    /**
     * When true, D-pad steps past either end wrap around by modulo arithmetic instead of stopping.
     */
    private boolean navigationLoop;
    /**
     * Adapter position of the cursor, or -1 for none; written by applySelection and reset by
     * setAdapter(null).
     */
    public int nSelectedIdx = -1;
    /**
     * 0 disables checked positions, 1 keeps at most one, and any other value lets several build
     * up.
     */
    public int choiceMode = 0;
    /**
     * Holds only true entries, since unchecking deletes the key rather than storing false.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private ArrayList<SimpleRecyclerView.SelectionListener> selectionListeners = new ArrayList<>();
    /**
     * Pixel height used to centre the cursor item for ScrollAlign.Middle; left at 0, the item's
     * top lands at mid-height.
     */
    private int itemHeight = 0;
    private boolean activeChildOnTop = false;

    /**
     * Where applySelection places the new cursor item: Top at offset 0, Middle centred using
     * itemHeight, None through plain scrollToPosition.
     */
    public enum ScrollAlign {
        Top, Middle, None
    }

    private interface ItemEventListener
            extends View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {
    }

    public SimpleRecyclerView.ItemEventListener itemListener;

    /**
     * Called after each cursor change with (new, old), where -1 means no cursor; the empty default
     * lets subclasses override only what they need.
     */
    public static abstract class SelectionListener {
        public void onSelectionChanged(int newPos, int oldPos) {
        }
    }

    public SimpleRecyclerView(Context aContext) {
        super(aContext);

        initListeners(aContext);
    }

    public SimpleRecyclerView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);

        initListeners(aContext);
    }

    public SimpleRecyclerView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

        initListeners(aContext);
    }

    /**
     * Turns off item animation and builds one shared listener that forwards clicks, focus changes
     * and long clicks to the ViewHolderCls in each view's tag, so every item view must carry such
     * a tag.
     */
    private void initListeners(Context aContext) {
        setItemAnimator(null);

        itemListener = new ItemEventListener() {
            @Override
            public void onClick(View aView) {
                ((ViewHolderCls)aView.getTag()).onClickItem();
            }

            @Override
            public void onFocusChange(View aView, boolean hasFocus) {
                ((ViewHolderCls)aView.getTag()).selectItem(hasFocus);
            }

            @Override
            public boolean onLongClick(View aView) {
                return ((ViewHolderCls)aView.getTag()).onLongClickItem();
            }
        };

        // An attached view may have been bound to another position before, so listeners and both
        // states are reapplied here from nSelectedIdx and selectedPositions.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(itemListener);
                view.setOnFocusChangeListener(itemListener);
                view.setOnLongClickListener(itemListener);

                ViewHolderCls holder = (ViewHolderCls)view.getTag();
                holder.onRecycled();

                int pos = holder.getAdapterPosition();

                // The state calls follow onRecycled, so they take effect after whatever it does.
                holder.setSelectedState(pos == nSelectedIdx);

                if (choiceMode != 0)
                    holder.setActivatedState(isPositionSelected(pos));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void addSelectionListener(SimpleRecyclerView.SelectionListener selectionListener) {
        selectionListeners.add(selectionListener);
    }

    public void setChoiceMode(int mode) {
        this.choiceMode = mode;
    }

    public void setNavigationLoop(boolean b) {
        navigationLoop = b;
    }

    /**
     * Enabling the children drawing order makes the view call getChildDrawingOrder, which draws
     * the active item last.
     */
    public void setActivedChildOnTop(boolean v) {
        activeChildOnTop = v;
        this.setChildrenDrawingOrderEnabled(v);
    }

    public void setItemHeight(int h) {
        itemHeight = h;
    }

    public int getSelectedIndex() {
        return nSelectedIdx;
    }

    public RecyclerView.ViewHolderCls getSelectedViewHolder() {
        if (nSelectedIdx == -1)
            return null;

        if (adapter == null || adapter.getItemCount() == 0)
            return null;

        return (ViewHolderCls)findViewHolderForAdapterPosition(this.nSelectedIdx);
    }

    public RecyclerView.ViewHolderCls getViewHolderAt(int nPos) {
        if (adapter == null || adapter.getItemCount() == 0)
            return null;

        return (ViewHolderCls)findViewHolderForAdapterPosition(nPos);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);

        this.adapter = adapter;

        // Clearing the adapter drops the cursor without notifying listeners; a new adapter keeps
        // the old index.
        if (adapter == null)
            nSelectedIdx = -1;
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);

        this.layoutManager = layout;

        // Both typed references are reset first so a manager of another kind never leaves an old
        // cast in place.
        this.linearLayoutManager = null;
        this.gridLayoutManager = null;

        if (this.layoutManager != null) {
            if (layout instanceof LinearLayoutManager)
                linearLayoutManager = (LinearLayoutManager)layout;

            if (layoutManager instanceof GridLayoutManager)
                gridLayoutManager = (GridLayoutManager)layoutManager;
        }
    }

    public boolean isPositionSelected(int pos) {
        return selectedPositions.get(pos);
    }

    public void clearSelections() {
        this.selectedPositions.clear();
    }

    /**
     * Does nothing when choiceMode is 0, when there are no items, or when pos already has the
     * requested state, so repeated calls are harmless; pos itself is not range-checked.
     */
    public void setItemSelected(int pos, boolean bSelect) {
        if (choiceMode == 0)
            return;

        if (this.adapter == null || this.adapter.getItemCount() == 0)
            return;

        if (isPositionSelected(pos) == bSelect)
            return;

        if (bSelect) {
            int count = selectedPositions.size();

            // single choice mode: drop every previous selection first
            if (count > 0 && choiceMode == 1) {
                // Holders not found here are skipped; the attach listener gives them the right
                // state when they reappear.
                for (int i = 0; i < count; ++i) {
                    int idx = selectedPositions.keyAt(i);

                    ViewHolderCls holder = (ViewHolderCls)findViewHolderForAdapterPosition(idx);

                    if (holder != null)
                        holder.setActivatedState(false);
                }

                selectedPositions.clear();
            }

            selectedPositions.put(pos, true);
        }
        else
            selectedPositions.delete(pos);

        // If no holder is found for pos, the attach listener applies the activated state later.
        ViewHolderCls holder = (ViewHolderCls)findViewHolderForAdapterPosition(pos);

        if (holder != null)
            holder.setActivatedState(bSelect);
    }

    public void selectPositionScroll(int pos, boolean bScroll) {
        applySelection(pos, bScroll ? SimpleRecyclerView.ScrollAlign.Middle : SimpleRecyclerView.ScrollAlign.None);
    }

    public void selectPosition(int pos, SimpleRecyclerView.ScrollAlign align) {
        applySelection(pos, align);
    }

    /**
     * Clamps pos into [0, itemCount-1] unless it is -1, which clears the cursor; with 10 items, 15
     * becomes 9 and -4 becomes 0. No listener runs when the result equals the current index.
     */
    private void applySelection(int pos, SimpleRecyclerView.ScrollAlign align) {
        // With no items the only valid cursor is -1; listeners hear of the drop only if a cursor
        // existed.
        if (this.adapter == null || this.adapter.getItemCount() == 0) {
            int nSelOld = nSelectedIdx;

            if (nSelOld != -1) {
                nSelectedIdx = -1;

                int count = selectionListeners.size();

                for (int i = 0; i < count; ++i)
                    selectionListeners.get(i).onSelectionChanged(nSelectedIdx, nSelOld);
            }

            return;
        }

        int nItemCount = adapter.getItemCount();

        if (pos == -1) {
            if (nSelectedIdx == pos)
                return;
        }
        else {
            if (pos < 0)
                pos = 0;
            else if (pos >= nItemCount)
                pos = nItemCount - 1;
        }

        int nSelOld = nSelectedIdx;

        if (nSelOld == pos)
            return;

        nSelectedIdx = pos;

        // Holders not found for either position are synced when their views are attached.
        if (nSelOld != -1) {
            ViewHolderCls oldHolder = (ViewHolderCls)findViewHolderForAdapterPosition(nSelOld);

            if (oldHolder != null)
                oldHolder.setSelectedState(false);
        }

        if (pos != -1) {
            ViewHolderCls holder = (ViewHolderCls)findViewHolderForAdapterPosition(pos);

            if (holder != null)
                holder.setSelectedState(true);

            // Before layout the height is 0, so no offset can be computed and a plain scroll is
            // used; for Middle, height 600 and itemHeight 100 give an offset of 250.
            if (getHeight() <= 0)
                scrollToPosition(pos);
            else if (align == ScrollAlign.Middle)
                linearLayoutManager.scrollToPositionWithOffset(pos, (getHeight() - itemHeight) / 2);
            else if (align == ScrollAlign.Top)
                linearLayoutManager.scrollToPositionWithOffset(pos, 0);
            else
                scrollToPosition(pos);
        }

        // Listeners run after the state and scroll changes, with pos -1 when the cursor was
        // cleared.
        int count = selectionListeners.size();

        for (int i = 0; i < count; ++i)
            selectionListeners.get(i).onSelectionChanged(pos, nSelOld);
    }

    /**
     * Calls onRecycled on each holder from the first to the last visible position; without a
     * linear manager both bounds are -1.
     */
    public void refreshVisibleHolders() {
        if (adapter == null || adapter.getItemCount() == 0)
            return;

        if (adapter.getItemCount() == 0)
            return;

        int nLastPos = getLastVisiblePosition();
        int nFirstPos = getFirstVisiblePosition();

        for (int i = nFirstPos; i <= nLastPos; ++i) {
            ViewHolderCls holder = (ViewHolderCls)findViewHolderForAdapterPosition(i);

            if (holder != null)
                holder.onRecycled();
        }
    }

    public int getFirstVisiblePosition() {
        if (linearLayoutManager == null)
            return -1;

        return linearLayoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisiblePosition() {
        if (linearLayoutManager == null)
            return -1;

        return linearLayoutManager.findLastVisibleItemPosition();
    }

    /**
     * Handles D-pad keys only with a layout manager, at least one item and a cursor, returning
     * true when the cursor moved. A vertical grid uses row and column steps, a linear list uses
     * the two keys along its orientation; a horizontal grid and other managers return false.
     */
    public boolean keyTapped(int nKey) {
        if (layoutManager == null)
            return false;

        if (adapter == null || adapter.getItemCount() == 0)
            return false;

        if (nSelectedIdx == -1)
            return false;

        if (nKey != KeyEvent.KEYCODE_DPAD_LEFT && nKey != KeyEvent.KEYCODE_DPAD_RIGHT
                && nKey != KeyEvent.KEYCODE_DPAD_UP && nKey != KeyEvent.KEYCODE_DPAD_DOWN)
            return false;

        if (gridLayoutManager != null) {
            if (gridLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL)
                return moveGridSelection(nKey);
        }
        else if (linearLayoutManager != null) {
            if (linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL)
                return moveVerticalSelection(nKey);
            else
                return moveHorizontalSelection(nKey);
        }

        return false;
    }

    /**
     * Up and down move by spanCount, left and right by one. Without looping, up from the first row
     * goes to 0 and down past the last full row goes to the last item; with 10 items and 3
     * columns, up from 5 gives 2, up from 1 gives 0 (8 with looping), down from 8 gives 9.
     */
    private boolean moveGridSelection(int nKey) {
        int itemCount = adapter.getItemCount();
        int spanCount = gridLayoutManager.getSpanCount();
        int newIdx = nSelectedIdx;

        if (nKey == KeyEvent.KEYCODE_DPAD_UP) {
            if (navigationLoop || nSelectedIdx > spanCount - 1)
                newIdx = (nSelectedIdx - spanCount + itemCount) % itemCount;
            else
                newIdx = 0;
        }
        else if (nKey == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (navigationLoop || nSelectedIdx < itemCount - spanCount)
                newIdx = (nSelectedIdx + spanCount) % itemCount;
            else
                newIdx = itemCount - 1;
        }
        else if (nKey == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (navigationLoop || nSelectedIdx > 0)
                newIdx = (nSelectedIdx - 1 + itemCount) % itemCount;
        }
        else if (nKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (navigationLoop || nSelectedIdx < itemCount - 1)
                newIdx = (nSelectedIdx + 1) % itemCount;
        }

        // Returning false when nothing moved, as at an edge with looping off, leaves the key to
        // the caller.
        if(nSelectedIdx == newIdx)
            return false;

        selectPositionScroll(newIdx, false);

        return true;
    }

    /**
     * Up and down step by one; left and right leave the index as it is and return false. Adding
     * itemCount before % keeps the wrapped result in range: from 0 with 10 items and looping,
     * (0-1+10)%10 = 9.
     */
    private boolean moveVerticalSelection(int nKey) {
        int itemCount = adapter.getItemCount();
        int newIdx = nSelectedIdx;

        if (nKey == KeyEvent.KEYCODE_DPAD_UP) {
            if (navigationLoop || nSelectedIdx > 0)
                newIdx = (nSelectedIdx - 1 + itemCount) % itemCount;
        }
        else if (nKey == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (navigationLoop || nSelectedIdx < itemCount - 1)
                newIdx = (nSelectedIdx + 1) % itemCount;
        }

        if(nSelectedIdx == newIdx)
            return false;

        selectPositionScroll(newIdx, false);

        return true;
    }

    /**
     * Same stepping as moveVerticalSelection, but left and right move while up and down return
     * false.
     */
    private boolean moveHorizontalSelection(int nKey) {
        int itemCount = adapter.getItemCount();
        int newIdx = nSelectedIdx;

        if (nKey == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (navigationLoop || nSelectedIdx > 0)
                newIdx = (nSelectedIdx - 1 + itemCount) % itemCount;
        }
        else if (nKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (navigationLoop || nSelectedIdx < itemCount - 1)
                newIdx = (nSelectedIdx + 1) % itemCount;
        }

        if(nSelectedIdx == newIdx)
            return false;

        selectPositionScroll(newIdx, false);

        return true;
    }

    // draws the selected (or focused) child last so it appears on top
    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        // Swaps the active child into the last drawing slot: with 5 children and active 1, slots 0
        // to 4 draw children 0, 4, 2, 3, 1. Focus picks the active child only when there is no
        // cursor.
        int active = -1;

        if (nSelectedIdx != -1) {
            ViewHolderCls holder = (ViewHolderCls)findViewHolderForAdapterPosition(nSelectedIdx);

            if (holder != null)
                active = indexOfChild(holder.itemView);
        }
        else {
            View v = getFocusedChild();

            if (v != null)
                active = indexOfChild(v);
        }

        if (active < 0)
            return i;

        int last = childCount - 1;

        // If the active child is already last, the last slot returns it and nothing is swapped.
        if (i == last)
            return active > i ? i : active;
        else if (i == active)
            return last;

        return i;
    }
}
