/*
 * Tests SimpleRecyclerView's D-pad selection in a vertical list and in a grid. setUp gives each
 * test the same ten-item adapter, a listener that records each selection change, and a 400x400
 * place in an activity. Each test sets a layout manager, then runs layout so that item views
 * exist. It selects a start position and sends keys through keyTapped, whose return value tells
 * whether the key moved the selection.
 */
package com.brivetor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleRecyclerViewTest {

    static class Holder extends RecyclerView.ViewHolderCls<Integer> {
        Holder(View itemView) {
            super(itemView);
        }
    }

    private SimpleRecyclerView list;
    /**
     * Entries read "old>new"; -1 as old means nothing was selected before.
     */
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new SimpleRecyclerView(activity);
        list.setAdapter(new androidx.recyclerview.widget.RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
                return new Holder(view);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                // The bound data is the position, so a holder's data names its row.
                holder.mItemData = position;
            }

            @Override
            public int getItemCount() {
                // Ten items of 40 px: one column of 400 px in the vertical test, three rows in the
                // 4-column grid.
                return 10;
            }
        });
        list.addSelectionListener(new SimpleRecyclerView.SelectionListener() {
            @Override
            public void onSelectionChanged(int newPos, int oldPos) {
                changes.add(oldPos + ">" + newPos);
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 400));
    }

    /**
     * Exact 400x400 specs, so the number of children laid out is the same in every run.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
    }

    @Test
    public void dpadMovesSelectionInAVerticalListAndTellsListeners() {
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        layout();
        // Selecting 0 with nothing selected records "-1>0".
        list.selectPositionScroll(0, false);

        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_UP));
        // Left has no meaning in a vertical list: it returns false and records no change.
        assertFalse(list.keyTapped(KeyEvent.KEYCODE_DPAD_LEFT));

        assertEquals(1, list.getSelectedIndex());
        // Trace: select 0, down to 1, down to 2, up back to 1.
        assertEquals(List.of("-1>0", "0>1", "1>2", "2>1"), changes);
        assertTrue(list.getSelectedViewHolder().itemView.isSelected());
        // Moving off item 2 cleared its selected state.
        assertFalse(list.getViewHolderAt(2).itemView.isSelected());

        // the first row stops an up move unless navigation loops
        list.selectPositionScroll(0, false);
        assertFalse(list.keyTapped(KeyEvent.KEYCODE_DPAD_UP));
        list.setNavigationLoop(true);
        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_UP));
        // Up from row 0 wraps to the last of the ten items, index 9.
        assertEquals(9, list.getSelectedIndex());
    }

    @Test
    public void dpadMovesByRowsInAGrid() {
        // With 4 columns, item n sits in row n / 4 and column n % 4.
        list.setLayoutManager(new GridLayoutManager(list.getContext(), 4));
        layout();
        list.selectPositionScroll(1, false);

        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_DOWN));
        // Down moves by a full row of 4: from 1 to 5.
        assertEquals(5, list.getSelectedIndex());
        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_DOWN));
        // 5 to 9: the third row holds only 8 and 9, and 9 keeps column 1.
        assertEquals(9, list.getSelectedIndex());
        assertTrue(list.keyTapped(KeyEvent.KEYCODE_DPAD_LEFT));
        // Left moves within the row, from 9 to 8.
        assertEquals(8, list.getSelectedIndex());
    }
}
