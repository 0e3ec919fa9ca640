/*
 * Tests MarqueeView's scrolling and URL taps under a paused choreographer, so time advances only
 * through idle. Each helper has one job. marquee puts a view of the given width on screen. draw
 * paints the view once and returns the x of the last line that starts with the lead. idle advances
 * the clock in 16 ms frames. tap sends a down and an up 50 ms apart. The tests cover the delay
 * before scrolling starts, text that is too short to scroll, empty text, and URL hits.
 */
package com.brivetor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brivetor.base.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarqueeViewTest {

    /** Keeps the x of every line of marquee text drawn (the text starts with the 6-space lead). */
    static class TextCanvas extends Canvas {
        /**
         * Every recorded x, in draw order; draw reads only the last.
         */
        final List<Float> xs = new ArrayList<>();

        TextCanvas() {
            super(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only the marquee line starts with six spaces, so other text drawn on the canvas is
            // ignored.
            if (text.startsWith("      "))
                xs.add(x);
            super.drawText(text, x, y, paint);
        }
    }

    /** A marquee on screen (its delayed scroll start needs a window) and laid out. */
    private static MarqueeView marquee(int width) {
        // Paused frames run only as idle advances the looper clock, so the tests control how far
        // an animation gets.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MarqueeView view = new MarqueeView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 40));
        // An explicit layout gives the view its width now, before any frame runs.
        view.layout(0, 0, width, 40);
        return view;
    }

    private static float draw(MarqueeView view) {
        TextCanvas canvas = new TextCanvas();
        view.draw(canvas);
        // The last entry is the marquee line of this draw.
        return canvas.xs.get(canvas.xs.size() - 1);
    }

    /** Lets ms pass frame by frame, so animations advance as on a device. */
    private static void idle(long ms) {
        // Whole 16 ms frames only: idle(1000) runs 63 frames, which is 1008 ms, and idle(600) runs
        // 38 frames, which is 608 ms.
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void tap(MarqueeView view, float x) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
        // The up is 2 px from the down and 50 ms later, still a tap.
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 2, 20, 0));
    }

    @Test
    public void scrollsATextWiderThanItselfAfterAPause() {
        MarqueeView view = marquee(40);
        view.startMarquee("a news line that is much wider than the hundred pixels of this view");
        assertEquals("a news line that is much wider than the hundred pixels of this view", view.getText());
        assertEquals(0f, draw(view), 0f);
        idle(1000);
        // After 1008 ms the text has not moved, so scrolling starts only after a pause.
        assertEquals(0f, draw(view), 0f);
        assertFalse(view.isScrolling);

        idle(600);

        // By 1616 ms in total the scroll has started.
        assertTrue(view.isScrolling);
        float first = draw(view);
        float second = draw(view);
        assertTrue(first < 0);
        // Each draw moves the text 0.9 px left; the 0.001 margin absorbs float rounding.
        assertEquals(first - 0.9f, second, 0.001f);
    }

    @Test
    public void keepsATextNarrowerThanItselfStill() {
        // At 2000 px, "short" fits, so it never scrolls.
        MarqueeView view = marquee(2000);
        view.startMarquee("short");
        draw(view);
        idle(2000);
        assertFalse(view.isScrolling);
        assertEquals(0f, draw(view), 0f);
    }

    @Test
    public void anEmptyTextClearsTheTextShownBefore() {
        MarqueeView view = marquee(2000);
        view.startMarquee("short");
        draw(view);
        view.startMarquee("");
        TextCanvas canvas = new TextCanvas();
        view.draw(canvas);
        // Nothing with the lead is drawn, so the old "short" is gone.
        assertEquals(List.of(), canvas.xs);
    }

    @Test
    public void aTapBeforeTheFirstDrawReportsNothing() {
        MarqueeView view = marquee(2000);
        view.setSupportUrl(true);
        final List<String> clicks = new ArrayList<>();
        view.setOnUrlClick(clicks::add);
        view.startMarquee("see http://example.org/a for more");
        // Before any draw, a tap finds no URL, even over where the link will be.
        tap(view, 100);
        assertEquals(List.of(), clicks);
    }

    @Test
    public void aTapOnAUrlReportsItOnceAndATapElsewhereNothing() {
        MarqueeView view = marquee(2000);
        view.setSupportUrl(true);
        final List<String> clicks = new ArrayList<>();
        view.setOnUrlClick(new MarqueeView.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                clicks.add(url);
            }
        });
        view.startMarquee("see http://example.org/a for more");
        draw(view);
        // Segment 0 is the text "see ", and segment 1 is the link, with bounds set by the draw.
        MarqueeView.TextSegment url = view.urlSegments.get(1);
        assertTrue(url.url);

        tap(view, (url.left + url.right) / 2);
        assertEquals(List.of("http://example.org/a"), clicks);

        // The middle of segment 0 is plain text, so the list stays the same.
        tap(view, view.urlSegments.get(0).right / 2);
        assertEquals(List.of("http://example.org/a"), clicks);
    }

    @Test
    public void aTapOnAUrlOfALongTextWorksBeforeItScrolls() {
        MarqueeView view = marquee(40);
        view.setSupportUrl(true);
        final List<String> clicks = new ArrayList<>();
        view.setOnUrlClick(new MarqueeView.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                clicks.add(url);
            }
        });
        view.startMarquee("http://example.org/a is where the whole long story can be read today");
        draw(view);
        MarqueeView.TextSegment url = view.urlSegments.get(1);

        // The view is 40 px wide and has not started scrolling, yet the link's drawn bounds still
        // catch the tap.
        tap(view, (url.left + url.right) / 2);
        assertEquals(List.of("http://example.org/a"), clicks);
    }
}
