package com.brivetor.dialogs;

import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.sgxhgs.R;

/**
 * A new user name and password, the account created at the service; on success the opener's
 * doSignUp runs. Otherwise as SignInDialog.
 */
public class SignUpDialog extends SignInDialog {
    private SignUpCls mSignUpCls;

    public static class SignUpCls {
        public void doSignUp(String userName, String pwd) {}
    }

    public void setSignUpObj(SignUpCls signUpCls) {
        mSignUpCls = signUpCls;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_signup;
    }

    @Override
    protected String getTitleKey() {
        return "tabSignUp";
    }

    @Override
    protected void request(String userName, String pwd, ApiServer.classType<ApiEntity.UserAppInfoCls> cb) {
        mAppCtx.mApiServer.apiServerSignUp(userName, pwd, cb);
    }

    @Override
    protected void onDone(String userName, String pwd, ApiEntity.UserAppInfoCls info) {
        if (mSignUpCls != null) {
            mSignUpCls.doSignUp(userName, pwd);
        }
    }
}
