/*
 * A RelativeLayout that paints an optional solid border over its children, with each side's width
 * read from XML attributes. The color and on/off state can be changed afterwards. A
 * DispatchTouchListener can intercept touch events before the children get them.
 */
package com.brivetor.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brivetor.sgxhgs.R;

public class RelativeLayout extends android.widget.RelativeLayout
{
	/**
	 * Positions in this array are the indexes used in initAttributes: 0 bottom, 1 color, 2 enable,
	 * 3 left, 4 right, 5 size, 6 top. Moving an entry breaks those reads.
	 */
	public static final int[] ViewBorder = {
		R.attr.border_bottom_size,
		R.attr.border_color,
		R.attr.border_enable,
		R.attr.border_left_size,
		R.attr.border_right_size,
		R.attr.border_size,
		R.attr.border_top_size,
	};
	
	private DispatchTouchListener dispatchTouchListener;
	
	private boolean borderEnable;
	
	private int borderColor;
	
	private int borderLeft;
	private int borderRight;
	private int borderTop;
	private int borderBottom;
	
	private Paint borderPaint;
	
	public RelativeLayout(Context context) {
		super(context);
		
		initAttributes(context, null);
	}

	public RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttributes(context, attrs);
	}

	public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initAttributes(context, attrs);
	}
	
	public void setOnDispatchTouchEventListener(DispatchTouchListener dispatchTouchListener) {
		this.dispatchTouchListener = dispatchTouchListener;
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
		
		// Without attrs, every width stays 0 and the border is disabled, so nothing is drawn.
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ViewBorder, 0, 0);
			
			borderColor = a.getColor(1, 0);
			// border_size is the default for any side whose own attribute is missing; for example,
			// border_size 3 with only border_left_size 5 gives 5, 3, 3, 3.
			int initborderSize = a.getDimensionPixelSize(5, 0);
			borderLeft = a.getDimensionPixelSize(3, initborderSize);
			borderTop = a.getDimensionPixelSize(6, initborderSize);
			borderRight = a.getDimensionPixelSize(4, initborderSize);
			borderBottom = a.getDimensionPixelSize(0, initborderSize);
			borderEnable = a.getBoolean(2, false);
			a.recycle();
		}
		
		borderPaint = new Paint();
	}
	
	public void setBorderColor(int newBorderColor) {
		borderColor = newBorderColor;
		invalidate();
	}
	
	public void setBorderEnable(boolean newBorderEnable) {
		if(newBorderEnable != borderEnable) {
			borderEnable = newBorderEnable;
			invalidate();
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// Children are drawn first and the border afterwards, so the border stays visible over
		// them.
		super.dispatchDraw(canvas);
		
		int boxWidth = getWidth();
		int boxHeight = getHeight();
		
		if(borderEnable) {
			borderPaint.setColor(borderColor);
			
			if(borderLeft > 0)
				canvas.drawRect(0, 0, borderLeft, boxHeight, borderPaint);
			
			if(borderTop > 0)
				canvas.drawRect(0, 0, boxWidth, borderTop, borderPaint);
			
			if(borderRight > 0)
				canvas.drawRect(boxWidth - borderRight, 0, boxWidth, boxHeight, borderPaint);
			
			if(borderBottom > 0)
				canvas.drawRect(0, boxHeight - borderBottom, boxWidth, boxHeight, borderPaint);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the listener returns true the event counts as handled and super never dispatches it
		// to children.
		if(dispatchTouchListener != null && dispatchTouchListener.dispatchTouch(event))
			return true;
		else
			return super.dispatchTouchEvent(event);
	}

	public interface DispatchTouchListener {
		boolean dispatchTouch(MotionEvent event);
	}
}
