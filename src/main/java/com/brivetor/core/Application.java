package com.brivetor.core;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.sdk.P2pEngine;

/**
 * The app's Application (named in AndroidManifest.xml). It makes the app-wide AppContext that
 * activities, dialogs and views reach through getApplication() / getApplicationContext(), and
 * starts the P2P engine.
 */
public class Application extends android.app.Application
{
	/** The app's token with the P2P tracker. */
	public static final String P2P_TOKEN = "brivetor";

	//调试模式：P2P统计显示详细信息且不隐藏
	public static boolean bIsRegister;

	public AppContext mAppCtx;

	@Override
	public void onCreate() {
		super.onCreate();

		mAppCtx = new AppContext(this);

		// The tracker and signaling addresses are P2pConfig's defaults (this machine).
		P2pEngine.init(this, P2P_TOKEN, new P2pConfig.Builder().build());
	}
}
