/*
 * Shows a two-column menu of audio and subtitle tracks for VOD playback, built from the name list
 * passed to newInstance, plus account buttons whose visibility depends on the account status.
 * onCreate reads the track list and falls back to a no-op BtnClickListener. onCreateView inflates
 * and localises the layout, then calls addItems to turn tracks into DialogItems and
 * setupRecyclerView to bind them. A click on an item, or on the root view on non-touch devices,
 * runs ItemViewHolder.onClickItem, which reports the choice through selectAudio, updates the
 * isSelected flags shared in itemsList, and dismisses. Logout goes through LogoutClickListener and
 * LogoutCallBack, which read mAppCtx and mActivity from this dialog.
 */
package com.brivetor.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.viewanimator.ViewAnimator;
import com.brivetor.base.Dialog;
import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.core.ApiEntity;
import com.brivetor.sgxhgs.R;
import com.brivetor.utility.LogUtility;
import com.brivetor.utility.ShadowUtility;
import com.brivetor.utility.Utility;

import java.util.ArrayList;

public class VodSettingDialog extends Dialog {
    private static final String TAG = "VodSettingDialog";
    /**
     * Bundle key under which newInstance stores the track names and onCreate reads them back.
     */
    private static final String TRACKS_LIST = "AudioAndSubs";

    private View viewDialog;
    public View layoutContent;
    private TextView tvTitle;
    public SimpleRecyclerView recyclerView;

    private TextView tvUserName, tvExpTime, tvUserNameLbl, tvExpTimeLbl, tvSignIn, tvSignUp, tvLogout, tvAuth;
    private TextView tvServiceSet;

    public BtnClickListener listener;
    private String timeZone;
    public ShadowUtility.ContentInfoCls infoCls;

    /**
     * Menu entries built by addItems. The adapter reads them by position and onClickItem flips
     * isSelected across them, so this list holds the selection state for every holder.
     */
    public ArrayList<DialogItem> itemsList;

    private String langType;
    /**
     * Track names from the arguments. addItems iterates this list, so the dialog must be created
     * through newInstance with a list before its view is built.
     */
    ArrayList<String> tracksList;

    /**
     * listener
     */
    public static class BtnClickListener {
        /**
         * Both callbacks do nothing by default; callers subclass this and override selectAudio to
         * learn which item was clicked.
         */
        public String getDefaultText() {
            return "";
        }

        /**
         * Receives the clicked item's displayName in lower case, whether the item is an audio or a
         * subtitle entry.
         */
        public void selectAudio(String name){}
    }

    /**
     * Puts the track list in the arguments Bundle so onCreate can read it back through
     * getArguments.
     */
    public static VodSettingDialog newInstance(ArrayList<String> list) {
        final Bundle args = new Bundle();
        args.putStringArrayList(TRACKS_LIST, list);

        final VodSettingDialog dialog = new VodSettingDialog();
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(BtnClickListener ck) {
        listener = ck;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            tracksList = getArguments().getStringArrayList(TRACKS_LIST);
        }
        setStyle(STYLE_NORMAL, R.style.Dialog);
        // Falls back to a no-op listener when setListener was not called first, so addItems and
        // onClickItem can call it without null checks.
        if (listener == null)
            listener = new BtnClickListener();

        langType = mAppCtx.mDataCenter.getLanguageType();
        timeZone = mAppCtx.mDataCenter.getStrTimeZone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewDialog = inflater.inflate(R.layout.dialog_setting, container, false);
        layoutContent = viewDialog.findViewById(R.id.content);

        tvTitle = (TextView) viewDialog.findViewById(R.id.title);
        tvTitle.setText("Vod Options");

        recyclerView = (SimpleRecyclerView) viewDialog.findViewById(R.id.menu_list);

        tvUserNameLbl = (TextView) viewDialog.findViewById(R.id.lbl_username);
        tvUserNameLbl.setText(mAppCtx.mUiLocal.getValueWithKey("userName"));
        tvUserName = (TextView) viewDialog.findViewById(R.id.text_username);
        tvServiceSet = (TextView) viewDialog.findViewById(R.id.text_serviceset);

        tvExpTimeLbl = (TextView) viewDialog.findViewById(R.id.lbl_expiretime);
        tvExpTimeLbl.setText(mAppCtx.mUiLocal.getValueWithKey("expireTime"));
        tvExpTime = (TextView) viewDialog.findViewById(R.id.text_expiretime);

        tvSignIn = (TextView) viewDialog.findViewById(R.id.btn_signin);
        tvSignIn.setText(mAppCtx.mUiLocal.getValueWithKey("tabSignIn"));
        tvSignUp = (TextView) viewDialog.findViewById(R.id.btn_signup);
        tvSignUp.setText(mAppCtx.mUiLocal.getValueWithKey("tabSignUp"));
        tvLogout = (TextView) viewDialog.findViewById(R.id.btn_logout);
        tvLogout.setText(mAppCtx.mUiLocal.getValueWithKey("buttonLogout"));
        // The listener holds this dialog so the confirm box and its callback can reach mAppCtx and
        // mActivity.
        tvLogout.setOnClickListener(new LogoutClickListener(this));
        tvAuth = (TextView) viewDialog.findViewById(R.id.btn_auth);
        tvAuth.setText(mAppCtx.mUiLocal.getValueWithKey("tabAuth"));


        addItems();

        setupRecyclerView();

        // Builds the panel background in a runnable handed to Utility.runRunable, reading
        // layoutContent's width and height there. The grey border and corners use getRealDensity
        // of 1 and 4; fill and shadow are black.
        Utility.runRunable(layoutContent, new Runnable() {
            @Override
            public void run() {
                ShadowUtility.ContentInfoCls contentInfo = new ShadowUtility.ContentInfoCls();
                contentInfo.nContentWidth = layoutContent.getWidth();
                contentInfo.nContentHeight = layoutContent.getHeight();
                contentInfo.nColor = Color.parseColor("#bababa");
                contentInfo.nBorderWidth = mAppCtx.getRealDensity(1.0f);
                contentInfo.nCornerRadius = mAppCtx.getRealDensity(4.0f);
                contentInfo.nFillColor = Color.BLACK;
                contentInfo.nShadowColor = Color.BLACK;
                ShadowUtility.setBkgWithContentInfo(layoutContent, contentInfo);
            }
        });

        mAppCtx.mDataCenter.getUserName();

        // Shows only the part before the first '@'; for example "abc@def" shows "abc", and a name
        // without '@' is shown whole.
        tvUserName.setText(mAppCtx.mDataCenter.getUserName().split("@")[0]);
        tvServiceSet.setText(mAppCtx.mDataCenter.mUserAppInfoCls.strServiceSet);


        // Status 0 offers sign-in and sign-up; any other status offers the auth button instead.
        if (mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 0) {
            tvSignIn.setVisibility(View.VISIBLE);
            tvSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SignInDialog d = new SignInDialog();
                    d.setSignInObj(new SignInDialog.SignInCls() {
                        @Override
                        public void doSignIn(String userName, String pwd, ApiEntity.UserAppInfoCls appInfoCls) {
                            // Drops the cached session, stores the service time from the returned
                            // info and saves the new credentials, then restarts through the
                            // dispatch activity.
                            mAppCtx.mDataCenter.mSessionData = null;
                            mAppCtx.mDataCenter.serSeviceTime(appInfoCls);

                            mAppCtx.mDataCenter.saveEncryptedUserNameAlways(userName);
                            mAppCtx.mDataCenter.saveEncryptedPwdAlways(pwd);

                            mAppCtx.startDispatchActivity(mActivity);
                        }
                    });
                    d.showFragment(mActivity);
                }
            });

            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SignUpDialog d = new SignUpDialog();
                    d.setSignUpObj(new SignUpDialog.SignUpCls() {
                        @Override
                        public void doSignUp(String userName, String pwd) {
                            // Unlike sign-in, this callback gets no UserAppInfoCls, so the cached
                            // user info is cleared along with the session.
                            mAppCtx.mDataCenter.mUserAppInfoCls = null;
                            mAppCtx.mDataCenter.mSessionData = null;
                            mAppCtx.mDataCenter.saveEncryptedUserNameAlways(userName);
                            mAppCtx.mDataCenter.saveEncryptedPwdAlways(pwd);
                            mAppCtx.startDispatchActivity(mActivity);
                        }
                    });
                    d.showFragment(mActivity);
                }
            });
        } else {
            tvAuth.setVisibility(View.VISIBLE);
            tvAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AuthDialog d = new AuthDialog();
                    d.showFragment(mActivity);
                }
            });
        }

        // The expiry label and time are shown only for status 2 or 3.
        if (mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 3 || mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 2) {
            tvExpTimeLbl.setVisibility(View.VISIBLE);
            tvExpTime.setVisibility(View.VISIBLE);
            tvExpTime.setText(mAppCtx.mDataCenter.getExpireTimeStyle());
        }

        viewDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // These calls run after the status branches above, so all six views end up hidden whatever
        // the account status. Only sign-in, sign-up and logout keep the visibility set earlier.
        tvAuth.setVisibility(View.GONE);
        tvUserNameLbl.setVisibility(View.GONE);
        tvUserName.setVisibility(View.GONE);
        tvExpTimeLbl.setVisibility(View.GONE);
        tvExpTime.setVisibility(View.GONE);
        tvServiceSet.setVisibility(View.GONE);


        // On touch devices a tap on the root dismisses the dialog. On other devices the root is
        // made focusable, and its click is forwarded to the holder that recyclerView reports as
        // selected; if none is selected, nothing happens.
        if (mAppCtx.mDataCenter.isSupportTouch()) {
            viewDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            viewDialog.setFocusable(true);
            viewDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //get selected viewholder
                    final ItemViewHolder holder = (ItemViewHolder) recyclerView.getSelectedViewHolder();
                    if (holder != null) {
                        holder.onClickItem();
                    }
                }
            });

        }
        return viewDialog;
    }

    /**
     * Audio tracks are inserted at index 0, so they come first and in reverse order; subtitle
     * tracks are appended in order. A name containing both words counts as audio, and one
     * containing neither is skipped.
     */
    private void addItems() {
        listener.getDefaultText();
        itemsList = new ArrayList<>();

        // subsOn records whether any subtitle item exists yet; only the first subtitle track
        // starts selected.
        boolean subsOn = false;
        for (String track : tracksList) {
            if (track.toLowerCase().contains("audio")) {
                // An audio track starts selected only while the list is still empty. Example:
                // ["Audio 1","Audio 2","Sub 1"] gives Audio 2 (off), Audio 1 (on), Sub 1 (on),
                // then Subs OFF (off), with names such as "Audio1".
                itemsList.add(0, new DialogItem(track.replace(" ", ""), R.string.icon_play, track, null, itemsList.isEmpty()));
            } else if (track.toLowerCase().contains("sub")) {
                itemsList.add(itemsList.size(), new DialogItem(track.replace(" ", ""), R.string.icon_timezone, track, null, !subsOn));
                subsOn = true;
            }
        }

        // When there is no subtitle track, a generic "Subs ON" entry is added, unselected.
        if (!subsOn) {
            itemsList.add(itemsList.size(), new DialogItem("subsOn", R.string.icon_timezone, "Subs ON", null, false));
        }

        // A "Subs OFF" entry always comes last and starts unselected.
        itemsList.add(itemsList.size(), new DialogItem("subsOff", R.string.icon_timezone, "Subs OFF", null, false));
    }

    private void setupRecyclerView() {
        recyclerView.setActivedChildOnTop(true);

        // focus border and shadow of the menu items
        infoCls = new ShadowUtility.ContentInfoCls();
        // infoCls must be filled before the adapter creates holders, because each ItemViewHolder
        // constructor builds its focus drawable from it.
        infoCls.nContentWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_width);
        infoCls.nContentHeight = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_height);
        infoCls.nShadowColor = ContextCompat.getColor(mAppCtx.mApplication, R.color.dialog_setting_menu_item_focus_shadow_color);
        infoCls.nColor = ContextCompat.getColor(mAppCtx.mApplication, R.color.dialog_setting_menu_item_focus_border_color);
        infoCls.nBorderWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_focus_border_size);
        infoCls.nShadowRadius = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_focus_shadow_radius_size);

        // Two columns, filled row by row, so the first item in itemsList sits top-left.
        recyclerView.setLayoutManager(new GridLayoutManager(mAppCtx.mApplication, 2));

        recyclerView.setAdapter(new RecyclerView.Adapter<ItemViewHolder>() {
            @Override
            public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemViewHolder(mAppCtx.mLayoutInflater.inflate(R.layout.dialog_setting_menu_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position) {
                holder.showItemData(itemsList.get(position));
            }

            @Override
            public int getItemCount() {
                return itemsList.size();
            }
        });

        // post this to ui handler
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                //set focus first menu item in list.
                if (recyclerView.getChildAt(0) != null) {
                    // The post delays this until layout has added children; if no child is laid
                    // out, no focus is requested.
                    recyclerView.getChildAt(0).requestFocus();
                }
            }
        });
    }

    /**
     * View Holder of Menu Recycler view
     */
    private class ItemViewHolder extends com.brivetor.base.RecyclerView.ViewHolderCls<DialogItem> {
        public TextView tvIcon;
        public TextView tvText;
        public TextView tvSubText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvIcon = (TextView) itemView.findViewById(R.id.icon);
            tvText = (TextView) itemView.findViewById(R.id.text);
            tvSubText = (TextView) itemView.findViewById(R.id.subtext);

            // background shown while focused or pressed.
            Drawable d = ShadowUtility.contentInfoToDrawable(mAppCtx.mApplication, infoCls);
            // The same drawable serves the focused and pressed states. Other states have no
            // drawable, and changes fade in and out over 200 ms.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused}, d);
            drawable.addState(new int[]{android.R.attr.state_pressed}, d);
            drawable.setExitFadeDuration(200);
            drawable.setEnterFadeDuration(200);
            Utility.setBackground(itemView, drawable);
        }

        /**
         * Stores the item in mItemData, which the click handler reads later.
         */
        public void showItemData(DialogItem object) {
            // Keeps the item so onClickItem can read and update it. isSelected then drives both
            // the view's selected state and its scale.
            mItemData = object;
            selectItem(mItemData.isSelected);

            itemView.setSelected(mItemData.isSelected);

            Log.e(TAG, mItemData.displayName + " - SELECTION: " + mItemData.isSelected);

            // icon is a string resource id, so setText resolves it to that resource's text.
            tvIcon.setText(mItemData.icon);
            tvText.setText(mItemData.displayName);

            // Every item built by addItems has a null subtitle, so for these items the sub text is
            // cleared and hidden.
            if (mItemData.subtitle != null && !mItemData.subtitle.equals("")) {
                tvSubText.setText(mItemData.subtitle);
                tvSubText.setVisibility(View.VISIBLE);
            } else {
                tvSubText.setText("");
                tvSubText.setVisibility(View.GONE);
            }
        }

        @Override
        public void selectItem(boolean select) {
            // A selected item grows to 1.02 scale over 200 ms and the recycler is redrawn on the
            // next animation frame. A deselected item returns to 1.
            if (select) {
                itemView.setSelected(true);
                ViewAnimator.animate(itemView).scaleX(1.02f).scaleY(1.02f).duration(200).start();
                ViewCompat.postInvalidateOnAnimation(recyclerView);
            } else {
                itemView.setSelected(false);
                ViewAnimator.animate(itemView).scaleX(1f).scaleY(1f).duration(200).start();
            }
        }

        @Override
        public void onClickItem() {
            LogUtility.log("SettingDialog", "MenuViewHolder onClick " + mItemData.name);
            final String name = mItemData.name;

            // Reports the lowercased display name whatever kind the item is; for example "Subs
            // OFF" arrives as "subs off".
            listener.selectAudio(mItemData.displayName.toLowerCase());

            // deselect the other items of the same kind
            for (DialogItem mItem : itemsList) {
                // Clears every item whose first three characters occur in the clicked name.
                // Example: clicking "Audio English" clears "Audio French" (prefix "Aud") but not
                // "Subs ON" (prefix "Sub"); the clicked item matches itself and is set again
                // below.
                if (mItemData.displayName.contains(mItem.displayName.substring(0, 3))) {
                    mItem.isSelected = false;
                }
            }

            mItemData.isSelected = true;
            // Rebinds only this holder, so its new selection shows before the dialog closes.
            showItemData(mItemData);

            VodSettingDialog.this.dismiss();
        }
    }

    /**
     * Dialog Item Entity
     */
    private static class DialogItem {
        /**
         * Track name with spaces removed, or subsOn or subsOff for the fixed entries; onClickItem
         * reads it only for its log line.
         */
        public String name;
        /**
         * String resource id: icon_play for audio entries and icon_timezone for subtitle entries.
         */
        public int icon;
        public String displayName;
        public String subtitle;

        public boolean isSelected;

        public DialogItem(String name, int icon, String displayName, String subtitle, boolean selected) {
            this.name = name;
            this.icon = icon;
            this.displayName = displayName;
            this.subtitle = subtitle;
            this.isSelected = selected;
        }
    }

    /**
     * Adds nothing to the base Dialog's key handling and returns its result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
