/*
 * Confirms leaving the app and shows the service set, the user name and, for some account
 * statuses, the expiry time. OK runs the app's exit routine and then ends the process. Cancel or a
 * tap on the background only dismisses the dialog.
 */
package com.brivetor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivetor.base.Dialog;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.Utility;

public class ExitDialog extends Dialog
{
	private View	contentView;
	private TextView	titleView;
	private TextView	okButton;
	private TextView	cancelButton;

	private View    expireContainer;	
	private TextView        expireTimeLabel;
	private TextView        expireTimeView;
	
	private TextView userNameLabel;
	private TextView userNameView;

	private TextView  serviceSetView;
	

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setStyle(STYLE_NORMAL, R.style.Dialog);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		contentView = inflater.inflate(R.layout.dialog_exit, container, false);
		titleView = (TextView) contentView.findViewById(R.id.title);
		titleView.setText(mAppCtx.mUiLocal.getMessageLang("quitAppTips"));

		okButton = (TextView) contentView.findViewById(R.id.btn_ok);
		okButton.setText(mAppCtx.mUiLocal.getValueWithKey("buttonOk"));
		cancelButton = (TextView) contentView.findViewById(R.id.btn_cancel);
		cancelButton.setText(mAppCtx.mUiLocal.getValueWithKey("buttonCancel"));
		serviceSetView = (TextView)contentView.findViewById(R.id.text_serviceset);
		serviceSetView.setText(mAppCtx.mDataCenter.mUserAppInfoCls.strServiceSet);
		
		userNameLabel=(TextView)contentView.findViewById(R.id.lbl_username);
		userNameLabel.setText(mAppCtx.mUiLocal.getValueWithKey("userName"));
		userNameView=(TextView)contentView.findViewById(R.id.text_username);
		mAppCtx.mDataCenter.getUserName();
		// Only the part before the first "@" is shown, fitted to the view's maximum width;
		// "name@host" becomes "name", and a name without "@" is shown whole.
		Utility.outPutString2TextView(userNameView,mAppCtx.mDataCenter.getUserName().split("@")[0],userNameView.getMaxWidth());
		
		expireContainer = contentView.findViewById(R.id.expiretime);
		expireTimeLabel=(TextView)contentView.findViewById(R.id.lbl_expiretime);
		expireTimeLabel.setText(mAppCtx.mUiLocal.getValueWithKey("expireTime"));
		expireTimeView=(TextView)contentView.findViewById(R.id.text_expiretime);
		// The expiry row is made visible and filled only for account status 2 or 3; for any other
		// status its visibility stays as the layout defines it.
		if(mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 3||
				mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 2)
		{
			
			   expireContainer.setVisibility(View.VISIBLE);
			   expireTimeView.setText(mAppCtx.mDataCenter.getExpireTimeStyle());
		}
		
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mAppCtx.appExit();
				// appExit runs before System.exit(0), which ends the process, so nothing after
				// this call executes.
				System.exit(0);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}

		});

		// A tap on the root view behaves like Cancel: it dismisses without exiting.
		contentView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}

		});
	
		return contentView;
	}
}
