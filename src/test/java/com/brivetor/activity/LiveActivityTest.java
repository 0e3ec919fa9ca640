/*
 * Drives LiveActivity through key presses, clicks and the main looper, against the IptvStandIn
 * data that LiveTestSupport sets up fresh for each test. Most tests open the screen with
 * t.launch(); the first one instead starts from DispatchActivity and opens the live screen from
 * the intent it sent. The helpers read the toast group and look up added fragments, so dialogs can
 * be checked after each action. Assertions cover channel switching by number, list and adult code,
 * favourites and lock across a restart, the settings and exit dialogs, replay after player
 * changes, and a single pending statistics poll.
 */
package com.brivetor.activity;

import static com.brivetor.activity.LiveTestSupport.idle;
import static com.brivetor.activity.LiveTestSupport.key;
import static com.brivetor.activity.LiveTestSupport.playing;
import static com.brivetor.activity.LiveTestSupport.text;
import static com.brivetor.activity.LiveTestSupport.waitFor;
import static com.brivetor.activity.LiveTestSupport.waitReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivetor.core.AppContext;
import com.brivetor.core.DataCenter;
import com.brivetor.core.DataEntity;
import com.brivetor.core.P2pServer;
import com.brivetor.dialogs.AdultAuthDialog;
import com.brivetor.dialogs.ExitDialog;
import com.brivetor.dialogs.SettingDialog;
import com.brivetor.player.P2pStatOutput;
import com.brivetor.player.live.LiveContext;
import com.brivetor.sgxhgs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The live screen as a new user meets it, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * Replaced before each test and stopped after it, so no test sees another's state.
     */
    private LiveTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new LiveTestSupport();
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /** The newest notice in the screen's toast group. */
    private static String toast(LiveActivity a) {
        ViewGroup group = a.findViewById(R.id.toast_group);
        // Child 0 is taken as the newest notice.
        return text(group.getChildAt(0), R.id.text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T dialog(LiveActivity a, Class<T> type) {
        // Pending work runs first, so that a dialog just shown or dismissed is reflected in the
        // fragment list; isAdded also skips fragments already removed.
        idle(0);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return (T) f;
            }
        }
        return null;
    }

    @Test
    public void fromTheLauncherTheFirstChannelPlaysThroughTheEngineProxyAndThePanelShowsIt() throws Exception {
        t.joinTracker();
        t.ctx.mDataCenter.saveEncryptedUserNameAlways("demo");
        t.ctx.mDataCenter.saveEncryptedPwdAlways("demo1234");
        // Credentials were saved just before, so the start signs in by itself.
        DispatchActivity start = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        waitFor("the live screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        // The intent is peeked in the wait and only taken here, so the live screen opens with
        // exactly what the start sent.
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        waitReady(a);
        LiveContext live = a.mLiveContext;
        DataEntity.ChannelIdInfoCls first = t.ctx.mDataCenter.mChannelIdInfoClsArry.get(0);
        assertSame(first, live.mChannelIdInfoCls);
        assertEquals(LiveContext.eLiveType.Live, live.liveType);
        // the player opened the P2P engine's local proxy, not the service
        assertEquals("127.0.0.1", playing(a).getHost());
        assertNotEquals(t.standIn.getListeningPort(), playing(a).getPort());
        assertTrue(playing(a).getPath(), playing(a).getPath().endsWith(".m3u8"));
        // the segments the engine fetched reach P2pServer's statistics, answered on the main thread
        P2pServer.stGetStreamInfo[] stat = new P2pServer.stGetStreamInfo[1];
        waitFor("the fetched segments in the statistics", () -> {
            t.ctx.mP2pServer.getStat((ok, info) -> stat[0] = Looper.myLooper() == Looper.getMainLooper() ? info : null);
            idle(0);
            return stat[0] != null && stat[0].lSpeedin > 0;
        });

        View panel = a.findViewById(R.id.controlpanel);
        assertTrue(live.mLiveCtrlPanelView.isControlsShown());
        assertEquals("001", text(panel, R.id.keycode));
        assertEquals("News One", text(panel, R.id.name));
        assertEquals("LIVE", text(panel, R.id.mediatype));
        DataEntity.EpgProgram now = t.ctx.mDataCenter.getEpgProgram(first.strChannelId, AppContext.getDate());
        assertEquals(now.timeText, text(panel, R.id.epgtime1));
        assertEquals(now.strName, text(panel, R.id.epgtext1));
        assertEquals(now.nextProgram.strName, text(panel, R.id.epgtext2));
        ImageView logo = panel.findViewById(R.id.logo);
        // The logo loads asynchronously, so it is awaited rather than asserted at once.
        waitFor("channel logo", () -> logo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void numberKeysSwitchAfterTwoSecondsAndAnUnknownNumberIsRefused() throws Exception {
        // The screen opens on key code 1, which the next asserts rely on.
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        View panel = a.findViewById(R.id.controlpanel);
        key(a, KeyEvent.KEYCODE_3);
        assertEquals("003", text(a.findViewById(R.id.live_root), R.id.keycode_hint));
        // At 1900 ms after the key, the channel has not changed yet; 100 ms later it has, which
        // places the switch at 2 seconds.
        idle(1900);
        assertEquals(1, live.mChannelIdInfoCls.nKeyCode);
        idle(100);
        assertEquals(3, live.mChannelIdInfoCls.nKeyCode);
        waitReady(a);
        assertTrue(playing(a).getPath(), playing(a).getPath().contains("/103/"));
        assertEquals("Cinema Classic", text(panel, R.id.name));

        // channel 5 has neither logo nor guide
        key(a, KeyEvent.KEYCODE_5);
        idle(2000);
        assertEquals("City Channel", text(panel, R.id.name));
        assertFalse(((ImageView) panel.findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(t.ctx.mUiLocal.getMessageLang("epgEmpty"), text(panel, R.id.epgtext1));

        // 4 then 2 make 42, which no channel has, so the screen stays on 5 and shows the
        // invalid-key-code notice.
        key(a, KeyEvent.KEYCODE_4);
        key(a, KeyEvent.KEYCODE_2);
        idle(2000);
        assertEquals(5, live.mChannelIdInfoCls.nKeyCode);
        assertEquals(t.ctx.mUiLocal.getMessageLang("invalidLiveKeyCode"), toast(a));
    }

    @Test
    public void channelListPlaysTheChosenChannel() throws Exception {
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(live.mLiveOverLayView.isVisible());
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // Moving in the list does not switch the channel; only ENTER does.
        assertEquals(1, live.mChannelIdInfoCls.nKeyCode);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(3, live.mChannelIdInfoCls.nKeyCode);
        waitReady(a);
        assertTrue(playing(a).getPath(), playing(a).getPath().contains("/103/"));
        // ENTER on the channel already playing closes the list
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(live.mLiveOverLayView.isVisible());
    }

    @Test
    public void adultChannelAsksForItsCodeAndRefusesAWrongOne() throws Exception {
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.KEYCODE_DPAD_UP); // the list loops round to its last channel, 069
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        AdultAuthDialog auth = dialog(a, AdultAuthDialog.class);
        // The dialog is up and the channel has not changed yet.
        assertEquals(1, live.mChannelIdInfoCls.nKeyCode);

        auth.mEditAuthCode.setText("0000");
        auth.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(t.ctx.mUiLocal.getMessageLang("authInvalid"), toast(a));
        assertEquals(1, live.mChannelIdInfoCls.nKeyCode);
        // After the wrong code the same dialog instance stays open.
        assertSame(auth, dialog(a, AdultAuthDialog.class));

        auth.mEditAuthCode.setText("1234");
        auth.getView().findViewById(R.id.btn_ok).performClick();
        assertNull(dialog(a, AdultAuthDialog.class));
        // The right code closes the dialog and switches to 069.
        assertEquals(69, live.mChannelIdInfoCls.nKeyCode);
        waitReady(a);
        assertTrue(playing(a).getPath(), playing(a).getPath().contains("/169/"));
    }

    @Test
    public void favouriteTogglesAndSurvivesARestartAndTheLockKeepsTheListShut() throws Exception {
        // The controller is kept so the activity can be destroyed and its saved state checked.
        ActivityController<LiveActivity> controller = t.launch();
        LiveActivity a = controller.get();
        DataEntity.ChannelIdInfoCls first = a.mLiveContext.mChannelIdInfoCls;
        String checked = a.getString(R.string.icon_favorite_checked);
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.mLiveContext.mLiveMenuBarView.isShown());
        TextView favorite = a.findViewById(R.id.menu_favorite);
        favorite.performClick();
        assertTrue(t.ctx.mDataCenter.isFavorite(first));
        assertEquals(checked, favorite.getText().toString());
        favorite.performClick();
        assertFalse(t.ctx.mDataCenter.isFavorite(first));
        // The third click leaves the channel a favourite, which must outlast destroy.
        favorite.performClick();
        controller.pause().stop().destroy();

        // A new DataCenter reads only stored data, so this shows the favourite was persisted.
        assertTrue(new DataCenter(a.getApplication()).isFavorite(first));
        LiveActivity again = t.launch().get();
        assertEquals(checked, ((TextView) again.findViewById(R.id.menu_favorite)).getText().toString());

        key(again, KeyEvent.KEYCODE_MENU);
        View lock = again.findViewById(R.id.menu_lock);
        // With the lock on, the list button is hidden and ENTER no longer opens the channel list;
        // turning it off restores both.
        lock.performClick();
        assertEquals(View.GONE, again.findViewById(R.id.menu_list).getVisibility());
        key(again, KeyEvent.KEYCODE_BACK);
        key(again, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(again.mLiveContext.mLiveOverLayView.isVisible());
        key(again, KeyEvent.KEYCODE_MENU);
        lock.performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.menu_list).getVisibility());
        key(again, KeyEvent.KEYCODE_BACK);
        key(again, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(again.mLiveContext.mLiveOverLayView.isVisible());
    }

    @Test
    public void settingsButtonAndSixZerosOpenTheSettingsDialog() throws Exception {
        LiveActivity a = t.launch().get();
        key(a, KeyEvent.KEYCODE_MENU);
        a.findViewById(R.id.menu_setting).performClick();
        SettingDialog settings = dialog(a, SettingDialog.class);
        assertTrue(settings != null);
        settings.dismiss();
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.mLiveContext.mLiveMenuBarView.isShown());
        assertNull(dialog(a, SettingDialog.class));

        // Six presses of 0 open the settings directly, without the menu.
        for (int i = 0; i < 6; i++) {
            key(a, KeyEvent.KEYCODE_0);
        }
        assertTrue(dialog(a, SettingDialog.class) != null);
    }

    @Test
    public void aStoppedPlayerAndOneOfAnotherTypePlayTheChannelAgain() throws Exception {
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        // Plays again after an explicit stop, then again after exchangeVideoPlayer(1) changes the
        // player; each must reach the ready state.
        live.mPlayerView.stopPlay();
        live.playLive(live.mChannelIdInfoCls, false);
        waitReady(a);
        live.mPlayerView.exchangeVideoPlayer(1);
        live.playLive(live.mChannelIdInfoCls, false);
        waitReady(a);
    }

    @Test
    public void backOnTheBareScreenOpensTheExitDialogWhoseCancelKeepsTheApp() throws Exception {
        LiveActivity a = t.launch().get();
        assertTrue(a.mLiveContext.mLiveCtrlPanelView.isControlsShown());
        key(a, KeyEvent.KEYCODE_BACK); // the panel takes the first BACK
        assertFalse(a.mLiveContext.mLiveCtrlPanelView.isControlsShown());
        assertNull(dialog(a, ExitDialog.class));
        key(a, KeyEvent.KEYCODE_BACK);
        ExitDialog exit = dialog(a, ExitDialog.class);
        // Cancel must leave the app running, still on live, with a player status other than 0.
        exit.getView().findViewById(R.id.btn_cancel).performClick();
        assertNull(dialog(a, ExitDialog.class));
        assertFalse(a.isFinishing());
        assertEquals(LiveContext.eLiveType.Live, a.mLiveContext.liveType);
        assertTrue(a.mLiveContext.mPlayerView.getPlayerStatus() != 0);
    }

    @Test
    public void pausedAndResumedWhileTheSpeedIsAskedTheSpeedIsStillPolledOnce() throws Exception {
        ActivityController<LiveActivity> controller = t.launch();
        P2pStatOutput out = P2pStatOutput.getInstance();
        // Runs one poll by hand, whose answer is still pending, before pause and resume.
        out.getStatRunnable.run(); // a poll whose answer is still on its way
        controller.pause().resume();
        idle(0);
        int polls = 0;
        // Walks the main looper's queue through its private mMessages and next fields, counting
        // messages whose callback is getStatRunnable; more than one would mean resume posted a
        // second poll.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            polls += m.getCallback() == out.getStatRunnable ? 1 : 0;
        }
        assertEquals(1, polls);
    }
}
