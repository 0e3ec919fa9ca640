/*
 * A RecyclerView that draws the same per-side border from XML attributes over its items, declares
 * a fixed size and does not take focus itself. The nested ViewHolderCls holds one item's data and
 * tags its view with itself. It also turns changes in the view's selected and activated state into
 * hook calls that subclasses override. The click, long-click, recycle and select hooks do nothing
 * by default.
 */
package com.brivetor.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivetor.sgxhgs.R;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView
{

    /**
     * initAttributes reads this array by position: 0 bottom, 1 color, 2 enable, 3 left, 4 right, 5
     * size, 6 top. Reordering the entries breaks those reads.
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

    private boolean borderEnable;

    private int borderColor;

    private int borderLeft;
    private int borderRight;
    private int borderTop;
    private int borderBottom;

    private Paint borderPaint;

    //视图持有者
    public static abstract class ViewHolderCls<T> extends androidx.recyclerview.widget.RecyclerView.ViewHolder
    {

        //持有的元素
        public T mItemData;

        /**
         * setTag(this) lets any code that has only the item view get its holder back with getTag.
         */
        public ViewHolderCls(View itemView)
        {
            super(itemView);
            itemView.setTag(this);
        }

        //修改改变选择状态
        public final void setSelectedState(boolean selectedState) {

            // Only a real change triggers a hook: onDeselected on deselect and onSelected on
            // select. Repeating the current value does nothing.
            if(itemView.isSelected() != selectedState) {

                //设置View选择状态
                itemView.setSelected(selectedState);
                // The view's state is set before the hook runs, so onSelected and onDeselected see
                // the new state.
                if(!selectedState) {
                    onDeselected();
                }
                else {
                    onSelected();
                }
            }
        }

        public final void setActivatedState(boolean activatedState) {

            // Like selection, the state changes first, and only a real change calls onActivated or
            // onDeactivated; setting the same value again calls nothing.
            if(itemView.isActivated() != activatedState) {
                //设置View活动状态
                itemView.setActivated(activatedState);
                if (activatedState) {
                    onActivated();
                } else {
                    onDeactivated();
                }
            }
        }

        /**
         * This, onClickItem and the other hooks below are empty unless a subclass overrides them.
         */
        public void selectItem(boolean select) {

        }
        
        public void onClickItem() {
        	
        }

        public void onRecycled() {

        }

        public void onActivated() {

        }

        public void onDeactivated() {

        }

        public void onDeselected() {

        }

        public void onSelected() {

        }

        /**
         * By default a long click is not consumed.
         */
        public boolean onLongClickItem() {

            return false;
        }
    }


	public RecyclerView(Context context) {
		super(context);
		
		initAttributes(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttributes(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initAttributes(context, attrs);
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
		
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ViewBorder, 0, 0);
			
			borderColor = a.getColor(1, 0);
			// border_size is the fallback for each side, which its own attribute overrides.
			int initborderSize = a.getDimensionPixelSize(5, 0);
			borderLeft = a.getDimensionPixelSize(3, initborderSize);
			borderTop = a.getDimensionPixelSize(6, initborderSize);
			borderRight = a.getDimensionPixelSize(4, initborderSize);
			borderBottom = a.getDimensionPixelSize(0, initborderSize);
			borderEnable = a.getBoolean(2, false);
			a.recycle();
		}
		
		borderPaint = new Paint();
		
		// With a fixed size, adapter content changes do not make the RecyclerView remeasure
		// itself.
		setHasFixedSize(true);
		// The list itself cannot take focus; its item views can still be focusable.
		setFocusable(false);
		setFocusableInTouchMode(false);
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
		// The border is drawn after the items, so it covers any item that reaches the edge.
		super.dispatchDraw(canvas);
		
		int boxWidth = getWidth();
		int boxHeight = getHeight();
		
		if(borderEnable) {
			borderPaint.setColor(borderColor);
			
			if(borderLeft > 0)
				canvas.drawRect(0, 0, borderLeft, boxHeight, borderPaint);
			
			if(borderTop > 0)
				canvas.drawRect(0, 0, boxWidth, borderTop, borderPaint);
			
			// The right strip is anchored to the width; for example, width 300 with borderRight 2
			// fills x from 298 to 300.
			if(borderRight > 0)
				canvas.drawRect(boxWidth - borderRight, 0, boxWidth, boxHeight, borderPaint);
			
			if(borderBottom > 0)
				canvas.drawRect(0, boxHeight - borderBottom, boxWidth, boxHeight, borderPaint);
		}
	}
}
