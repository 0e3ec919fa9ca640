package com.brivetor.dialogs;

// Placeholder so base Activity compiles: the settings dialog, filled by a later issue.
public class SettingDialog extends com.brivetor.base.Dialog {
	public void setListener(BtnClickListener listener) {}

	public interface BtnClickListener { boolean mo8391d(); }
}
