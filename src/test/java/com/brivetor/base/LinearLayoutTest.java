/*
 * Checks two LinearLayout features. With setFocusChildOnTop, the focused child is drawn last. A
 * DispatchTouchListener that returns true takes a touch before the children get it. The test
 * places four focusable, clickable 50x50 children in a 200x50 row and focuses child 1. It reads
 * the drawing order, then dispatches a down event over child 0.
 */
package com.brivetor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinearLayoutTest {

    @Test
    public void drawsTheFocusedChildLastAndLetsAListenerSwallowTouches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        final List<Integer> touched = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View child = new View(activity);
            child.setFocusable(true);
            // requestFocus works in touch mode only if the view is focusable in touch mode.
            child.setFocusableInTouchMode(true);
            // Being clickable means the child would show as pressed if the touch reached it.
            child.setClickable(true);
            row.addView(child, new LinearLayout.LayoutParams(50, 50));
        }
        activity.setContentView(row, new ViewGroup.LayoutParams(200, 50));
        row.setFocusChildOnTop(true);
        row.getChildAt(1).requestFocus();

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            order.add(row.getChildDrawingOrder(4, i));
        // The focused child 1 and the last child 3 trade places, so child 1 is drawn last.
        assertEquals(List.of(0, 3, 2, 1), order);

        row.setOnDispatchTouchEventListener(new LinearLayout.DispatchTouchListener() {
            @Override
            public boolean dispatchTouch(MotionEvent event) {
                touched.add(event.getAction());
                return true;
            }
        });
        // (10,10) lies inside child 0, which spans x 0 to 50.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertTrue(row.dispatchTouchEvent(down));
        assertEquals(List.of(MotionEvent.ACTION_DOWN), touched);
        // Child 0 is not pressed, so the swallowed event never reached it.
        assertFalse(row.getChildAt(0).isPressed());
    }
}
