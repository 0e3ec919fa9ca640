/*
 * Reads the typed activation code, sends it through ApiServer and handles the answer on callback.
 * The bBusy flag keeps a second request from going out while one is pending. On success the
 * returned account replaces the DataCenter's, and sign-in starts over in a fresh task. Failures
 * are reported through SignInDialog.showFailure.
 */
package com.brivetor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.base.Dialog;
import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.HttpUtility;

/**
 * Activation: a code sent to the service. An accepted code brings the account's new user info and
 * restarts the start; a refused one is told and the dialog stays.
 */
public class AuthDialog extends Dialog {
    private EditText mEditCode;
    /**
     * True from sending a code until its answer arrives, so repeated presses meanwhile send
     * nothing.
     */
    private boolean bBusy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.EditDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewDialog = inflater.inflate(R.layout.dialog_auth, container, false);
        ((TextView) viewDialog.findViewById(R.id.title)).setText(mAppCtx.mUiLocal.getValueWithKey("tabAuth"));

        mEditCode = (EditText) viewDialog.findViewById(R.id.edit_code);
        mEditCode.setHint(mAppCtx.mUiLocal.getValueWithKey("activationCode"));
        SignInDialog.wireButtons(this, viewDialog, mEditCode, "buttonSubmit", new Runnable() {
            @Override
            public void run() {
                doSubmit();
            }
        });
        return viewDialog;
    }

    private void doSubmit() {
        String code = mEditCode.getText().toString().trim();
        // Trimmed first, so a code of only spaces counts as empty and never reaches the service.
        if (code.isEmpty()) {
            mAppCtx.showToast(mAppCtx.mUiLocal.getMessageLang("authCodeEmpty"), Toast.LENGTH_LONG);
            return;
        }
        if (bBusy) {
            return;
        }
        bBusy = true;
        mAppCtx.mApiServer.apiServerAuthCode(code, new ApiServer.classType<ApiEntity.UserAppInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<ApiEntity.UserAppInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                // Cleared before the destroyed check, so the flag is reset after every answer,
                // even one arriving after the dialog is gone.
                bBusy = false;
                if (isDestroy()) {
                    return;
                }
                if (isOK) {
                    // Also resets the clock offset behind AppContext.getDate() when the answer
                    // carries a positive lServiceTime.
                    mAppCtx.mDataCenter.serSeviceTime(response.mType);
                    mAppCtx.showToast(mAppCtx.mUiLocal.getMessageLang("authSuccess"), Toast.LENGTH_LONG);
                    dismiss();
                    // Starts DispatchActivity with NEW_TASK and CLEAR_TASK, so the current screens
                    // are replaced.
                    mAppCtx.startDispatchActivity(mActivity);
                } else {
                    SignInDialog.showFailure(mAppCtx, response);
                }
            }
        });
    }
}
