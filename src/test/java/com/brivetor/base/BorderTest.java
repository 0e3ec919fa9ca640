/*
 * Checks that FrameLayout draws the border sides its XML attributes choose, and that
 * setBorderEnable(false) stops that drawing. RectCanvas records only the rectangles drawn with the
 * border colour, so other drawing by the frame does not show up. The test inflates the toast item
 * layout, lays it out at 300x100, and compares the recorded rectangles with the left border size
 * from resources.
 */
package com.brivetor.base;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.brivetor.sgxhgs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BorderTest {

    /** Keeps the rectangles drawn in a given colour. */
    static class RectCanvas extends Canvas {
        /**
         * Only rectangles painted in this colour are recorded.
         */
        final int color;
        /**
         * Rectangles in draw order, each as "left,top,right,bottom" with the floats cut to ints.
         */
        final List<String> rects = new ArrayList<>();

        RectCanvas(int color) {
            // The backing bitmap is larger than the 300x100 frame, so every border fits.
            super(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
            this.color = color;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // For a left border 4 px wide, this records "0,0,4,100".
            if (paint.getColor() == color)
                rects.add((int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
            super.drawRect(left, top, right, bottom, paint);
        }
    }

    @Test
    public void frameLayoutPaintsTheBorderItsXmlAttributesSet() {
        Context context = RuntimeEnvironment.getApplication();
        // the toast item layout: border_size 0 with border_left_size set, so only the left side
        View view = LayoutInflater.from(context).inflate(R.layout.widget_toast_group_item, null);
        FrameLayout frame = (FrameLayout) view;
        // Exact specs fix the height at 100, which becomes the expected bottom of the left border.
        frame.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 300, 100);
        int left = context.getResources().getDimensionPixelSize(R.dimen.widget_toast_group_item_left_border_size);
        int color = context.getColor(R.color.widget_toast_group_item_border);

        RectCanvas canvas = new RectCanvas(color);
        frame.draw(canvas);
        // A single rectangle means the top, right and bottom sides are not drawn.
        assertEquals(List.of("0,0," + left + ",100"), canvas.rects);

        // Layout stays the same, so the only change is the switch; nothing in the border colour
        // may be drawn now.
        frame.setBorderEnable(false);
        RectCanvas off = new RectCanvas(color);
        frame.draw(off);
        assertEquals(List.of(), off.rects);
    }
}
