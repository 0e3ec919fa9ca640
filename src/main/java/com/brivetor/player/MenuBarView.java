/*
 * Fades and slides two views, menuView and barView, in and out together, and tells registered
 * listeners when the shown or focused state changes. Both showMenu and hideMenu cancel any running
 * animation and start from the current alpha and translation. A reversal partway through therefore
 * continues from where it stopped, with a duration scaled to the distance left. A show triggered
 * by a key schedules a hide after 5 seconds on the app handler, and each show or hide call first
 * removes that pending hide.
 */
package com.brivetor.player;

import android.view.View;
import android.view.animation.LinearInterpolator;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.core.AppContext;
import com.brivetor.utility.LogUtility;

import java.util.ArrayList;

/**
 * 左右侧菜单条的显示与隐藏动画
 *
 */
public class MenuBarView
{
	/**
	 * Both methods have empty defaults, so a subclass overrides only the events it needs.
	 */
	public static abstract class VisibilityListener
	{
		public void onVisibilityChanged(boolean shown) {}
		public void onFocusChanged(boolean focused){}
	}
	private ViewAnimator animator;
	private ArrayList<VisibilityListener> listeners = new ArrayList<VisibilityListener>();
	/**
	 * The hide animation's stop callback reads this flag to decide whether the views really go
	 * GONE.
	 */
	public boolean shown = false;
	private boolean focused = false;
	private AppContext appContext;
	protected View menuView,barView;	//左右侧菜单条
	
	public MenuBarView(AppContext appContext,View menuView,View barView)
	{
		this.appContext = appContext;
		this.menuView = menuView;
		this.barView = barView;
	}
	
	public void addListener(VisibilityListener listener)
	{
		listeners.add(listener);
	}
	
	public boolean isFocused()
	{
		return focused;
	}
	
	public boolean isShown()
	{
		return shown;
	}
	
	//焦点状态变化时通知监听器
	public void setFocused(boolean focused)
	{
		// Listeners are called only when the value actually changes.
		if(this.focused!=focused)
		{
			this.focused = focused;
			int count = listeners.size();
			for(int i=0;i<count;i++)
			{
				VisibilityListener theListener = listeners.get(i);
				theListener.onFocusChanged(this.focused);
			}
		}
	}
	/***
	 * 
	 * @param byKey 为true时5秒后自动隐藏
	 */
	public void showMenu(boolean byKey)		//显示左右侧菜单条
	{ 
		LogUtility.log("MenuBarView", "show "+byKey);
		// Removing before re-posting means repeated key presses restart the 5-second countdown
		// instead of stacking it. A show that is not from a key cancels any pending auto-hide.
		appContext.mHandler.removeCallbacks(autoHideRunnable);
		if(byKey)
		{
			appContext.mHandler.postDelayed(autoHideRunnable, 5000);
		}
		
		// If the menu is already shown, only the timer above changes.
		if(!shown)
		{
			shown = true;
			if(animator!=null)
			{
				animator.cancel();
			}
			menuView.setVisibility(View.VISIBLE);
			barView.setVisibility(View.VISIBLE);
			float startAlpha = menuView.getAlpha();
			animator = new ViewAnimator();
			// The duration is proportional to the alpha still to gain: a start alpha of 0.25 gives
			// 200 - 50 = 150 ms, and a fully hidden menu gives 200 ms.
			int duration = (200 - (int)(200*startAlpha));
			// Both views fade to opaque while each slides from its current translation back to 0.
			animator.addAnimationBuilder(menuView,barView).interpolator(new LinearInterpolator()).alpha(startAlpha,1).duration(duration)
					.andAnimate(menuView)
					.custom(new AnimationListener.Update(){
						@Override
						public void update(View v, float value)
						{
							menuView.setTranslationX(value);
							menuView.requestLayout();
						}
					}, menuView.getTranslationX(), 0).duration(duration)
					.andAnimate(barView)
					.custom(new AnimationListener.Update(){
							@Override
							public void update(View v, float value)
							{
								barView.setTranslationX(value);
								barView.requestLayout();
							}
					}, barView.getTranslationX(), 0).duration(duration)
					.start();
			// Listeners hear of the change when the animation starts, not when it ends.
			int count = listeners.size();
			for(int i=0;i<count;i++)
			{
				VisibilityListener theListener = listeners.get(i);
				theListener.onVisibilityChanged(shown);
			}
		}
	}
	
	public void hideMenu()
	{
		appContext.mHandler.removeCallbacks(autoHideRunnable);
		if(shown)		//隐藏左右侧菜单条
		{
			LogUtility.log("MenuBarView", "hide");
			shown = false;
			if(animator!=null)
			{
				animator.cancel();
			}
			// The views stay visible while they fade out. They become GONE only when the animation
			// stops.
			menuView.setVisibility(View.VISIBLE);
			barView.setVisibility(View.VISIBLE);
			float startAlpha = menuView.getAlpha();
			// The menu slides left by its own layout width, and the bar slides right by that same
			// menu width.
			int menuWidth = menuView.getLayoutParams().width;
			animator = new ViewAnimator();
			// The duration is proportional to the alpha left: an alpha of 1 gives 200 ms and 0.6
			// gives 120 ms.
			int duration = (int)(200*startAlpha);
			animator
					.addAnimationBuilder(menuView,barView).interpolator(new LinearInterpolator()).alpha(startAlpha,0).duration(duration)
					.onStop(new AnimationListener.Stop(){
						@Override
						public void onStop()
						{
							// If showMenu has run since this hide began, shown is true again and
							// the views are left visible.
							if(!shown)
							{
								menuView.setVisibility(View.GONE);
								barView.setVisibility(View.GONE);
							}
						}
					})
					.andAnimate(menuView)
					.custom(new AnimationListener.Update(){
						@Override
						public void update(View v, float value)
						{
							menuView.setTranslationX(value);
							menuView.requestLayout();
						}
					}, menuView.getTranslationX(), -menuWidth).duration(duration)
					.andAnimate(barView)
					.custom(new AnimationListener.Update(){
							@Override
							public void update(View v, float value)
							{
								barView.setTranslationX(value);
								barView.requestLayout();
							}
					}, barView.getTranslationX(),menuWidth).duration(duration)
					.start();
			int count = listeners.size();
			for(int i=0;i<count;i++)
			{
				VisibilityListener theListener = listeners.get(i);
				theListener.onVisibilityChanged(shown);
			}
		}
	}
	
	/**
	 * 
	 * 自动隐藏菜单条
	 * 
	 */
	private Runnable autoHideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			hideMenu();
		}
	};
}
