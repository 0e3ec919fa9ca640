/*
 * Slides the loading view horizontally from just past its own width off the left edge to the right
 * edge of the screen, repeating every 3 seconds without end while shown. Both show and hide check
 * isShown, so calling either twice in a row does nothing the second time.
 */
package com.brivetor.player;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.brivetor.core.AppContext;
import com.brivetor.utility.LogUtility;

/**
 * 横向滑动进度条
 *
 */
public class LoadingBarView
{
	private boolean isShown = false;
	private View viewLoading = null;
	private TranslateAnimation slideAnimation = null;
	private int layoutWidth = 0;
	private AppContext appContext;
	public LoadingBarView(AppContext appContext, View viewLoading) 
	{
		this.appContext = appContext;
		this.viewLoading = viewLoading;
		// The start offset is the view's declared layout width, so the bar begins fully off the
		// left edge: a width of 200 starts at x = -200 and travels to the screen width.
		layoutWidth = viewLoading.getLayoutParams().width;
		slideAnimation = new TranslateAnimation(-layoutWidth, this.appContext.mDesplayMetrics.widthPixels, 0, 0);
		slideAnimation.setDuration(3000);
		slideAnimation.setRepeatCount(TranslateAnimation.INFINITE);
	}
	
	/**
	 * 显示进度条
	 */
	public void show()
	{
		if(!isShown)
		{
			LogUtility.log("LoadingBarView", "show");
			isShown = true;
			viewLoading.setVisibility(View.VISIBLE);
			// Clearing first makes each show restart the slide from the left edge.
			viewLoading.clearAnimation();
			viewLoading.startAnimation(slideAnimation);
		}
	}
	
	/**
	 * 隐藏进度条
	 */
	public void hide()
	{
		if(isShown)
		{
			LogUtility.log("LoadingBarView", "hide");
			isShown = false;
			// The animation is cleared before the view is set to GONE.
			viewLoading.clearAnimation();
			viewLoading.setVisibility(View.GONE);
		}
	}
}
