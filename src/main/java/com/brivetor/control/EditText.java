/*
 * An input field that takes two optional colors from XML and gives the text color to both text and
 * hint. On each focus change it fades the text over 200 ms toward the focus color, or back to the
 * normal color, and a per-frame update copies the current text color into the hint so both fade
 * together. A new fade cancels the running one. Tapping the field asks the input method to show
 * the keyboard.
 */
package com.brivetor.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.sgxhgs.R;

public class EditText extends android.widget.EditText {

	/**
	 * The order sets the TypedArray indexes read below: 0 is focus_textcolor, 1 is textcolor.
	 */
	public static final int[] TextView = new int[] { R.attr.focus_textcolor, R.attr.textcolor };

	private ViewAnimator colorAnimator;
	private int normalColor;
	private int focusColor;

	public EditText(final Context context) {
		super(context);
		initAttributes(context, null);
	}

	public EditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public EditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(final Context context, final AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, TextView, 0, 0);
			// A color of 0 means "not set", so fully transparent black cannot be chosen. When set,
			// the hint uses the same color as the text; when not, the fade back on focus loss
			// returns to the text color the view has now.
			normalColor = a.getColor(1, 0);
			focusColor = a.getColor(0, 0);
			if (normalColor != 0) {
				setTextColor(normalColor);
				setHintTextColor(normalColor);
			} else {
				normalColor = getCurrentTextColor();
			}
			a.recycle();
		}

		// 点击时弹出软键盘
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, 0);
			}
		};
		setOnClickListener(onClickListener);
	}

	@Override
	public void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Without a focus color, which includes every view built without attributes, focus changes
		// leave the colors alone.
		if (focusColor != 0) {
			if (colorAnimator != null) {
				colorAnimator.cancel();
			}

			colorAnimator = new ViewAnimator();
			// The fade starts from the color shown now, so a reversed fade continues from wherever
			// the cancelled one stopped.
			colorAnimator.addAnimationBuilder(this)
					.textColor(getCurrentTextColor(), focused ? focusColor : normalColor)
					.custom(new AnimationListener.Update() {
						@Override
						public void update(final View v, final float v1) {
							setHintTextColor(getCurrentTextColor());
						}
					}, 0f, 1f)
					.duration(200).start();
		}
	}
}
