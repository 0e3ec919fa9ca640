/*
 * Drives SettingDialog and the sign-up, sign-in, activation-code and track-option dialogs inside a
 * Robolectric base Activity, with an IptvStandIn server behind them. setUp stores the server
 * address before building the activity, whose mAppCtx provides ApiServer, DataCenter and UiLocal.
 * openSettings signs in directly and stores the account before opening the dialog. top idles the
 * main looper so pending fragment transactions run, then returns the newest fragment. click
 * insists the view is visible before clicking it. Answers that need the network are awaited with
 * waitFor, which pumps the main looper for up to 15 seconds.
 */
package com.brivetor.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivetor.activity.DispatchActivity;
import com.brivetor.base.Activity;
import com.brivetor.core.ApiEntity;
import com.brivetor.core.AppContext;
import com.brivetor.core.DataCenter;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.sgxhgs.R;
import com.brivetor.stub.IptvStandIn;
import com.brivetor.utility.HttpUtility;
import com.brivetor.core.ApiServer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The settings dialog and the account dialogs, from a base Activity, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {
    private IptvStandIn standIn;
    private Activity activity;
    private AppContext ctx;

    @Before
    public void setUp() throws Exception {
        standIn = new IptvStandIn(0).begin();
        RuntimeEnvironment.getApplication().getSharedPreferences("DataCenter", Context.MODE_PRIVATE).edit()
                .putString("serviceAddress", standIn.getAddress()).commit();
        // setup() takes the activity through create, start and resume, so it can show dialog
        // fragments.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ctx = activity.mAppCtx;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in at the service as the start does and opens the settings the menu bars open. */
    private SettingDialog openSettings(String user, String pwd) throws InterruptedException {
        // A one-element array lets the anonymous callback hand back its result. waitFor needs a
        // non-null mType, even when the credentials are empty.
        final ApiEntity.UserAppInfoCls[] info = new ApiEntity.UserAppInfoCls[1];
        ctx.mApiServer.apiServerSignIn(user, pwd, new ApiServer.classType<ApiEntity.UserAppInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<ApiEntity.UserAppInfoCls> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                info[0] = response.mType;
            }
        });
        waitFor(() -> info[0] != null);
        // The service time, account info and user name are stored first, so the dialog has the
        // user name, service set and expiry to show.
        ctx.mDataCenter.serSeviceTime(info[0]);
        ctx.mDataCenter.saveEncryptedUserNameAlways(user);
        activity.showSettingsDialog();
        return (SettingDialog) top();
    }

    private Fragment top() {
        // Showing a dialog fragment is only queued. Idling the looper lets the transaction run, so
        // the newest dialog is the last fragment listed.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    private View click(Fragment dialog, int id) {
        View v = dialog.getView().findViewById(id);
        // performClick fires even on a hidden view, so the visibility check catches a button this
        // account state should not offer.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    private static void type(Fragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    @Test
    public void settingsOpenWithTheAccount() throws Exception {
        SettingDialog dialog = openSettings("demo", "demo1234");
        assertTrue(dialog.getDialog().isShowing());
        View v = dialog.getView();
        assertEquals("Settings", ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals("demo", ((TextView) v.findViewById(R.id.text_username)).getText().toString());
        assertEquals("Premium", ((TextView) v.findViewById(R.id.text_serviceset)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.text_expiretime).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_auth).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btn_signin).getVisibility());
        // The settings list has two entries; position 1 is the fill option used in the next test.
        assertEquals(2, dialog.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void fillIsKeptAfterARestart() throws Exception {
        SettingDialog dialog = openSettings("demo", "demo1234");
        View fill = dialog.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertFalse(fill.isSelected());
        fill.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.recyclerView.findViewHolderForAdapterPosition(1).itemView.isSelected());
        // A fresh DataCenter reads the choice back from storage as ratio 0, which a newly built
        // ExoPlayerView turns into RESIZE_MODE_FILL.
        assertEquals(0, new DataCenter(RuntimeEnvironment.getApplication()).getVideoRatio());
        // the next player opened fills its view
        ExoPlayerView player = new ExoPlayerView(activity, ctx, activity.getLayoutInflater().inflate(R.layout.activity_vod_player, null), null);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, player.mVideoView.getResizeMode());
        // Stopping the player releases it, so it does not outlive the test.
        player.stopPlay();
    }

    @Test
    public void signUpCreatesTheAccountAndRestartsTheStart() throws Exception {
        // Empty credentials give the signed-out state, in which sign-up and sign-in are offered.
        SettingDialog settings = openSettings("", "");
        click(settings, R.id.btn_signup);
        Fragment signUp = top();
        type(signUp, R.id.edit_username, "newviewer");
        type(signUp, R.id.edit_password, "secret12");
        click(signUp, R.id.btn_ok);
        // Sign-up ends by starting DispatchActivity, so the test waits until an activity start has
        // been recorded.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DispatchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("newviewer", ctx.mDataCenter.getUserName());
        assertEquals("secret12", ctx.mDataCenter.getPwd());
        // The new credentials are stored and the old session data is dropped, so the restart signs
        // in afresh.
        assertNull(ctx.mDataCenter.mSessionData);
    }

    @Test
    public void signInTellsAnEmptyFieldAndAWrongPassword() throws Exception {
        SettingDialog settings = openSettings("", "");
        click(settings, R.id.btn_signin);
        Fragment signIn = top();
        type(signIn, R.id.edit_username, "demo");
        click(signIn, R.id.btn_ok);
        // A missing password is reported at once, without a network call, so no waiting is needed.
        assertEquals(ctx.mUiLocal.getMessageLang("userOrPwdEmpty"), ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.edit_password, "wrong");
        click(signIn, R.id.btn_ok);
        String wrong = ctx.mUiLocal.getMessageLang("wrongPassword");
        // The wrong password is reported only after the server answers. The dialog stays open and
        // no activity is started.
        waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((SignInDialog) signIn).getDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutTouchAClickOnTheTrackOptionsReportsTheActiveListOnly() {
        // Turning off the touchscreen feature puts the dialog in its non-touch mode.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        VodOptionsDialog dialog = VodOptionsDialog.newInstance(new ArrayList<>(List.of("Audio English", "Subs English")), "english", "english");
        final List<String> picks = new ArrayList<>();
        dialog.setListener(new VodOptionsDialog.SelectionListener() {
            @Override
            public void onSelect(String label, boolean isSubs) {
                picks.add(label + (isSubs ? " (subs)" : ""));
            }
        });
        dialog.showFragment(activity);
        top();
        for (View list : new View[] { dialog.recyclerView, dialog.recyclerViewSubs }) {
            // The lists are measured and laid out so their item views exist before the click.
            list.measure(0, 0);
            list.layout(0, 0, 400, 400);
        }
        dialog.getView().performClick();
        // Exactly one selection is reported, from the audio list with isSubs false; nothing comes
        // from the subtitle list.
        assertEquals(List.of("audio english"), picks);
    }

    @Test
    public void anActivationCodeIsRefused() throws Exception {
        SettingDialog settings = openSettings("demo", "demo1234");
        // The activation button is offered only while signed in.
        click(settings, R.id.btn_auth);
        Fragment auth = top();
        type(auth, R.id.edit_code, "ABCD-1234");
        // The server has not registered this code, so the service refuses it.
        click(auth, R.id.btn_ok);
        String refused = ctx.mUiLocal.getMessageLang("authRefused");
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((AuthDialog) auth).getDialog().isShowing());
        // After the refusal the dialog stays open and the stored service set is unchanged.
        assertEquals("Premium", ctx.mDataCenter.mUserAppInfoCls.strServiceSet);
    }
}
