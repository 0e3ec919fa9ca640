/*
 * Robolectric tests that open a VOD title's page by intent, press play, then build the
 * VodPlayerActivity from the intent the page started and drive its panel, menus and dialogs with
 * clicks and keys. setUp reports a TV box without touch unless a test turns touch on before
 * opening a page, then reuses LiveTestSupport for the service, the decoders and the signed-in demo
 * account; tearDown stops it. The helpers share one pattern: run the main looper so pending work,
 * such as fragment transactions, completes, then read the newest fragment or lay a list out by
 * hand so its rows exist. Checks then read VodContext, the data center and the ExoPlayer's track
 * selections.
 */
package com.brivetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivetor.base.SimpleRecyclerView;
import com.brivetor.core.AppContext;
import com.brivetor.dialogs.AdultAuthDialog;
import com.brivetor.dialogs.MessageBox;
import com.brivetor.dialogs.SeasonClipsDialog;
import com.brivetor.dialogs.VodClipsDialog;
import com.brivetor.dialogs.VodSettingDialog;
import com.brivetor.player.vod.VodContext;
import com.brivetor.sgxhgs.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/** A VOD title's page and the VOD player, against the service stand-in, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerActivityTest {
    /**
     * Also owns the Robolectric view-animation switch, which its stop() turns off again.
     */
    private LiveTestSupport support;
    /**
     * Used to check favourites, saved clip progress and the login state.
     */
    private AppContext ctx;

    @Before
    public void setUp() throws Exception {
        // A TV box unless a test says otherwise: the panel has its settings button
        touch(false);
        // Stand-in decoders, the stand-in and the demo account signed in, as for the live screen
        support = new LiveTestSupport();
        ctx = support.ctx;
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private static void touch(boolean touch) {
        // Sets the touchscreen feature on the shadow package manager; it must be set before the
        // page or player is created for the screens to see it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Uses LiveTestSupport's loop: 20 ms of looper time and 20 ms of real sleep until done
        // holds, failing after 20 s.
        LiveTestSupport.waitFor("the VOD screens", done);
    }

    private static void key(android.app.Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Unlike LiveTestSupport.key, this runs the tasks due now without moving the looper clock
        // on, so delayed hides and the seek bar's one-second delay stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title's page opened by intent, once the title is loaded. */
    private VodDetailActivity openPage(String vodId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodDetailActivity.class).putExtra(VodDetailActivity.EXTRA_VOD_ID, vodId);
        VodDetailActivity page = Robolectric.buildActivity(VodDetailActivity.class, intent).setup().get();
        // The play button appears only once the title has loaded from the service.
        waitFor(() -> page.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The player the page started, once its clip is playing. */
    private VodContext player(VodDetailActivity page) throws Exception {
        // Robolectric records the started intent without opening the activity, so the player is
        // built by hand from that intent; this also takes the intent off the queue.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(VodPlayerActivity.class.getName(), started.getComponent().getClassName());
        VodContext vod = Robolectric.buildActivity(VodPlayerActivity.class, started).setup().get().vodContext;
        // Prepared and a position above zero mean the clip is actually playing.
        waitFor(() -> vod.exoPlayerView.isPrepared && vod.exoPlayerView.getCurrentPosition() > 0);
        return vod;
    }

    private VodContext play(String vodId) throws Exception {
        VodDetailActivity page = openPage(vodId);
        page.findViewById(R.id.btn_play).performClick();
        return player(page);
    }

    private static Fragment top(FragmentActivity activity) {
        // Idling first commits pending fragment transactions; the last fragment is the newest
        // dialog, and with none, get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    private static void clickItem(Fragment dialog, int id, int position) {
        androidx.recyclerview.widget.RecyclerView list = dialog.getView().findViewById(id);
        list.measure(0, 0);
        // Without a measure and a layout the list has no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.layout(0, 0, 2000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Without touch, a click on the picker itself picks the entry selected in its list. */
    private static void clickRoot(Fragment dialog, int position) {
        SimpleRecyclerView list = dialog.getView().findViewById(R.id.clip_list);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 1000);
        list.selectPositionScroll(position, false);
        // Clicks the dialog's root view, not a row, so the dialog must act on the entry selected
        // above.
        dialog.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String selected(VodContext vod, int trackType) {
        // Track selections are indexed by renderer, so index i of selections matches
        // getRendererType(i).
        ExoPlayer player = (ExoPlayer) vod.exoPlayerView.mVideoView.getPlayer();
        TrackSelectionArray selections = player.getCurrentTrackSelections();
        for (int i = 0; i < selections.length; i++) {
            TrackSelection s = selections.get(i);
            // Returns the language of the first renderer of the given type that has a selection,
            // or null when none has.
            if (s != null && player.getRendererType(i) == trackType)
                return s.getFormat(0).language;
        }
        return null;
    }

    @Test
    public void pagePlaysTheFirstClipWithItsPanel() throws Exception {
        // Touch on for this test only, before the page is created.
        touch(true);
        VodDetailActivity page = openPage("2001");
        assertEquals("The Long Coast", ((TextView) page.findViewById(R.id.name)).getText().toString());
        page.findViewById(R.id.btn_play).performClick();
        VodContext vod = player(page);
        assertEquals("2001-1-1", vod.clipIdInfoCls.strClipId);
        assertEquals("The Long Coast 1", ((TextView) vod.vodPlayerActivity.findViewById(R.id.name)).getText().toString());
        assertTrue(vod.controlPanelView.timeSeekBarView.isVisible());

        // RIGHT on the seek bar: 10 s further, once the key rests for a second
        long before = vod.exoPlayerView.getCurrentPosition();
        key(vod.vodPlayerActivity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(vod.controlPanelView.isControlShown());
        // Polls because the seek happens only after the key has rested for a second; 9000 leaves
        // slack below the 10 s step.
        waitFor(() -> vod.exoPlayerView.getCurrentPosition() >= before + 9000);

        TextView pause = vod.controlPanelView.tvPause;
        pause.performClick();
        assertTrue(vod.exoPlayerView.isPaused());
        // While paused the button shows the play icon.
        assertEquals(vod.vodPlayerActivity.getString(R.string.icon_play), pause.getText().toString());
        pause.performClick();
        assertFalse(vod.exoPlayerView.isPaused());

        // BACK hides the panel, then leaves the player
        key(vod.vodPlayerActivity, KeyEvent.KEYCODE_BACK);
        assertFalse(vod.controlPanelView.isControlShown());
        // The first BACK only hides the panel.
        assertFalse(vod.vodPlayerActivity.isFinishing());
        key(vod.vodPlayerActivity, KeyEvent.KEYCODE_BACK);
        assertTrue(vod.vodPlayerActivity.isFinishing());
    }

    @Test
    public void aStoppedPlayerHasNoDurationAndIgnoresASeek() throws Exception {
        VodContext vod = play("2002");
        vod.exoPlayerView.stopPlay();
        // After stopPlay the player reports zero duration and progress, and the seek below does
        // not start it again.
        assertEquals(0, vod.exoPlayerView.getDuration());
        assertEquals(0f, vod.exoPlayerView.getCurrentProgress(), 0f);
        vod.exoPlayerView.seekTo(1000);
        assertEquals(0, vod.exoPlayerView.getPlayerStatus());
    }

    @Test
    public void listOffersSeasonsThenEpisodesAndPlaysTheChosenOne() throws Exception {
        VodContext vod = play("2001");
        vod.menuBarView.tvMenuList.performClick();
        Fragment seasons = top(vod.vodPlayerActivity);
        assertTrue(seasons instanceof SeasonClipsDialog);
        // The title has two seasons; picking the second opens the episode picker for it.
        assertEquals(2, ((SeasonClipsDialog) seasons).mSimpleRecyclerView.getAdapter().getItemCount());
        clickItem(seasons, R.id.clip_list, 1);

        Fragment episodes = top(vod.vodPlayerActivity);
        assertTrue(episodes instanceof VodClipsDialog);
        assertEquals(2, ((VodClipsDialog) episodes).mSimpleRecyclerView.getAdapter().getItemCount());
        clickItem(episodes, R.id.clip_list, 1);

        // Picking the second episode switches the context's clip at once; playback of it is
        // awaited below.
        assertEquals("2001-2-2", vod.clipIdInfoCls.strClipId);
        waitFor(() -> vod.exoPlayerView.isPrepared);
        assertEquals("The Long Coast 5", ((TextView) vod.vodPlayerActivity.findViewById(R.id.name)).getText().toString());
        // The first clip keeps how far it was watched
        assertTrue(ctx.mDataCenter.getClipProgress(vod.infoCls.mClipList.get(0)) > 0);

        // Opened again, the pickers start on the season and the episode playing
        vod.menuBarView.tvMenuList.performClick();
        seasons = top(vod.vodPlayerActivity);
        // Reopened, both pickers start on index 1, the season and the episode now playing.
        assertEquals(1, ((SeasonClipsDialog) seasons).mSimpleRecyclerView.getSelectedIndex());
        clickItem(seasons, R.id.clip_list, 1);
        assertEquals(1, ((VodClipsDialog) top(vod.vodPlayerActivity)).mSimpleRecyclerView.getSelectedIndex());
    }

    @Test
    public void withoutTouchAClickOnTheSeasonPickerOpensItsSelectedSeason() throws Exception {
        VodContext vod = play("2001");
        vod.menuBarView.tvMenuList.performClick();
        // setUp left touch off, so the click goes to the root and picks season index 1.
        clickRoot(top(vod.vodPlayerActivity), 1);
        VodClipsDialog episodes = (VodClipsDialog) top(vod.vodPlayerActivity);
        // The episode list opened belongs to the second season.
        assertEquals("2001-2-1", episodes.mVodInfoCls.mClipList.get(0).strClipId);
    }

    @Test
    public void favouriteToggles() throws Exception {
        VodContext vod = play("2002");
        TextView fav = vod.menuBarView.tvFavorite;
        fav.performClick();
        assertTrue(ctx.mDataCenter.isFavorite(vod.infoCls));
        // While checked the button shows the filled icon, and a second click removes the
        // favourite.
        assertEquals(vod.vodPlayerActivity.getString(R.string.icon_favorite_checked), fav.getText().toString());
        fav.performClick();
        assertFalse(ctx.mDataCenter.isFavorite(vod.infoCls));
    }

    @Test
    public void settingsListTheTracksAndApplyTheChosenOne() throws Exception {
        VodContext vod = play("2001");
        vod.vodPlayerActivity.findViewById(R.id.setting).performClick();
        VodSettingDialog dialog = (VodSettingDialog) top(vod.vodPlayerActivity);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < dialog.itemsList.size(); i++)
            names.append(((TextView) dialog.recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText()).append('|');
        // Audio tracks are listed first, then subtitles, then a final entry that turns subtitles
        // off.
        assertEquals("Audio fr Français|Audio en English|Subs en English|Subs fr Français|Subs OFF|", names.toString());

        // English is the starting audio even though French is listed first.
        assertEquals("en", selected(vod, C.TRACK_TYPE_AUDIO));
        // Row 0 is the French audio; the switch applies asynchronously, so the check polls.
        clickItem(dialog, R.id.menu_list, 0);
        waitFor(() -> "fr".equals(selected(vod, C.TRACK_TYPE_AUDIO)));
    }

    @Test
    public void logoutAsksAndCancelKeepsTheAccount() throws Exception {
        VodContext vod = play("2002");
        vod.vodPlayerActivity.findViewById(R.id.setting).performClick();
        VodSettingDialog dialog = (VodSettingDialog) top(vod.vodPlayerActivity);
        dialog.getView().findViewById(R.id.btn_logout).performClick();
        MessageBox box = (MessageBox) top(vod.vodPlayerActivity);
        assertEquals("Log out of this account?", ((TextView) box.getView().findViewById(R.id.title)).getText().toString());
        // button2 cancels the logout question.
        box.getView().findViewById(R.id.button2).performClick();
        // Idling commits the dialog's dismissal before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isAdded());
        assertNotNull(ctx.mDataCenter.mUserAppInfoCls);
        assertFalse(ctx.mLoggedOut);
        // Cancelling keeps the account and the login state and starts no other screen.
        assertNull(shadowOf(vod.vodPlayerActivity).getNextStartedActivity());
    }

    @Test
    public void adultTitleRefusesAWrongCodeAndPlaysAfterTheRightOne() throws Exception {
        VodDetailActivity page = openPage("2003");
        page.findViewById(R.id.btn_play).performClick();
        AdultAuthDialog auth = (AdultAuthDialog) top(page);
        EditText code = auth.getView().findViewById(R.id.edit_authcode);
        code.setText("4321");
        auth.getView().findViewById(R.id.btn_ok).performClick();
        // A wrong code shows a toast and starts no player.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        // The same dialog stays open, so the right code can be entered into it directly.
        code.setText("1234");
        auth.getView().findViewById(R.id.btn_ok).performClick();
        VodContext vod = player(page);
        assertEquals("2003-1-1", vod.clipIdInfoCls.strClipId);
    }
}
