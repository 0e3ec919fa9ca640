/*
 * Collects a user name and password in an edit dialog, sends them to the service and passes a
 * successful answer to the caller's SignInCls. onCreateView fills the layout and title chosen by
 * getLayoutId and getTitleKey, and wireButtons routes both OK and the keyboard's Done to doSubmit.
 * doSubmit checks the fields, lets only one request run at a time through bBusy, and calls
 * request; on success it dismisses the dialog and then runs onDone. request, onDone, getLayoutId
 * and getTitleKey are the hooks that SignUpDialog overrides.
 */
package com.brivetor.dialogs;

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
import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.AppContext;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.HttpUtility;
import com.brivetor.utility.LogUtility;

/**
 * User name and password, signed in at the service; on success the opener's doSignIn runs. An
 * empty field or the service's refusal is told in a toast and the dialog stays.
 */
public class SignInDialog extends Dialog {
    protected View mViewDialog;
    protected EditText mEditUserName;
    protected EditText mEditPwd;
    /**
     * True from sending a request until its answer arrives, so repeated OK or Done presses send
     * only one request.
     */
    private boolean bBusy;
    private SignInCls mSignInCls;

    /**
     * Its doSignIn does nothing unless the caller overrides it.
     */
    public static class SignInCls {
        public void doSignIn(String userName, String pwd, ApiEntity.UserAppInfoCls appInfoCls) {}
    }

    public void setSignInObj(SignInCls signInCls) {
        mSignInCls = signInCls;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.EditDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewDialog = inflater.inflate(getLayoutId(), container, false);
        ((TextView) mViewDialog.findViewById(R.id.title)).setText(mAppCtx.mUiLocal.getValueWithKey(getTitleKey()));

        mEditUserName = (EditText) mViewDialog.findViewById(R.id.edit_username);
        mEditUserName.setHint(mAppCtx.mUiLocal.getValueWithKey("userName"));
        mEditPwd = (EditText) mViewDialog.findViewById(R.id.edit_password);
        mEditPwd.setHint(mAppCtx.mUiLocal.getValueWithKey("password"));
        // Done is handled only on the password field; the user name field keeps its default editor
        // action.
        wireButtons(this, mViewDialog, mEditPwd, "buttonOk", new Runnable() {
            @Override
            public void run() {
                doSubmit();
            }
        });

        return mViewDialog;
    }

    /**
     * The edit dialogs' buttons: Done on the last field and OK submit, Cancel and a tap beside the
     * box close the dialog.
     */
    static void wireButtons(final Dialog dialog, View viewDialog, TextView lastField, String okKey, final Runnable submit) {
        final AppContext appCtx = dialog.mAppCtx;
        lastField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the default handling still applies to
                // them.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                appCtx.mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                submit.run();
                return true;
            }
        });

        TextView btnOk = (TextView) viewDialog.findViewById(R.id.btn_ok);
        btnOk.setText(appCtx.mUiLocal.getValueWithKey(okKey));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit.run();
            }
        });
        TextView btnCancel = (TextView) viewDialog.findViewById(R.id.btn_cancel);
        btnCancel.setText(appCtx.mUiLocal.getValueWithKey("buttonCancel"));
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        btnCancel.setOnClickListener(dismiss);
        // The root gets the same listener, so a tap on the root beside the box also closes the
        // dialog.
        viewDialog.setOnClickListener(dismiss);
    }

    protected int getLayoutId() {
        return R.layout.dialog_signin;
    }

    protected String getTitleKey() {
        return "tabSignIn";
    }

    /** Asks the service; cb answers on the main thread. */
    protected void request(String userName, String pwd, ApiServer.classType<ApiEntity.UserAppInfoCls> cb) {
        mAppCtx.mApiServer.apiServerSignIn(userName, pwd, cb);
    }

    /**
     * Runs after dismiss, so the callback may open another screen. Nothing happens when no
     * SignInCls was set.
     */
    protected void onDone(String userName, String pwd, ApiEntity.UserAppInfoCls info) {
        if (mSignInCls != null) {
            mSignInCls.doSignIn(userName, pwd, info);
        }
    }

    private void doSubmit() {
        // The user name is trimmed but the password is taken as typed, so spaces in a password
        // count.
        final String userName = mEditUserName.getText().toString().trim();
        final String pwd = mEditPwd.getText().toString();
        LogUtility.log(getClass().getSimpleName(), "submit " + userName);
        // This check comes before the bBusy test, so an empty field gets its toast even while a
        // request is running, and nothing is sent.
        if (userName.isEmpty() || pwd.isEmpty()) {
            mAppCtx.showToast(mAppCtx.mUiLocal.getMessageLang("userOrPwdEmpty"), Toast.LENGTH_LONG);
            return;
        }
        if (bBusy) {
            return;
        }
        bBusy = true;
        request(userName, pwd, new ApiServer.classType<ApiEntity.UserAppInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<ApiEntity.UserAppInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                // bBusy is cleared before anything else so that a failed attempt can be sent
                // again. If the dialog was destroyed in the meantime, the answer is dropped.
                bBusy = false;
                if (isDestroy()) {
                    return;
                }
                if (isOK) {
                    // The dialog is dismissed before onDone, so whatever the caller opens next
                    // appears without this dialog on top.
                    dismiss();
                    onDone(userName, pwd, response.mType);
                } else {
                    showFailure(mAppCtx, response);
                }
            }
        });
    }

    /** The service's reason for a refusal, or that it could not be reached. */
    static void showFailure(AppContext appCtx, ApiServer.Response<?> response) {
        // A null or empty strCode means the service gave no reason, so the serviceUnreachable
        // message is shown. Otherwise strCode itself is used as the message key.
        String key = android.text.TextUtils.isEmpty(response.strCode) ? "serviceUnreachable" : response.strCode;
        appCtx.showToast(appCtx.mUiLocal.getMessageLang(key), Toast.LENGTH_LONG);
    }
}
