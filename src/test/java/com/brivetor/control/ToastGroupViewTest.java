package com.brivetor.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brivetor.sgxhgs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToastGroupViewTest {

    /** Lets ms pass frame by frame, so animations advance as on a device. */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void showsANoticeOnTopAndRemovesItAfterItsTimeout() {
        ShadowChoreographer.setPaused(true);
        ToastGroupView group = new ToastGroupView(RuntimeEnvironment.getApplication());
        group.showToast("first");
        group.showToast("second", 2500);
        View newest = group.getChildAt(0);
        TextView text = newest.findViewById(R.id.text);
        assertEquals("second", text.getText().toString());
        assertEquals(2, group.getChildCount());

        // the three show phases (1.8 s) grow the item, widen it and fade its text in
        assertEquals(group.collapsedWidth, newest.getLayoutParams().width);
        assertEquals(0f, text.getAlpha(), 0f);
        idle(2300);
        assertEquals(group.expandedWidth, newest.getLayoutParams().width);
        assertEquals(1f, text.getAlpha(), 0.001f);
        assertEquals(2, group.getChildCount());

        // hidden at 2.5 s, then the three hide phases run before the item leaves
        idle(1000);
        assertEquals(2, group.getChildCount());
        idle(1700);
        assertEquals(1, group.getChildCount());
        assertEquals("first", ((TextView) group.getChildAt(0).findViewById(R.id.text)).getText().toString());

        group.hideAll();
        idle(2200);
        assertEquals(0, group.getChildCount());
    }
}
