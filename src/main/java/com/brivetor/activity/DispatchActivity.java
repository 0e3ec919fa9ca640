package com.brivetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.DataCenter;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.HttpUtility;
import com.brivetor.utility.LogUtility;

/**
 * The launcher: signs in with the saved credentials (as a guest when no password is saved), loads
 * the channels and the guide into DataCenter, then opens the live screen. When the service refuses
 * or cannot be reached, the screen says so and stays.
 */
public class DispatchActivity extends com.brivetor.base.Activity {

	private TextView mTvStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dispatch);
		mTvStatus = (TextView) findViewById(R.id.dispatch_status);
		mTvStatus.setText(mAppCtx.mUiLocal.getMessageLang("startLoading"));
		signIn();
	}

	private void signIn() {
		final DataCenter dataCenter = mAppCtx.mDataCenter;
		String pwd = dataCenter.getPwd();
		String userName = pwd.isEmpty() ? "" : dataCenter.getUserName();
		LogUtility.log("DispatchActivity", "signIn " + (userName.isEmpty() ? "as a guest" : userName));
		mAppCtx.mApiServer.apiServerSignIn(userName, pwd, new Step<ApiEntity.UserAppInfoCls>() {
			@Override
			void next(ApiEntity.UserAppInfoCls info) {
				dataCenter.serSeviceTime(info);
				mAppCtx.mApiServer.apiServerChannels(new Step<ApiEntity.ChannelArrayInfoCls>() {
					@Override
					void next(ApiEntity.ChannelArrayInfoCls channels) {
						dataCenter.mChannelIdInfoClsArry = channels.mChannelIdInfoClsArry;
						mAppCtx.mApiServer.apiServerEpg(new Step<ApiEntity.EpgCacheCls>() {
							@Override
							void next(ApiEntity.EpgCacheCls epg) {
								dataCenter.epgCache = epg;
								startActivity(new Intent(DispatchActivity.this, LiveActivity.class));
								finish();
							}
						});
					}
				});
			}
		});
	}

	/** One call of the start: its result goes on to next, a failure is shown on the screen. */
	private abstract class Step<T> extends ApiServer.classType<T> {
		abstract void next(T result);

		@Override
		public void onResult(boolean isOK, ApiServer.Response<T> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
			if (isFinishing()) {
				return;
			}
			if (isOK) {
				next(response.mType);
				return;
			}
			LogUtility.log("DispatchActivity", "failed: " + eType + " " + response.strCode);
			// The service's refusal code is the message's key.
			mTvStatus.setText(mAppCtx.mUiLocal.getMessageLang(eType == HttpUtility.eTypeHttp.ServiceError ? response.strCode : "serviceUnreachable"));
		}
	}
}
