/*
 * Drives the application's P2pServer through live, time-shift and VOD playback against an
 * IptvStandIn server. It checks the URLs handed to the onPlayUrl callback and the PTS window
 * reported by getPts. setUp points the "DataCenter" preferences at the server and takes the
 * Application's AppContext, whose mApiServer signs in and fetches channels and titles. Every
 * playback and PTS callback ORs into offMain whether it ran off the main looper, and the test
 * asserts at the end that none did. waitFor pumps the main looper until a condition holds or 15
 * seconds pass.
 */
package com.brivetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivetor.stub.IptvStandIn;
import com.brivetor.utility.HttpUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's P2pServer against the service stand-in: the URLs it plays and the time-shift window. */
@RunWith(RobolectricTestRunner.class)
public class P2pServerTest {
    private IptvStandIn standIn;
    private AppContext ctx;
    /**
     * Holds the URLs in the order they were played. Its size tells waitFor when each play has
     * arrived.
     */
    private final List<String> played = new ArrayList<>();
    private boolean offMain;
    /**
     * The |= keeps offMain true once any callback has run on another thread, even if later ones
     * run on the main thread.
     */
    private final P2pServer.onPlayUrl player = url -> {
        offMain |= Looper.myLooper() != Looper.getMainLooper();
        played.add(url);
    };

    @Before
    public void setUp() throws Exception {
        standIn = new IptvStandIn(0).begin();
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DataCenter", Context.MODE_PRIVATE).edit()
                .putString("serviceAddress", standIn.getAddress()).commit();
        // mAppCtx supplies both mApiServer and mP2pServer used below.
        ctx = app.mAppCtx;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("answered in time", done.getAsBoolean());
    }

    /** Waits for the service call's answer and returns it. */
    private static <T> T await(java.util.function.Consumer<ApiServer.classType<T>> call) throws InterruptedException {
        final List<T> out = new ArrayList<>();
        call.accept(new ApiServer.classType<T>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<T> response, HttpUtility.eTypeHttp eType, Throwable throwable) {
                // A failed call throws inside the callback rather than returning, since out would
                // otherwise stay empty until the timeout.
                assertTrue(isOK);
                out.add(response.mType);
            }
        });
        waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    private P2pServer.strunct_GetPtsInfo pts() throws InterruptedException {
        final List<P2pServer.strunct_GetPtsInfo> out = new ArrayList<>();
        ctx.mP2pServer.getPts((success, pts) -> {
            assertTrue(success);
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            out.add(pts);
        });
        waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    @Test
    public void playsLiveTimeShiftAndVodUrlsOnTheMainThreadAndGivesTheWindow() throws Exception {
        // Signing in comes before the channel and VOD calls; its result is not needed.
        await((ApiServer.classType<ApiEntity.UserAppInfoCls> cb) -> ctx.mApiServer.apiServerSignIn("demo", "demo1234", cb));
        ArrayList<DataEntity.ChannelIdInfoCls> channels = this.<ApiEntity.ChannelArrayInfoCls>await(cb -> ctx.mApiServer.apiServerChannels(cb)).mChannelIdInfoClsArry;
        // The first channel is the one whose URLs below contain 101.
        DataEntity.ChannelIdInfoCls news = channels.get(0);
        P2pServer server = ctx.mP2pServer;

        server.playLive(news, news.mStreamIdInfoCls, player);
        waitFor(() -> played.size() == 1);
        assertEquals(standIn.getAddress() + "/hls/live/101/index.m3u8", played.get(0));
        P2pServer.strunct_GetPtsInfo live = pts();
        // The window is two hours expressed in seconds, so the PTS values are in seconds. Live
        // playback sits at the end of the window.
        assertEquals(2 * 3600, live.lEndpts - live.lStartpts);
        assertEquals("live plays at the edge", live.lEndpts, live.lCurrentpts);

        // Asks for 600 seconds behind the live edge. The URL pattern accepts an offset of 600 to
        // 619, allowing for seconds that pass before the server answers.
        server.playTimeShift(news, news.mStreamIdInfoCls, live.lEndpts - 600, player);
        waitFor(() -> played.size() == 2);
        assertTrue(played.get(1), played.get(1).matches(".*/hls/timeshift/101/6[0-1][0-9]/index\\.m3u8"));
        P2pServer.strunct_GetPtsInfo shifted = pts();
        // The reported position must be within 10 seconds of the 600 seconds asked for.
        assertTrue("plays 10 minutes back: " + (shifted.lEndpts - shifted.lCurrentpts),
                Math.abs(shifted.lEndpts - shifted.lCurrentpts - 600) <= 10);

        // a time-shift answer that comes after the next play is not played
        DataEntity.VodInfoCls vod = this.<DataEntity.VodInfoCls>await(cb -> ctx.mApiServer.apiServerVod("2001", cb));
        // The VOD play is issued before the time-shift answer can arrive. Only the VOD URL may
        // reach the player, so a late answer from an earlier request does not override the latest
        // one.
        server.playTimeShift(news, news.mStreamIdInfoCls, live.lEndpts - 300, player);
        server.playVod(vod, vod.mClipList.get(3), player);
        waitFor(() -> played.size() == 3);
        // About 300 ms more of pumping gives a late time-shift answer the chance to arrive; the
        // count must still be three.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, played.size());
        // The clip at index 3 of title 2001 is played from its own HLS master playlist on the same
        // server.
        assertEquals(standIn.getAddress() + "/hls/vod/2001/2001-2-1/master.m3u8", played.get(2));
        assertTrue("answers on the main thread", !offMain);
    }
}
