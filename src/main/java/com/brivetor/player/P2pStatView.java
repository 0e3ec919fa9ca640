/*
 * Shows a text overlay with the current P2P speed. When Application.bIsRegister is set, the
 * overlay also shows the player state, whether it is buffering and the playback position. The text
 * refreshes every 800 ms while the text view is visible. The buffering flag is kept up to date by
 * a player event listener registered in the constructor. A show triggered by a key schedules a
 * hide after 6 seconds, but hideStat acts only when bIsRegister is false.
 */
package com.brivetor.player;

import android.view.View;
import android.widget.TextView;

import com.brivetor.core.AppContext;
import com.brivetor.core.Application;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.Utility;

/**
 * P2P统计信息输出
 * 包括:
 * P2P当前速度
 * 播放器状态
 * 播放器当前位置
 */
public final class P2pStatView
{
	private ExoPlayerView playerView;	// 播放器
	private boolean statVisible;
	public AppContext appContext;
	public TextView textView;// 统计信息文本
	public boolean buffering;	//是否正在缓冲
	/**
	 * 定时刷新统计信息
	 */
	public Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The refresh loop re-posts only while the view is visible, so it ends by itself once
			// the view is hidden.
			if (textView.getVisibility() == View.VISIBLE)
			{
				updateText();
				appContext.mHandler.postDelayed(updateRunnable, 800);
			}
		}
	};

	private Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			hideStat();
		}
	};
	public P2pStatView(AppContext appContext, View view, ExoPlayerView playerView)
	{
		this.appContext = appContext;
		this.textView = (TextView)view;
		this.playerView = playerView;
		this.playerView.addEventListener(new ExoPlayerView.EventListener()
		{
			@Override
			public void onBufferingStart()
			{
				// Buffering becomes true on start and false on end or when playback stops.
				buffering = true;
			}
			@Override
			public void onBufferingEnd()
			{
				buffering = false;
			}
			@Override
			public void onStopPlay()
			{
				buffering = false;
			}
		});
	}

	/**
	 * 显示信息视图
	 */
	public void showStat(boolean byKey)
	{
		LogUtility.log("P2pStatView", "show "+byKey);
		// Each call cancels any pending hide; only a key-triggered show schedules a new one.
		appContext.mHandler.removeCallbacks(hideRunnable);
		if(byKey)
		{
			appContext.mHandler.postDelayed(hideRunnable, 6000);
		}
		
		if (!statVisible)
		{
			// Removing before posting keeps a single refresh loop running.
			appContext.mHandler.removeCallbacks(updateRunnable);
			appContext.mHandler.postDelayed(updateRunnable, 800);
			textView.setVisibility(View.VISIBLE);
			statVisible = true;
			// An immediate update keeps stale text from showing for the first 800 ms.
			updateText();
		}
	}
	
	public void updateText()
	{
		if(Application.bIsRegister)
		{
			// The registered form builds the full diagnostic line; otherwise only the formatted
			// speed is shown.
			textView.setText("速度:"+Utility.longToString(P2pStatOutput.getInstance().getSpeed())+" 播放器状态:"+playerView.getPlayerStateDes(playerView.getPlayerStatus())+" 是否在缓冲:"+(buffering?"是":"否")+"\n 当前播放位置:"+playerView.getCurrentPositionLong());
		}else{
			textView.setText(Utility.longToString(P2pStatOutput.getInstance().getSpeed()));
		}
	}

	/**
	 * 隐藏状态视图
	 */
	public void hideStat()
	{
		if(!Application.bIsRegister)
		{
			LogUtility.log("P2pStatView", "hide");
			appContext.mHandler.removeCallbacks(hideRunnable);
			appContext.mHandler.removeCallbacks(updateRunnable);
			// The timers are removed even if the view is already hidden.
			if (statVisible)
			{
				statVisible = false;
				textView.setVisibility(View.GONE);
			}
		}
	}
}
