package com.brivetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.base.Activity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.DataEntity;
import com.brivetor.dialogs.AdultAuthDialog;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.HttpUtility;

/**
 * A VOD title's page, started with the title's id (EXTRA_VOD_ID): loads the title from the
 * service, shows its name, and its play button plays the title's current clip; a title with an
 * adult code asks for the code first.
 */
public class VodDetailActivity extends Activity {
    public static final String EXTRA_VOD_ID = "vodId";

    public DataEntity.VodInfoCls mVodInfoCls;
    private TextView tvName, tvEnName, btnPlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);
        tvName = findViewById(R.id.name);
        tvEnName = findViewById(R.id.enname);
        btnPlay = findViewById(R.id.btn_play);
        btnPlay.setText(mAppCtx.mUiLocal.getValueWithKey("buttonPlay"));
        btnPlay.setOnClickListener(v -> {
            if (mVodInfoCls.mGetDisAllowInfoCls.strDisallowActConfig.isEmpty()) {
                clickBtnPlayVod();
                return;
            }
            AdultAuthDialog dialog = new AdultAuthDialog();
            dialog.mVDActivity = this;
            dialog.showFragment(this);
        });

        mAppCtx.mApiServer.apiServerVod(getIntent().getStringExtra(EXTRA_VOD_ID), new ApiServer.classType<DataEntity.VodInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<DataEntity.VodInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                if (isActivityDestroyed())
                    return;
                if (!isOK || response.mType.mClipList.isEmpty()) {
                    String key = eType == HttpUtility.eTypeHttp.ServiceError ? response.strCode : "serviceUnreachable";
                    mAppCtx.showToast(mAppCtx.mUiLocal.getMessageLang(isOK ? "notFound" : key), Toast.LENGTH_LONG);
                    return;
                }
                mVodInfoCls = response.mType;
                tvName.setText(mVodInfoCls.strName);
                tvEnName.setText(mVodInfoCls.strEnName);
                btnPlay.setVisibility(TextView.VISIBLE);
                btnPlay.requestFocus();
            }
        });
    }

    /** Plays the title's current clip (the last one watched, or the next after it) in the VOD player. */
    public void clickBtnPlayVod() {
        DataEntity.GetClipIdInfoCls clip = mAppCtx.mDataCenter.getClipIdFromVodInfo(mVodInfoCls);
        VodPlayerActivity.vodInfoCls = mVodInfoCls;
        startActivity(new Intent(this, VodPlayerActivity.class).putExtra(VodPlayerActivity.EXTRA_CLIP_INDEX, clip.nIndex));
    }
}
