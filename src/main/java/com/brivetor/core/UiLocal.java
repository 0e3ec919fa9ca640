package com.brivetor.core;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's texts by key, from its resources: a label "key" is the string ui_key, a message is
 * msg_key, a list is the string-array ui_key. An unknown key gives the key itself.
 */
public class UiLocal {
    private final Resources mResources;
    private final String mPackageName;

    public UiLocal(Context context) {
        mResources = context.getResources();
        mPackageName = context.getPackageName();
    }

    public String getValueWithKey(String key) {
        return text("ui_" + key, key);
    }

    public String getMessageLang(String key) {
        return text("msg_" + key, key);
    }

    public String[] getValueArrayWithKey(String key) {
        int id = mResources.getIdentifier("ui_" + key, "array", mPackageName);
        return id == 0 ? new String[0] : mResources.getStringArray(id);
    }

    private String text(String name, String key) {
        int id = mResources.getIdentifier(name, "string", mPackageName);
        return id == 0 ? key : mResources.getString(id);
    }
}
