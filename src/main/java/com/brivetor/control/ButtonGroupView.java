/*
 * Each of the three constructors hands its arguments to the project's LinearLayout and then stores
 * the shared AppContext from the application object, so every instance holds that context once it
 * is built; no other behavior is added.
 */
package com.brivetor.control;

import android.content.Context;
import android.util.AttributeSet;

import com.brivetor.base.LinearLayout;
import com.brivetor.core.AppContext;
import com.brivetor.core.Application;

public class ButtonGroupView extends com.brivetor.base.LinearLayout {

  /**
   * Set only after the superclass constructor returns, so it is still null while that constructor
   * runs.
   */
  private AppContext appContext;

  public ButtonGroupView(final Context context) {
    super(context);
    initAppContext(context);
  }

  public ButtonGroupView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initAppContext(context);
  }

  public ButtonGroupView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAppContext(context);
  }

  /**
   * Fetches the shared AppContext once per instance. The cast throws ClassCastException unless the
   * application object is com.brivetor.core.Application.
   */
  private void initAppContext(final Context context) {
    appContext = ((Application) context.getApplicationContext()).mAppCtx;
  }

}
