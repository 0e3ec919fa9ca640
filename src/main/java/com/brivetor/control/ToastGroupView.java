/*
 * Stacks toast items in this layout with the newest at the top. Each showToast inflates a fresh
 * item that grows, widens and fades its text in, then hides after an optional timeout or on
 * request. Sizes come from dimension resources through the shared AppContext, whose handler runs
 * the hide timers. Each item's view carries the item as its tag, which is how hideAll finds the
 * items. A hidden item is removed only when its collapse animation stops.
 */
package com.brivetor.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.LinearLayout;
import com.brivetor.core.AppContext;
import com.brivetor.core.Application;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;

public class ToastGroupView extends LinearLayout {

  /**
   * Pixel sizes: the gap above each item, the full item width, and the narrow width an item starts
   * from and shrinks back to.
   */
  public int itemMarginTop, expandedWidth, collapsedWidth;
  public AppContext appContext;

  public ToastGroupView(final Context context) {
    super(context);
    initSizes(context);
  }

  public ToastGroupView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initSizes(context);
  }

  public ToastGroupView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initSizes(context);
  }

  private void initSizes(final Context context) {
    appContext = ((Application) context.getApplicationContext()).mAppCtx;
    expandedWidth = appContext.mResources.getDimensionPixelSize(R.dimen.widget_toast_group_item_width);
    itemMarginTop = appContext.mResources.getDimensionPixelSize(R.dimen.widget_toast_group_item_vmargin);
    collapsedWidth = appContext.mResources.getDimensionPixelSize(R.dimen.widget_toast_group_item_left_border_size);
  }

  public void showToast(final String text) {
    // A timeout of 0 posts no timer, so the toast stays until hide or hideAll.
    showToast(text, 0);
  }

  public void showToast(final String text, final int timeout) {
    new ToastItem(text).show(timeout);
  }

  public void hideAll() {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View view = getChildAt(i);
      // The cast assumes every child was added by a ToastItem, which tags its view with itself.
      ToastItem toastItem = (ToastItem) view.getTag();
      if (toastItem.isVisible()) {
        toastItem.hide();
      }
    }
  }

  public class ToastItem {

    public View view;
    private android.widget.TextView textView;
    private boolean visible = false;
    private ViewAnimator animator;
    /**
     * One instance per item lets show and hide remove a timer that is already posted.
     */
    private Runnable hideRunnable = new Runnable() {
      @Override
      public void run() {
        hide();
      }
    };

    public ToastItem(final String text) {
      // Passing this layout without attaching gives the view this layout's margin params, which
      // show and hide cast; show adds it later.
      view = appContext.mLayoutInflater.inflate(R.layout.widget_toast_group_item, ToastGroupView.this, false);
      view.setTag(this);
      textView = (android.widget.TextView) view.findViewById(R.id.text);
      textView.setText(text);
    }

    public boolean isVisible() {
      return visible;
    }

    public void show(final int timeout) {
      appContext.mHandler.removeCallbacks(hideRunnable);
      if (timeout > 0) {
        appContext.mHandler.postDelayed(hideRunnable, timeout);
      }

      // On an item that is already visible, show only restarts or clears the timer.
      if (!visible) {
        LogUtility.log("ToastGroupView", "show");

        visible = true;

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Measuring the text at full width with no height limit gives the height the wrapped text
        // needs before the item is laid out.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(expandedWidth, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        final int textViewHeight = textView.getMeasuredHeight();

        addView(view, 0);

        if (animator != null) animator.cancel();
        animator = new ViewAnimator();
        // Three 600 ms phases: height and top margin grow from 0, width goes from collapsedWidth
        // to expandedWidth, then the text fades in while sliding from the left, e.g. from -100 px
        // when expandedWidth is 300.
        animator.addAnimationBuilder(view)
            .duration(600)
            .custom(new AnimationListener.Update() {
              @Override
              public void update(final View v, final float value) {
                lp.height = (int) (textViewHeight * value);
                lp.topMargin = (int) (itemMarginTop * value);
                view.requestLayout();
              }
            }, 0, 1)
            .thenAnimate(view)
            .width(collapsedWidth, expandedWidth)
            .duration(600)
            .thenAnimate(textView)
            .alpha(0, 1)
            .translationX(-(expandedWidth / 3), 0)
            .duration(600)
            .start();
      }
    }

    public void hide() {
      appContext.mHandler.removeCallbacks(hideRunnable);

      if (visible) {
        LogUtility.log("ToastGroupView", "hide");

        visible = false;

        if (animator != null) animator.cancel();
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        final int textViewHeight = textView.getHeight();
        animator = new ViewAnimator();
        // Reverses show in three 600 ms phases: text out, width back to collapsedWidth, then
        // height and margin to 0, so a 60 px item is 30 px tall halfway through the last phase.
        animator.addAnimationBuilder(textView)
            .alpha(1, 0)
            .translationX(0, -(expandedWidth / 3))
            .duration(600)
            .thenAnimate(view)
            .width(expandedWidth, collapsedWidth)
            .duration(600)
            .thenAnimate(view)
            .custom(new AnimationListener.Update() {
              @Override
              public void update(final View v, final float value) {
                lp.height = (int) (textViewHeight * value);
                lp.topMargin = (int) (itemMarginTop * value);
                view.requestLayout();
              }
            }, 1, 0)
            .duration(600)
            .onStop(new AnimationListener.Stop() {
              @Override
              public void onStop() {
                LogUtility.log("ToastGroupView", "hide removed");
                removeView(view);
              }
            })
            .start();
      }
    }
  }
}
