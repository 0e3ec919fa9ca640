package com.brivetor.player;

import com.brivetor.base.Activity;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataCenter;
import com.brivetor.core.P2pServer;
import com.brivetor.utility.LogUtility;

/**
 * P2P统计信息更新输出
 * 包括:P2P当前速度
 */
public class P2pStatOutput implements Activity.LifecycleListener
{
	public long longSpeed;
	public AppContext mAppCtx;
	public DataCenter mDataCenter;
	public boolean stopped = false;
	private Activity activity;
	/**
	 * Created lazily on first call, with no locking.
	 */
	private static P2pStatOutput instance;	//单例模式
	
	private P2pStatOutput()
	{
		
	}
	
	public static P2pStatOutput getInstance()
	{
		if( null == instance )
		{
			instance = new P2pStatOutput();
		}
		return instance;
	}
	
	/**
	 * Must run before startStatRunnable(), which uses mAppCtx. Resets speed to 0.
	 */
	public void attach(Activity activity,AppContext appContext)
	{
		longSpeed = 0;
		this.activity = activity;
		this.mAppCtx = appContext;
		this.activity.addLifecycleListener(this);
	}
	
	@Override
	public void onActivityResume()
	{
		// Resume restarts polling only if a pause or removeStatRunnable() stopped it.
		if(stopped)
		{
			startStatRunnable();
		}
	}
	@Override
	public void onActivityPause()
	{
		if(!stopped)
		{
			removeStatRunnable();
		}
	}
	
	public long getSpeed()
	{
		return longSpeed;
	}
	
	/**
	 * 定时获取P2P统计信息
	 */
	public Runnable getStatRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mAppCtx.mP2pServer.getStat(new P2pServer.StatListener()
			{
				@Override
				public void onStatResult(boolean success, P2pServer.stGetStreamInfo stream)
				{
					// A result arriving after a stop is dropped and not rescheduled, which ends
					// the loop.
					if( stopped )
					{
						return;
					}
					// A null stream reads as speed 0.
					longSpeed = null==stream?0:stream.lSpeedin;
					// The next poll is posted only after a result, 600 ms later, so requests do
					// not overlap. Removing first keeps one loop when a result asked for before a
					// pause arrives after the resume has posted its own poll.
					mAppCtx.mHandler.removeCallbacks(getStatRunnable);
					mAppCtx.mHandler.postDelayed(getStatRunnable, 600);
				}
			});
		}
	};
	
	public void startStatRunnable()
	{
		LogUtility.log("test","startOutput");
		stopped = false;
		// Removing first leaves one pending post when start is called repeatedly.
		mAppCtx.mHandler.removeCallbacks(getStatRunnable);
		mAppCtx.mHandler.postDelayed(getStatRunnable, 600);
	}
	
	public void removeStatRunnable()
	{
		stopped = true;
		mAppCtx.mHandler.removeCallbacks(getStatRunnable);
	}
}
