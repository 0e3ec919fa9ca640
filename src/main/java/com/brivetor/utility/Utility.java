package com.brivetor.utility;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Locale;

public class Utility {
    /** The locale of numbers and times the app formats. */
    public static Locale mLocale = Locale.ENGLISH;

    /** Runs r now when v is laid out, else once its next layout is done. */
    public static void runRunable(final View v, final Runnable r) {
        if (v.isLaidOut() && !v.isLayoutRequested()) {
            r.run();
            return;
        }
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                r.run();
            }
        });
    }

    public static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    /** Sets text on tv, cut with an ellipsis to maxWidth pixels (none when maxWidth is not positive). */
    public static void outPutString2TextView(TextView tv, String text, int maxWidth) {
        if (maxWidth > 0 && text != null) {
            text = TextUtils.ellipsize(text, tv.getPaint(), maxWidth, TextUtils.TruncateAt.END).toString();
        }
        tv.setText(text);
    }

    /** Width in pixels of tv's text in its paint. */
    public static int getTextWidth(TextView tv) {
        return (int) Math.ceil(tv.getPaint().measureText(tv.getText().toString()));
    }

    /** A speed in bytes per second as text, e.g. 512 B/s, 12.5 KB/s, 1.2 MB/s. */
    public static String longToString(long speed) {
        if (speed < 1024) {
            return speed + " B/s";
        }
        if (speed < 1024 * 1024) {
            return String.format(mLocale, "%.1f KB/s", speed / 1024f);
        }
        return String.format(mLocale, "%.1f MB/s", speed / (1024f * 1024f));
    }
}
