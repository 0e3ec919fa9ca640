/*
 * Builds a view background that paints a rounded rectangle, optionally filled and stroked, with a
 * shadow around it. setBkgWithContentInfo passes the view's context and a ContentInfoCls to
 * contentInfoToDrawable, which wraps that info in a ShadowDrawable. The drawable renders the shape
 * into a bitmap the size of its bounds and repaints that bitmap only when the size changes. The
 * info object is held rather than copied, so later edits to it appear only once a size change
 * rebuilds the bitmap.
 */
package com.brivetor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Rounded, bordered backgrounds with a shadow, for dialogs and focused rows. */
public class ShadowUtility {

    public static class ContentInfoCls {
        /**
         * Width and height the drawable reports as its intrinsic size; zero or less reports none.
         */
        public int nContentWidth;
        public int nContentHeight;
        /** Border colour. */
        public int nColor;
        /** Border width, px. */
        public int nBorderWidth;
        /** Corner radius, px. */
        public int nCornerRadius;
        /** Fill colour (0: none). */
        public int nFillColor;
        /** Shadow colour. */
        public int nShadowColor;
        /** Shadow radius, px; the shape is inset by it so the shadow stays in the bounds. */
        public int nShadowRadius;
    }

    public static void setBkgWithContentInfo(View view, ContentInfoCls info) {
        Utility.setBackground(view, contentInfoToDrawable(view.getContext(), info));
    }

    public static Drawable contentInfoToDrawable(Context context, ContentInfoCls info) {
        return new ShadowDrawable(info);
    }

    /** Drawn once per size into a bitmap, as shadow layers need a software canvas. */
    private static class ShadowDrawable extends Drawable {
        private final ContentInfoCls mInfo;
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private Bitmap mBitmap;

        ShadowDrawable(ContentInfoCls info) {
            mInfo = info;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Bitmap.createBitmap throws for a zero or negative size, so an unsized drawable draws
            // nothing.
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The bitmap is rebuilt only when the size changes; a move of the bounds just shifts
            // where the cached bitmap is drawn.
            if (mBitmap == null || mBitmap.getWidth() != bounds.width() || mBitmap.getHeight() != bounds.height()) {
                mBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                render(new Canvas(mBitmap), bounds.width(), bounds.height());
            }
            canvas.drawBitmap(mBitmap, bounds.left, bounds.top, mPaint);
        }

        private void render(Canvas canvas, int width, int height) {
            // The stroke is centred on the rectangle's edge, so half the border lies outside it.
            // With shadow 8 and border 2, the inset is 9, the border's outer edge sits 8 px in,
            // and the blur fits inside the bounds; a 100×40 bound gives the rect (9, 9, 91, 31).
            float inset = mInfo.nShadowRadius + mInfo.nBorderWidth / 2f;
            RectF rect = new RectF(inset, inset, width - inset, height - inset);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // One paint draws both fill and border, so when both are present each casts the
            // shadow.
            if (mInfo.nShadowRadius > 0) {
                paint.setShadowLayer(mInfo.nShadowRadius, 0, 0, mInfo.nShadowColor);
            }
            // A colour of 0 is fully transparent black, so it doubles as "no fill" and skips the
            // fill pass.
            if (mInfo.nFillColor != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mInfo.nFillColor);
                canvas.drawRoundRect(rect, mInfo.nCornerRadius, mInfo.nCornerRadius, paint);
            }
            if (mInfo.nBorderWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mInfo.nBorderWidth);
                paint.setColor(mInfo.nColor);
                canvas.drawRoundRect(rect, mInfo.nCornerRadius, mInfo.nCornerRadius, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // -1 tells the view the drawable has no preferred size, so it takes the view's size.
            return mInfo.nContentWidth > 0 ? mInfo.nContentWidth : -1;
        }

        @Override
        public int getIntrinsicHeight() {
            return mInfo.nContentHeight > 0 ? mInfo.nContentHeight : -1;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter go on the paint that copies the cached bitmap, so they take
            // effect without re-rendering the shape.
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Rounded corners and the shadow leave transparent pixels, so the drawable is never
            // opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
