package com.brivetor.activity;

import com.brivetor.core.DataEntity;

// Placeholder so base Dialog and AdultAuthDialog compile: the VOD detail screen, filled by a later issue.
public class VodDetailActivity extends com.brivetor.base.Activity {
	public DataEntity.VodInfoCls mVodInfoCls;

	public void ClickBtnPlayVod() {}
}
