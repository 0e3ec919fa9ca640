package com.brivetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.AppContext;
import com.brivetor.core.Application;
import com.brivetor.dialogs.AdultAuthDialog;
import com.brivetor.dialogs.MessageBox;
import com.brivetor.dialogs.SeasonClipsDialog;
import com.brivetor.dialogs.VodClipsDialog;
import com.brivetor.dialogs.VodSettingDialog;
import com.brivetor.p050c.p052b.VodContext;
import com.brivetor.sgxhgs.R;
import com.brivetor.stub.IptvStandIn;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A VOD title's page and the VOD player, against the service stand-in, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerActivityTest {
    private IptvStandIn standIn;
    private AppContext ctx;

    @Before
    public void setUp() throws Exception {
        // Stand-in decoders: ExoPlayer needs a decoder for each track to reach READY.
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            if (mime.startsWith("video")) {
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
                caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level});
                caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mime).setCapabilities(caps.build()).build());
            ShadowMediaCodec.addDecoder("test." + mime, new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> out.put(in)));
        }
        // A TV box unless a test says otherwise: the panel has its settings button
        touch(false);
        standIn = new IptvStandIn(0).begin();
        RuntimeEnvironment.getApplication().getSharedPreferences("DataCenter", Context.MODE_PRIVATE).edit()
                .putString("serviceAddress", standIn.getAddress()).commit();
        ctx = ((Application) RuntimeEnvironment.getApplication()).mAppCtx;
        // Signed in as the start leaves it
        ctx.mApiServer.apiServerSignIn("demo", "demo1234", new ApiServer.classType<ApiEntity.UserAppInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<ApiEntity.UserAppInfoCls> response, com.brivetor.utility.HttpUtility.eTypeHttp eType, Throwable throwable) {
                ctx.mDataCenter.serSeviceTime(response.mType);
            }
        });
        waitFor(() -> ctx.mDataCenter.mUserAppInfoCls != null);
        ctx.mDataCenter.saveEncryptedUserNameAlways("demo");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static void touch(boolean touch) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The title's page opened by intent, once the title is loaded. */
    private VodDetailActivity openPage(String vodId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodDetailActivity.class).putExtra(VodDetailActivity.EXTRA_VOD_ID, vodId);
        VodDetailActivity page = Robolectric.buildActivity(VodDetailActivity.class, intent).setup().get();
        waitFor(() -> page.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The player the page started, once its clip is playing. */
    private VodContext player(VodDetailActivity page) throws InterruptedException {
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(VodPlayerActivity.class.getName(), started.getComponent().getClassName());
        VodContext vod = Robolectric.buildActivity(VodPlayerActivity.class, started).setup().get().vodContext;
        waitFor(() -> vod.exoPlayerView.isPrepared && vod.exoPlayerView.getCurrentPosition() > 0);
        return vod;
    }

    private VodContext play(String vodId) throws InterruptedException {
        VodDetailActivity page = openPage(vodId);
        page.findViewById(R.id.btn_play).performClick();
        return player(page);
    }

    private static Fragment top(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    private static void clickItem(Fragment dialog, int id, int position) {
        androidx.recyclerview.widget.RecyclerView list = dialog.getView().findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String selected(VodContext vod, int trackType) {
        ExoPlayer player = (ExoPlayer) vod.exoPlayerView.mVideoView.getPlayer();
        TrackSelectionArray selections = player.getCurrentTrackSelections();
        for (int i = 0; i < selections.length; i++) {
            TrackSelection s = selections.get(i);
            if (s != null && player.getRendererType(i) == trackType)
                return s.getFormat(0).language;
        }
        return null;
    }

    @Test
    public void pagePlaysTheFirstClipWithItsPanel() throws Exception {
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
        vod.vodPlayerActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(vod.controlPanelView.isControlShown());
        waitFor(() -> vod.exoPlayerView.getCurrentPosition() >= before + 9000);

        TextView pause = vod.controlPanelView.tvPause;
        pause.performClick();
        assertTrue(vod.exoPlayerView.isPaused());
        assertEquals(vod.vodPlayerActivity.getString(R.string.icon_play), pause.getText().toString());
        pause.performClick();
        assertFalse(vod.exoPlayerView.isPaused());
    }

    @Test
    public void listOffersSeasonsThenEpisodesAndPlaysTheChosenOne() throws Exception {
        VodContext vod = play("2001");
        vod.menuBarView.tvMenuList.performClick();
        Fragment seasons = top(vod.vodPlayerActivity);
        assertTrue(seasons instanceof SeasonClipsDialog);
        assertEquals(2, ((SeasonClipsDialog) seasons).mSimpleRecyclerView.getAdapter().getItemCount());
        clickItem(seasons, R.id.clip_list, 1);

        Fragment episodes = top(vod.vodPlayerActivity);
        assertTrue(episodes instanceof VodClipsDialog);
        assertEquals(2, ((VodClipsDialog) episodes).mSimpleRecyclerView.getAdapter().getItemCount());
        clickItem(episodes, R.id.clip_list, 1);

        assertEquals("2001-2-2", vod.clipIdInfoCls.strClipId);
        waitFor(() -> vod.exoPlayerView.isPrepared);
        assertEquals("The Long Coast 5", ((TextView) vod.vodPlayerActivity.findViewById(R.id.name)).getText().toString());
        // The first clip keeps how far it was watched
        assertTrue(ctx.mDataCenter.getClipProgress(vod.infoCls.mArrayList.get(0)) > 0);
    }

    @Test
    public void favouriteToggles() throws Exception {
        VodContext vod = play("2002");
        TextView fav = vod.menuBarView.tvFavorite;
        fav.performClick();
        assertTrue(ctx.mDataCenter.isFavorite(vod.infoCls));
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
        assertEquals("Audio fr Français|Audio en English|Subs en English|Subs fr Français|Subs OFF|", names.toString());

        assertEquals("en", selected(vod, C.TRACK_TYPE_AUDIO));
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
        box.getView().findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isAdded());
        assertNotNull(ctx.mDataCenter.mUserAppInfoCls);
        assertFalse(ctx.mLoggedOut);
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
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        code.setText("1234");
        auth.getView().findViewById(R.id.btn_ok).performClick();
        VodContext vod = player(page);
        assertEquals("2003-1-1", vod.clipIdInfoCls.strClipId);
    }
}
