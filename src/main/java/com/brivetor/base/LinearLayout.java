/*
 * A LinearLayout with the same XML-driven, per-side border painted over its children and the same
 * touch pre-dispatch listener. It can also change the drawing order so that the focused child is
 * painted last and so appears on top of overlapping siblings. setFocusChildOnTop turns that on,
 * and getChildDrawingOrder then computes the swapped order.
 */
package com.brivetor.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivetor.sgxhgs.R;

public class LinearLayout extends android.widget.LinearLayout {

	/**
	 * initAttributes reads this array by index: 0 bottom, 1 color, 2 enable, 3 left, 4 right, 5
	 * size, 6 top. Changing the order breaks those reads.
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


    //获得焦点的子View是否绘制在最上层
	private boolean focusChildOnTop = false;

	private boolean borderEnable;

	private int borderColor;

    //四边边框宽度
	private int borderLeft;
	private int borderRight;
	private int borderTop;
	private int borderBottom;

	private Paint borderPaint;

    public LinearLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }


    public LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }


    public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public void setOnDispatchTouchEventListener(DispatchTouchListener dispatchTouchListener) {
        this.dispatchTouchListener = dispatchTouchListener;
    }

    public void setFocusChildOnTop(boolean childTopEnable) {

        // setChildrenDrawingOrderEnabled makes the framework call getChildDrawingOrder; it is
        // called only when the value actually changes.
        if(childTopEnable != focusChildOnTop) {
            focusChildOnTop = childTopEnable;
            setChildrenDrawingOrderEnabled(childTopEnable);
        }
    }

	private void initAttributes(Context context, AttributeSet attrs) {
		
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ViewBorder, 0, 0);
			
			borderColor = a.getColor(1, 0);
			// If border_size is set, it is the width of any side that has no attribute of its own;
			// otherwise that side is 0.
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
	public boolean dispatchTouchEvent(MotionEvent event) {
		// If the listener returns true, the event stops here and children never see it.
		if(dispatchTouchListener != null && dispatchTouchListener.dispatchTouch(event))
			return true;
		else
			return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// Calling super first puts the border on top of the children.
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
	
	//焦点子View与最后一个绘制位置交换，使其绘制在最上层
	@Override
	public int getChildDrawingOrder(int childCount, int drawingPosition) {
		
		// getFocusedChild gives the direct child that holds or contains focus; -1 means no child
		// has it, and the natural order is kept.
		int focusChild = getFocusedChild() != null ? indexOfChild(getFocusedChild()) : -1;
		
		if(focusChild < 0) {
			
			return drawingPosition;
		}
		else if(drawingPosition == childCount - 1) {
			
			// For example, with 4 children and child 1 focused, positions 0, 1, 2, 3 map to
			// children 0, 3, 2, 1, so child 1 is drawn last. min keeps the natural order when the
			// focused child is already last.
			return Math.min(focusChild, drawingPosition);
		}
		else if(drawingPosition == focusChild) {
			
			// The focused child's own slot takes the last child, completing the swap.
			return childCount - 1;
		}

		return drawingPosition;
	}
	
	public interface DispatchTouchListener
	{
		boolean dispatchTouch(MotionEvent event);
	}

}
