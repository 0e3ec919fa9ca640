package com.brivetor.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivetor.core.AppContext;
import com.brivetor.core.Application;

public class AwesomeView extends AppCompatTextView {

  public AwesomeView(final Context context) {
    super(context);
    initTypeface(context);
  }

  public AwesomeView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initTypeface(context);
  }

  public AwesomeView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initTypeface(context);
  }

  /**
   * Every constructor ends here, so the view always draws with the shared mAwesomeTypeface. The cast
   * fails unless the application object is com.brivetor.core.Application.
   */
  private void initTypeface(final Context context) {
    final AppContext appContext = ((Application) context.getApplicationContext()).mAppCtx;
    setTypeface(appContext.mAwesomeTypeface);
  }
}
