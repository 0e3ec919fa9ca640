package com.brivetor.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's data layer. Only what base and control need so far; the data-layer issue brings
 * the rest, with this same constructor and method.
 */
public class DataCenter
{
	private Context mContext;

	public DataCenter(Context context) {
		mContext = context;
	}

	/**
	 * True on a touch UI (phone, tablet), false on a TV driven by a D-pad remote.
	 */
	public boolean isSupportTouch() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}
}
