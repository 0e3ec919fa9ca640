/*
 * Builds a confirmation box with the localised logout prompt and OK and Cancel buttons, and shows
 * it on the setting dialog's activity. LogoutCallBack acts on the choice.
 */
package com.brivetor.dialogs;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final VodSettingDialog dialog;

    LogoutClickListener(VodSettingDialog settingDialog) {
        dialog = settingDialog;
    }

    @Override
    public void onClick(View v) {
        final MessageBox.MessageBO b = new MessageBox.MessageBO();
        b.title = dialog.mAppCtx.mUiLocal.getMessageLang("logoutConfirmTip");
        b.button1Text = dialog.mAppCtx.mUiLocal.getValueWithKey("buttonOk");
        b.button2Text = dialog.mAppCtx.mUiLocal.getValueWithKey("buttonCancel");
        // Cancel is the default button, so accepting the box without choosing keeps the user
        // logged in.
        b.defaultButton = MessageBox.ButtonType.Button2;

        MessageBox.showMessage(dialog.mActivity, b, new LogoutCallBack(this));
    }
}
