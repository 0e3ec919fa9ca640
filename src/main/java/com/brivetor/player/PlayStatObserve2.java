/*
 * Polls the player's position on the app handler every CHECK_MS and reports a stall once the
 * position has stayed the same over enough polls in a row. checkRunnable reposts itself after
 * every check, so polling runs from startObserve until stopObserve removes the pending post.
 */
package com.brivetor.player;

import com.brivetor.base.Activity;
import com.brivetor.core.AppContext;
import com.brivetor.utility.LogUtility;

/**
 * 直播播放状态监视
 * While observing, checks the player every few seconds and tells the PlayerStateInterface when
 * live playback has made no progress for STALL_MS although it is meant to play.
 */
public class PlayStatObserve2
{
	public interface PlayerStateInterface
	{
		void onPlayStalled();
	}

	private static final int CHECK_MS = 5000;
	private static final int STALL_MS = 30000;

	private Activity mActivity;
	private AppContext mAppCtx;
	private ExoPlayerView mPlayerView;
	private PlayerStateInterface mStateInterface;
	private long lastPosition;
	private int stalledMs;

	private Runnable checkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			long position = mPlayerView.getCurrentPositionLong();
			// A paused activity, a paused player or any change of position resets the count. Only
			// an unchanged position during playback adds CHECK_MS, so six such polls in a row (6 ×
			// 5000 = 30000 ms) trigger onPlayStalled.
			if (mActivity.isActivityPaused() || mPlayerView.isPaused() || position != lastPosition)
			{
				stalledMs = 0;
			}
			else if ((stalledMs += CHECK_MS) >= STALL_MS)
			{
				LogUtility.log("PlayStatObserve2", "stalled at " + position);
				// The count is reset after reporting, so a lasting stall is reported again every
				// STALL_MS rather than on every poll.
				stalledMs = 0;
				if (mStateInterface != null)
				{
					mStateInterface.onPlayStalled();
				}
			}
			lastPosition = position;
			mAppCtx.mHandler.postDelayed(checkRunnable, CHECK_MS);
		}
	};

	public PlayStatObserve2(Activity activity, AppContext appContext, ExoPlayerView playerView)
	{
		mActivity = activity;
		mAppCtx = appContext;
		mPlayerView = playerView;
	}

	public void setStateInterface(PlayerStateInterface stateInterface)
	{
		mStateInterface = stateInterface;
	}

	public void startObserve()
	{
		// Removing any pending check first stops a second startObserve from running two polling
		// chains. Setting lastPosition to -1 makes the first poll reset the count rather than add
		// to it, unless the position is itself -1.
		stopObserve();
		lastPosition = -1;
		stalledMs = 0;
		mAppCtx.mHandler.postDelayed(checkRunnable, CHECK_MS);
	}

	public void stopObserve()
	{
		mAppCtx.mHandler.removeCallbacks(checkRunnable);
	}
}
