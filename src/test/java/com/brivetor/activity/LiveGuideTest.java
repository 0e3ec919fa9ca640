/*
 * Robolectric tests that drive the live screen only through key presses and looper time, then read
 * LiveActivity's LiveContext and LiveEpgView fields directly. Each test gets a fresh
 * LiveTestSupport, which starts the local service, signs in and loads channels and guide, and then
 * launches the screen, which returns once the first channel is READY. The tests cover the guide's
 * ordering, playing recordings and seeking in them, a recording's end, time-shift away from and
 * back to the live edge, a channel without guide, and a redraw right after the guide's data
 * changes. Key handling that waits for a pause is made to happen with idle(1000) after the keys.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivetor.core.AppContext;
import com.brivetor.core.DataEntity;
import com.brivetor.player.ExoPlayerView;
import com.brivetor.player.live.LiveContext;
import com.brivetor.player.live.LiveEpgView;
import com.brivetor.sgxhgs.R;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide, recordings and time-shift on the live screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveGuideTest {
    /**
     * Created in setUp and stopped in tearDown, so no service, signed-in data or view-animation
     * switch carries over between tests.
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

    @Test
    public void guideListsRecordingsThenTodayAndPlaysTheChosenRecording() throws Exception {
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        LiveEpgView epg = live.mLiveOverLayView.liveEPGView;
        // CENTER opens the overlay and RIGHT opens the guide for the playing channel, as the next
        // assertion checks.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(epg.isShowing());
        // The guide's list fills asynchronously; waitFor alternates 20 ms of looper time with 20
        // ms of real sleep for up to 20 s.
        waitFor("guide with recordings", () -> epg.mListActive);

        // The programme airing now for channel "101", as the data center reports it for today's
        // date.
        DataEntity.EpgProgram now = t.ctx.mDataCenter.getEpgProgram("101", AppContext.getDate());
        int nowIndex = epg.mPrograms.indexOf(now);
        assertSame(now, epg.mCurrentProgram);
        assertSame(now, epg.getSelectedProgram());
        // At least two entries before the current programme, so the two UP presses below stay
        // inside the recordings.
        assertTrue(nowIndex > 1);
        // Recordings come first and the day's programmes after: entry i is a recording exactly
        // when i is below nowIndex.
        for (int i = 0; i < epg.mPrograms.size(); i++) {
            assertEquals(i < nowIndex, epg.mPrograms.get(i) instanceof DataEntity.StreamInfoArrayCls);
        }
        assertTrue(epg.mDates.size() > 1);
        assertTrue(epg.mDayIndexMap.containsKey(now.mDateCls.strDate));

        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // With nowIndex of 2 or more, two UPs from the current programme land on index nowIndex -
        // 2, which the loop above showed to be a recording, so the cast holds.
        DataEntity.StreamInfoArrayCls record = (DataEntity.StreamInfoArrayCls) epg.getSelectedProgram();
        // Kept so waitReady waits for a different stream; the player stays READY on live until the
        // service returns the recording's address.
        Uri liveUri = playing(a);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(LiveContext.eLiveType.Record, live.liveType);
        assertSame(record, live.mStreamInfoArrayCls);
        View panel = a.findViewById(R.id.controlpanel);
        assertEquals("RECORD", text(panel, R.id.mediatype));
        assertEquals(record.strName, text(panel, R.id.epgtext1));
        waitReady(a, liveUri);
        assertTrue(playing(a).getPath(), playing(a).getPath().contains("/record/101/" + record.strRecordId + "/"));
        assertTrue(live.mLiveCtrlPanelView.timeSeekBarView.isVisible());

        // the seek bar seeks the recording (RIGHT: 10 s on, 1 s after the last key)
        key(a, KeyEvent.KEYCODE_BACK);
        // BACK closes the overlay, so the next RIGHT reaches the seek bar and not the guide.
        assertFalse(live.mLiveOverLayView.isVisible());
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(1000);
        // 9000 rather than 10000 leaves slack for where the seek lands.
        waitFor("seek", () -> live.mPlayerView.getCurrentPosition() >= 9000 && live.mPlayerView.getPlayerStatus() == Player.STATE_READY);

        // the next-recording key plays the following recording
        Uri first = playing(a);
        key(a, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertSame(record.mNextRecord, live.mStreamInfoArrayCls);
        // Waits past the first recording's URI, so the check below sees the next recording's
        // stream.
        waitReady(a, first);
        assertTrue(playing(a).getPath().contains("/" + record.mNextRecord.strRecordId + "/"));
        assertEquals(record.mNextRecord.strName, text(panel, R.id.epgtext1));
    }

    @Test
    public void aRecordingThatEndsIsReportedCompleteNotReopened() throws Exception {
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        // An array, so the anonymous listener can set a flag that the waitFor lambda can read.
        final boolean[] completed = new boolean[1];
        live.mPlayerView.addEventListener(new ExoPlayerView.EventListener() {
            @Override
            public void onCompletion() {
                completed[0] = true;
            }
        });
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        LiveEpgView epg = live.mLiveOverLayView.liveEPGView;
        waitFor("guide with recordings", () -> epg.mListActive);
        // One UP selects the entry just before the current programme, a recording given the
        // ordering checked in the first test.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        Uri liveUri = playing(a);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        waitReady(a, liveUri);
        // Three seconds before the end, so playback reaches the end quickly within waitFor's 20 s.
        live.mPlayerView.seekTo((int) live.mPlayerView.getDuration() - 3000);
        waitFor("recording's end", () -> completed[0]);
        // The player stays ENDED after completion instead of opening the recording again.
        assertEquals(Player.STATE_ENDED, live.mPlayerView.getPlayerStatus());
    }

    @Test
    public void timeShiftBarMovesBackInTimeAndBackToTheLiveEdge() throws Exception {
        LiveActivity a = t.launch().get();
        LiveContext live = a.mLiveContext;
        waitFor("time-shift bar", () -> live.mLiveCtrlPanelView.timeSeekBarView.isVisible());
        // At the live edge the bar starts at zero progress.
        assertEquals(0f, live.mLiveCtrlPanelView.timeSeekBarView.getProgress(), 0f);

        Uri liveUri = playing(a);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // Right after LEFT the type is still Live; only after a second without keys does it switch
        // to TimeShift.
        assertEquals(LiveContext.eLiveType.Live, live.liveType);
        idle(1000);
        assertEquals(LiveContext.eLiveType.TimeShift, live.liveType);
        waitReady(a, liveUri);
        // the service's time-shift URL from about 10 s before the live edge
        String[] path = playing(a).getPath().split("/");
        // The path starts with "/", so path[0] is empty and path[2] is the third segment.
        assertEquals(playing(a).getPath(), "timeshift", path[2]);
        // path[4] is how far back the shift starts; a range from 5 to 30 accepts "about 10 s".
        assertTrue(playing(a).getPath(), Integer.parseInt(path[4]) >= 5 && Integer.parseInt(path[4]) <= 30);
        // A current pts below the end pts means the position lies inside the time-shift window,
        // which is why progress is then above zero.
        waitFor("position in the window", () -> live.mLiveCtrlPanelView.ptsInfo.lCurrentpts < live.mLiveCtrlPanelView.ptsInfo.lEndpts);
        assertTrue(live.mLiveCtrlPanelView.timeSeekBarView.getProgress() > 0);

        Uri shifted = playing(a);
        // Two RIGHTs from about 10 s back reach the live edge, and after a second's pause the
        // screen returns to Live.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(1000);
        assertEquals(LiveContext.eLiveType.Live, live.liveType);
        waitReady(a, shifted);
        assertTrue(playing(a).getPath(), playing(a).getPath().contains("/live/101/"));
    }

    @Test
    public void aChannelWithoutGuideShowsTheEmptyTextAndCloses() throws Exception {
        LiveActivity a = t.launch().get();
        LiveEpgView epg = a.mLiveContext.mLiveOverLayView.liveEPGView;
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Four DOWNs from the first channel move to the fifth, the one with id "105" and no guide.
        for (int i = 0; i < 4; i++) {
            key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("105", epg.getChannelInfo().strChannelId);
        assertEquals(View.VISIBLE, a.findViewById(R.id.epg_empty).getVisibility());
        assertEquals(t.ctx.mUiLocal.getMessageLang("epgEmpty"), text(a.findViewById(R.id.live_root), R.id.epg_empty_text));
        // One second later the guide has hidden itself.
        idle(1000);
        assertFalse(epg.isShowing());
        assertEquals(1, a.mLiveContext.mChannelIdInfoCls.nKeyCode);
    }

    @Test
    public void theGuideDrawsRightAfterItsDataChanges() throws Exception {
        LiveActivity a = t.launch().get();
        LiveEpgView epg = a.mLiveContext.mLiveOverLayView.liveEPGView;
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor("guide with recordings", () -> epg.mListActive);
        assertTrue(epg.mEpgList.getChildCount() > 0);
        // a frame drawn before the list is laid out again, while its rows have no position
        epg.mEpgList.getAdapter().notifyDataSetChanged();
        epg.mEpgList.draw(new Canvas(Bitmap.createBitmap(epg.mEpgList.getWidth(), epg.mEpgList.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
