/*
 * Handles the answer to the logout confirmation: only the first button (OK) marks the app as
 * logged out, drops the cached user info and session, stores an empty password, and restarts the
 * dispatch activity.
 */
package com.brivetor.dialogs;

class LogoutCallBack extends MessageBox.CallBack {
    final LogoutClickListener outer;

    LogoutCallBack(LogoutClickListener listener) {
        outer = listener;
    }

    @Override
    public void onButtonClick(MessageBox messageBox, MessageBox.ClickResult result) {
        // Any other result, such as the default Cancel button, leaves everything unchanged.
        if (result == MessageBox.ClickResult.Button1) {
            outer.dialog.mAppCtx.mLoggedOut = true;
            outer.dialog.mAppCtx.mDataCenter.mUserAppInfoCls = null;
            outer.dialog.mAppCtx.mDataCenter.mSessionData = null;
            outer.dialog.mAppCtx.mDataCenter.saveEncryptedPwdAlways("");
            outer.dialog.mAppCtx.startDispatchActivity(outer.dialog.mActivity);
        }
    }
}
