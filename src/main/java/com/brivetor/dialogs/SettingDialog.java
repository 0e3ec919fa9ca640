/*
 * Builds a dialog fragment that holds a two-item grid for the video ratio and an account block
 * whose buttons depend on the account status. onCreateView inflates and labels the layout, fills
 * itemsList through addItems and then wires the grid in setupRecyclerView, which needs itemsList
 * to be ready because its adapter and initial selection read it. Clicking a grid item writes the
 * ratio to DataCenter, moves the list's selection to that row and calls the listener. Sign-in and
 * sign-up return their results through callbacks that store the credentials and start the app's
 * dispatch activity.
 */
package com.brivetor.dialogs;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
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

/**
 * The app's settings: the video ratio (fit or fill, kept by DataCenter; the player reads it when it
 * next opens) in a two-column menu, and the account block with sign in, sign up and activation.
 */
public class SettingDialog extends Dialog {
    private static final String TAG = "SettingDialog";

    private View viewDialog;
    public View layoutContent;
    public SimpleRecyclerView recyclerView;

    private TextView tvUserName, tvExpTime, tvUserNameLbl, tvExpTimeLbl, tvSignIn, tvSignUp, tvLogout, tvAuth;
    private TextView tvServiceSet;

    /**
     * After onCreate this is never null, because a no-op is filled in when none was set, so
     * onClickItem calls it without a check.
     */
    public BtnClickListener listener;
    /**
     * Focus border and shadow for the menu items; each ItemViewHolder builds its own background
     * drawable from it.
     */
    public ShadowUtility.ContentInfoCls infoCls;

    /**
     * Index 0 is fit (value 1) and index 1 is fill (value 0); the initial selection in
     * setupRecyclerView depends on this order.
     */
    public ArrayList<DialogItem> itemsList;

    /**
     * Told after a setting was changed.
     */
    public interface BtnClickListener {
        boolean onSettingChanged();
    }

    /**
     * This can run before or after onCreate, since onCreate only fills in the no-op when no
     * listener is set.
     */
    public void setListener(BtnClickListener ck) {
        listener = ck;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialog);
        // onClickItem ignores the boolean result, so the default can return anything.
        if (listener == null)
            listener = new BtnClickListener() {
                @Override
                public boolean onSettingChanged() {
                    return false;
                }
            };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewDialog = inflater.inflate(R.layout.dialog_setting, container, false);
        layoutContent = viewDialog.findViewById(R.id.content);

        ((TextView) viewDialog.findViewById(R.id.title)).setText(mAppCtx.mUiLocal.getValueWithKey("setting"));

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
        tvAuth = (TextView) viewDialog.findViewById(R.id.btn_auth);
        tvAuth.setText(mAppCtx.mUiLocal.getValueWithKey("tabAuth"));
        // Logout belongs to the VOD settings.
        tvLogout = (TextView) viewDialog.findViewById(R.id.btn_logout);
        tvLogout.setVisibility(View.GONE);

        // addItems must run before setupRecyclerView, whose adapter and selectPositionScroll both
        // read itemsList.
        addItems();
        setupRecyclerView();

        // The outline is sized from layoutContent's width and height. They are read inside the
        // Runnable given to Utility.runRunable, because at this point in onCreateView the view has
        // not been laid out yet.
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

        // The part before the first "@".
        tvUserName.setText(mAppCtx.mDataCenter.getUserName().split("@")[0]);
        tvServiceSet.setText(mAppCtx.mDataCenter.mUserAppInfoCls.strServiceSet);

        // Status 0 shows sign-in and sign-up. Any other value shows the auth button instead.
        if (mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 0) {
            tvSignIn.setVisibility(View.VISIBLE);
            tvSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SignInDialog d = new SignInDialog();
                    d.setSignInObj(new SignInDialog.SignInCls() {
                        @Override
                        public void doSignIn(String userName, String pwd, ApiEntity.UserAppInfoCls appInfoCls) {
                            // The old session is dropped and the new account's service time is
                            // stored before the credentials are saved and the dispatch activity
                            // starts with them.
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
                            // doSignUp gets no account info, unlike doSignIn, so the stored
                            // account info is cleared together with the session.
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
            // Any nonzero status shows only the auth button, and its dialog opens without a
            // callback.
            tvAuth.setVisibility(View.VISIBLE);
            tvAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AuthDialog d = new AuthDialog();
                    d.showFragment(mActivity);
                }
            });
        }

        // The expiry shows only for statuses 2 and 3. With any other status both expiry views keep
        // whatever visibility the layout gives them.
        if (mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 3 || mAppCtx.mDataCenter.mUserAppInfoCls.nAccountStatus == 2) {
            tvExpTimeLbl.setVisibility(View.VISIBLE);
            tvExpTime.setVisibility(View.VISIBLE);
            tvExpTime.setText(mAppCtx.mDataCenter.getExpireTimeStyle());
        }

        // On touch devices a tap beside the content closes the dialog. Without touch, the
        // focusable root forwards the click to the selected menu item.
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
                    // When nothing is selected there is no holder, so the click does nothing.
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
     * The video ratio's choices, DataCenter's values: 1 fit, 0 fill.
     */
    private void addItems() {
        // Both items use the videoRatio label as their subtitle. The first constructor argument is
        // the value that onClickItem later passes to setVideoRatio.
        itemsList = new ArrayList<>();
        String label = mAppCtx.mUiLocal.getValueWithKey("videoRatio");
        itemsList.add(new DialogItem(1, R.string.icon_setting, mAppCtx.mUiLocal.getValueWithKey("videoRatioFit"), label));
        itemsList.add(new DialogItem(0, R.string.icon_setting, mAppCtx.mUiLocal.getValueWithKey("videoRatioFill"), label));
    }

    private void setupRecyclerView() {
        recyclerView.setActivedChildOnTop(true);

        // infoCls must be complete before setAdapter, because each ItemViewHolder constructor
        // turns it into a drawable.
        infoCls = new ShadowUtility.ContentInfoCls();
        infoCls.nContentWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_width);
        infoCls.nContentHeight = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_height);
        infoCls.nShadowColor = ContextCompat.getColor(mAppCtx.mApplication, R.color.dialog_setting_menu_item_focus_shadow_color);
        infoCls.nColor = ContextCompat.getColor(mAppCtx.mApplication, R.color.dialog_setting_menu_item_focus_border_color);
        infoCls.nBorderWidth = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_focus_border_size);
        infoCls.nShadowRadius = mAppCtx.mResources.getDimensionPixelSize(R.dimen.dialog_setting_menu_item_focus_shadow_radius_size);

        // Two columns put the two choices side by side in a single row.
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
        // The list's selection marks the current choice.
        recyclerView.selectPositionScroll(mAppCtx.mDataCenter.getVideoRatio() == 1 ? 0 : 1, false);

        // Posted so the list has attached its children first, since getChildAt(0) is null before
        // that. Focus goes to the first child, the fit item, even when fill is the selected
        // choice.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.getChildAt(0) != null) {
                    recyclerView.getChildAt(0).requestFocus();
                }
            }
        });
    }

    /**
     * Shows one DialogItem and applies it when clicked. Focus and press show the shared border,
     * and selection scales the row up slightly.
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

            // Each holder gets its own drawable from infoCls. The StateListDrawable shows it only
            // when focused or pressed, fading in and out over 200 ms, and shows nothing in any
            // other state.
            Drawable d = ShadowUtility.contentInfoToDrawable(mAppCtx.mApplication, infoCls);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused}, d);
            drawable.addState(new int[]{android.R.attr.state_pressed}, d);
            drawable.setExitFadeDuration(200);
            drawable.setEnterFadeDuration(200);
            Utility.setBackground(itemView, drawable);
        }

        public void showItemData(DialogItem object) {
            // onClickItem reads mItemData, so a holder must be bound before it is clicked.
            mItemData = object;
            tvIcon.setText(mItemData.icon);
            tvText.setText(mItemData.displayName);
            tvSubText.setText(mItemData.subtitle);
            tvSubText.setVisibility(View.VISIBLE);
        }

        @Override
        public void selectItem(boolean select) {
            if (select) {
                // The selected item grows to 102% over 200 ms, and the list is asked to redraw on
                // the next animation frame.
                ViewAnimator.animate(itemView).scaleX(1.02f).scaleY(1.02f).duration(200).start();
                ViewCompat.postInvalidateOnAnimation(recyclerView);
            } else {
                ViewAnimator.animate(itemView).scaleX(1f).scaleY(1f).duration(200).start();
            }
        }

        @Override
        public void onClickItem() {
            LogUtility.log(TAG, "video ratio " + mItemData.value);
            // The ratio is stored first. The selection then moves to the clicked row (0 for fit, 1
            // for fill) and the listener is told, and its boolean result is not used.
            mAppCtx.mDataCenter.setVideoRatio(mItemData.value);
            recyclerView.selectPositionScroll(getAdapterPosition(), false);
            listener.onSettingChanged();
        }
    }

    /**
     * value is what setVideoRatio receives, icon is a string resource id shown in tvIcon,
     * displayName is the row's text and subtitle is the label shown under it.
     */
    private static class DialogItem {
        public int value;
        public int icon;
        public String displayName;
        public String subtitle;

        public DialogItem(int value, int icon, String displayName, String subtitle) {
            this.value = value;
            this.icon = icon;
            this.displayName = displayName;
            this.subtitle = subtitle;
        }
    }
}
