/*
 * A text view that reads two optional colors from XML and applies the text color at once. On each
 * focus change it fades the text color over 200 ms toward the focus color, or back to the normal
 * color, and a new fade cancels the one still running. Unlike the project's EditText, it leaves
 * the hint color unchanged.
 */
package com.brivetor.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.sgxhgs.R;

public class TextView extends android.widget.TextView {

	/**
	 * The order fixes the TypedArray indexes read below: 0 is focus_textcolor, 1 is textcolor.
	 */
	public static final int[] TextView = new int[] { R.attr.focus_textcolor, R.attr.textcolor };

	private ViewAnimator colorAnimator;
	private int normalColor;
	private int focusColor;

	public TextView(final Context context) {
		super(context);
		initAttributes(context, null);
	}

	public TextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public TextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(final Context context, final AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, TextView, 0, 0);
			// 0 means "not set", so a transparent black color cannot be used. Not set, the fade back
			// on focus loss returns to the color the view has now.
			normalColor = a.getColor(1, 0);
			focusColor = a.getColor(0, 0);
			if (normalColor != 0) setTextColor(normalColor);
			else normalColor = getCurrentTextColor();
			a.recycle();
		}
	}

	@Override
	public void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// No focus color means no fade, so views built without attributes never fade.
		if (focusColor != 0) {
			if (colorAnimator != null) {
				colorAnimator.cancel();
			}

			colorAnimator = new ViewAnimator();
			colorAnimator.addAnimationBuilder(this)
					.textColor(getCurrentTextColor(), focused ? focusColor : normalColor)
					.duration(200).start();
		}
	}
}
