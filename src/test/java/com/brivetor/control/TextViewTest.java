/*
 * Tests TextView's colour fade to focus_textcolor when the view gains focus, and back when it
 * loses focus. withOther puts the view beside a button in a paused-choreographer activity, so the
 * button can take the focus away. idle advances the clock in 16 ms frames, so the test can catch
 * the fade midway. focusedAndBack is shared with EditTextTest and returns the colour after one
 * round trip of the focus.
 */
package com.brivetor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivetor.base.Activity;
import com.brivetor.sgxhgs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TextViewTest {

    @Test
    public void fadesToItsFocusColourAndBack() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.focus_textcolor, "#ff00ff00")
                .addAttribute(R.attr.textcolor, "#ffff0000")
                .build();
        android.widget.TextView[] views = withOther(activity -> new TextView(activity, attrs));
        android.widget.TextView view = views[0], other = views[1];
        view.setText("News");
        idle(100);
        // After 112 ms unfocused, the view shows the textcolor value.
        assertEquals(0xffff0000, view.getCurrentTextColor());

        view.requestFocus();
        idle(100);
        // idle(100) runs 7 frames, or 112 ms: mid-fade, so the colour matches neither end.
        int halfway = view.getCurrentTextColor();
        assertNotEquals(0xffff0000, halfway);
        assertNotEquals(0xff00ff00, halfway);
        idle(200);
        // 208 ms more, 320 ms in all: the fade has reached focus_textcolor.
        assertEquals(0xff00ff00, view.getCurrentTextColor());

        other.requestFocus();
        idle(300);
        // 304 ms after the focus leaves, the colour is back at textcolor.
        assertEquals(0xffff0000, view.getCurrentTextColor());
    }

    @Test
    public void withoutANormalColourFadesBackToItsOwnColour() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textColor, "#ff0000ff")
                .addAttribute(R.attr.focus_textcolor, "#ff00ff00")
                .build();
        assertEquals(0xff0000ff, focusedAndBack(activity -> new TextView(activity, attrs)));
    }

    /** The text colour of the view made, once it has taken the focus and given it up again. */
    static int focusedAndBack(Function<Activity, android.widget.TextView> make) {
        android.widget.TextView[] views = withOther(make);
        views[0].requestFocus();
        // idle(300) runs 19 frames, or 304 ms, long enough for a fade to finish.
        idle(300);
        views[1].requestFocus();
        idle(300);
        return views[0].getCurrentTextColor();
    }

    /** The view made, on screen beside a button that can take the focus from it (the second). */
    private static android.widget.TextView[] withOther(Function<Activity, android.widget.TextView> make) {
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.TextView view = make.apply(activity);
        // In touch mode, requestFocus works only on views focusable in touch mode; this applies to
        // both views.
        view.setFocusableInTouchMode(true);
        android.widget.Button other = new android.widget.Button(activity);
        other.setFocusableInTouchMode(true);
        LinearLayout root = new LinearLayout(activity);
        // The button comes first in the row, and the view made is returned first in the array.
        root.addView(other);
        root.addView(view);
        activity.setContentView(root, new ViewGroup.LayoutParams(400, 400));
        return new android.widget.TextView[] { view, other };
    }

    /** Lets ms pass frame by frame, so animations advance as on a device. */
    private static void idle(long ms) {
        // Whole 16 ms frames, so ms rounds up to the next multiple of 16.
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
