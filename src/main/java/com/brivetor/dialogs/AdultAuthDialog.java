/*
 * Shows a prompt for an adult-content authorization code. When the entered code matches the code
 * configured for the pending content, the dialog dismisses itself and starts playback. onCreate
 * reads the required code length and installs a default dismiss guard. onCreateView builds the
 * localized views, wires both the keyboard send action and the OK button to doAuthCodeSubmit, and
 * schedules initial focus. doAuthCodeSubmit runs validateAuthCode first. It then compares the
 * trimmed input against the VOD activity's disallow config, the live channel's disallow config, or
 * both, depending on which context is set.
 */
package com.brivetor.dialogs;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.base.Dialog;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.ShadowUtility;
import com.brivetor.utility.Utility;
import com.victor.loading.rotate.RotateLoading;

import java.text.MessageFormat;

public class AdultAuthDialog extends Dialog
{
	private TextView     mTxtViewAuthTitle;
	public  RotateLoading        mAuthLoading;
	public  EditText        mEditAuthCode;
	private TextView        mTxtViewBtnOk;
	public  View            mViewAuthDialog;
	public  View            mViewAuthContent;
	/**
	 * Guard checked when the background is tapped; if its retFalse returns true, the tap does not
	 * dismiss.
	 */
	public RetFalseCls mRetFalseCls;
	private int nAuthCodeLength;
	
	/**
	 * For a custom guard to take effect, call this before onCreate, which installs the default
	 * only while this field is still null.
	 */
	public void setRetFalseClsObject(AdultAuthDialog.RetFalseCls obj)
	{
		mRetFalseCls = obj;
	}
	public static class RetFalseCls
	{
		public boolean retFalse()
		{
			return false;
		}
	}
	public static class RetTrueCls
	{
		public boolean retTrue()
		{
			return true;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.EditDialog);
		
		// Exact code length required, read from resources on each creation and used both by the
		// length check and by the length error text.
		nAuthCodeLength = mAppCtx.mResources.getInteger(R.integer.adult_authcode_length);
		
		if (mRetFalseCls == null)
		{
			mRetFalseCls = new AdultAuthDialog.RetFalseCls();
		}
	}
	
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
		mViewAuthDialog       = inflater.inflate(R.layout.dialog_adult_auth, container, false);
		mViewAuthContent      = mViewAuthDialog.findViewById(R.id.content);
		
		mAuthLoading    = (RotateLoading) mViewAuthDialog.findViewById(R.id.loading);
		
		
		mTxtViewAuthTitle = (TextView) mViewAuthDialog.findViewById(R.id.title);
		mTxtViewAuthTitle.setText(mAppCtx.mUiLocal.getValueWithKey("tabAdultAuth"));
		mEditAuthCode = (EditText) mViewAuthDialog.findViewById(R.id.edit_authcode);
		mEditAuthCode.setHint(mAppCtx.mUiLocal.getValueWithKey("authCode"));
		mEditAuthCode.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Only the keyboard's send action submits; other actions return false, so the
				// editor handles them as usual.
				if (actionId != EditorInfo.IME_ACTION_SEND) 
				{
					return false;
				}
				mAppCtx.mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				doAuthCodeSubmit();
				return true;
			}
		});

		mTxtViewBtnOk  = (TextView) mViewAuthDialog.findViewById(R.id.btn_ok);
		mTxtViewBtnOk.setText(mAppCtx.mUiLocal.getValueWithKey("buttonSubmit"));
		
		Utility.runRunable(mViewAuthContent,new Runnable()
		{
			public void run() 
			{
				// The background shape takes its size from the content view's width and height as
				// they are when this Runnable runs.
				ShadowUtility.ContentInfoCls contentInfo = new ShadowUtility.ContentInfoCls();
				contentInfo.nContentWidth  = mViewAuthContent.getWidth();
				contentInfo.nContentHeight = mViewAuthContent.getHeight(); 
				contentInfo.nColor         = Color.parseColor("#bababa");      //默认背景
				contentInfo.nBorderWidth   = mAppCtx.getRealDensity(1);
				contentInfo.nCornerRadius  = mAppCtx.getRealDensity(4);
				contentInfo.nFillColor     = Color.BLACK;		
				contentInfo.nShadowColor   = Color.BLACK;

		        ShadowUtility.setBkgWithContentInfo(mViewAuthContent, contentInfo);				
			}
		});
		
		mTxtViewBtnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				doAuthCodeSubmit();
			}
		});
		
		mViewAuthDialog.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The default guard returns false, so tapping outside the content dismisses the
				// dialog.
				if (mRetFalseCls.retFalse())
				{
					return;
				}
				dismiss();
			}
			
		});
		
		// Focus is requested on a later handler turn. On devices whose model contains the checked
		// name, the root view first takes focus itself, and a further post then clears its
		// focusability and moves focus to the editor.
		if (!Build.MODEL.contains("MagicBox"))
		{
			mAppCtx.mHandler.post( new Runnable()
		    {
				public void run()
				{
					mEditAuthCode.requestFocus();
					
			    }
			
		    });
			
		}
		else
		{
			LogUtility.logInfo(Build.MODEL);
			mAppCtx.mHandler.post( new Runnable()
		    {
				public void run()
				{
					mViewAuthDialog.setFocusable(true);
					mViewAuthDialog.requestFocus();
					mAppCtx.mHandler.post(new Runnable()
					{
						public void run()
						{
							mViewAuthDialog.setFocusable(false);
							mEditAuthCode.requestFocus();
						}
						
					});
			    }
			
		    });
		}
	
		return mViewAuthDialog;
	}
	
	
	
	private boolean validateAuthCode()
	{
		final String strErrorTitle = "AdultAuthDialog";
		LogUtility.log(strErrorTitle, "doValidate");
		
		String strErrorMsg = "";
		String strAuthCode = mEditAuthCode.getText().toString().trim();
		// Input is trimmed first, so whitespace-only input counts as empty. Example: with a
		// configured length of 4, " 123 " trims to "123", fails the length check, and the toast
		// text is formatted with 4.
		if (strAuthCode.equals(""))
		{
			strErrorMsg = mAppCtx.mUiLocal.getMessageLang("authCodeEmpty");
		}
		else if (strAuthCode.length() != nAuthCodeLength)
		{
			strErrorMsg = MessageFormat.format(mAppCtx.mUiLocal.getMessageLang("authCodeLengthError"),nAuthCodeLength);
		}
		
		// An empty message means both checks passed; otherwise the message is toasted and false is
		// returned.
		if (strErrorMsg.isEmpty())
		{
			return true;
		}
		else
		{
			mAppCtx.showToast(strErrorMsg, Toast.LENGTH_LONG);
		}
		return false;
		
	}
	
	public void doAuthCodeSubmit()
	{
		final String strErrorTitle = "AdultAuthDialog";
		LogUtility.log(strErrorTitle, "doAuthCodeSubmit");
		// Submits are ignored while the loading spinner runs.
		if (mAuthLoading.isStart())
		{
			return;
		}
		if (validateAuthCode() == false)
		{
			return;
		}
		String strAuthCode_Can_play = "";
		
		String strAuthCode = mEditAuthCode.getText().toString().trim();
		String strAuthCode_success = mAppCtx.mUiLocal.getMessageLang("authSuccess");
		String strAuthCode_invalid = mAppCtx.mUiLocal.getMessageLang("authInvalid");
		// The VOD and live branches are independent: if both contexts are set, both comparisons
		// run and each may toast.
		if(mVDActivity != null)
		{
		   strAuthCode_Can_play = mVDActivity.mVodInfoCls.mGetDisAllowInfoCls.strDisallowActConfig;
		   
		   if(strAuthCode.equals(strAuthCode_Can_play))
		   {
			   mAppCtx.showToast(strAuthCode_success, Toast.LENGTH_LONG);
			   dismiss();
			   mVDActivity.clickBtnPlayVod();
		   }
		   else
		   {
			   mAppCtx.showToast(strAuthCode_invalid, Toast.LENGTH_LONG);
		   }
		}
		if(mLiveContext != null && mSetChannelInfo != null)
		{   
			 strAuthCode_Can_play = mSetChannelInfo.mChannelIdInfoCls.jsonConfigInfo.strDisallowActionConfig;
		   //start check the strAuthCode
		   if(strAuthCode.equals(strAuthCode_Can_play))
		   {
			    mAppCtx.showToast(strAuthCode_success, Toast.LENGTH_LONG);
				dismiss();
				// On success the order is: toast, dismiss, start the selected channel, then mark
				// the live context as playing.
				mLiveContext.selectedChannelPlay(mSetChannelInfo);
				mLiveContext.bIsplaying =true;
			}
			else
			{
				mAppCtx.showToast(strAuthCode_invalid, Toast.LENGTH_LONG);
			}
		}
	}
}
