package com.brivetor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivetor.core.ApiEntity;
import com.brivetor.core.ApiServer;
import com.brivetor.core.AppContext;
import com.brivetor.core.Application;
import com.brivetor.stub.IptvStandIn;
import com.brivetor.utility.HttpUtility;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.sdk.P2pEngine;
import com.galvilor.standin.TrackerServer;
import com.google.android.exoplayer2.Player;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The live screen against the service stand-in on a free port: stand-in decoders for the
 * stand-in's H.264/AAC, the demo account signed in with its channels and guide, key presses and
 * waits that run the main looper.
 */
public final class LiveTestSupport {
    final IptvStandIn standIn;
    final AppContext ctx;
    private TrackerServer tracker;
    private P2pEngine appEngine;

    /** Stand-in decoders for the stand-in's H.264/AAC, which the host lacks (the start uses them too). */
    public static void addStandInDecoders() {
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
            if (mime.startsWith("video")) {
                caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mime).setCapabilities(caps.build()).build());
            ShadowMediaCodec.addDecoder("test." + mime, new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> out.put(in)));
        }
    }

    LiveTestSupport() throws Exception {
        addStandInDecoders();
        standIn = new IptvStandIn(0).begin();
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DataCenter", Context.MODE_PRIVATE).edit().putString("serviceAddress", standIn.getAddress()).commit();
        ctx = app.mAppCtx;
        final int[] loaded = new int[1];
        ctx.mApiServer.apiServerSignIn("demo", "demo1234", new ApiServer.classType<ApiEntity.UserAppInfoCls>() {
            @Override
            public void onResult(boolean isOK, ApiServer.Response<ApiEntity.UserAppInfoCls> response, HttpUtility.eTypeHttp eType, Throwable t) {
                ctx.mDataCenter.serSeviceTime(response.mType);
                ctx.mApiServer.apiServerChannels(new ApiServer.classType<ApiEntity.ChannelArrayInfoCls>() {
                    @Override
                    public void onResult(boolean isOK, ApiServer.Response<ApiEntity.ChannelArrayInfoCls> response, HttpUtility.eTypeHttp eType, Throwable t) {
                        ctx.mDataCenter.mChannelIdInfoClsArry = response.mType.mChannelIdInfoClsArry;
                        loaded[0]++;
                    }
                });
                ctx.mApiServer.apiServerEpg(new ApiServer.classType<ApiEntity.EpgCacheCls>() {
                    @Override
                    public void onResult(boolean isOK, ApiServer.Response<ApiEntity.EpgCacheCls> response, HttpUtility.eTypeHttp eType, Throwable t) {
                        ctx.mDataCenter.epgCache = response.mType;
                        loaded[0]++;
                    }
                });
            }
        });
        waitFor("channels and guide", () -> loaded[0] == 2);
        // The loading bar's slide repeats without end while the player buffers. Robolectric's own
        // runner would play it even in a hidden panel, each frame moving the clock on, so a key's
        // idle(0) could run for seconds (as long as the buffering lasts in real time) past the
        // screens' delayed hides. Played by the views instead, it runs only where it is drawn.
        // Robolectric keeps this switch between tests: stop() turns it off again.
        ShadowView.setUseRealViewAnimations(true);
    }

    /** Opens the live screen and waits until its first channel is READY. */
    ActivityController<LiveActivity> launch() throws Exception {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        waitReady(controller.get());
        return controller;
    }

    /**
     * The app's engine asks the tracker at P2pConfig's default address, which no test may bind:
     * until stop(), the app gets an engine of the same make that joins a tracker stand-in on a free port.
     */
    void joinTracker() throws Exception {
        tracker = new TrackerServer();
        tracker.start();
        appEngine = P2pEngine.getInstance();
        P2pConfig config = new P2pConfig.Builder().announce(tracker.getAnnounce()).wsSignalerAddr(tracker.getSignalAddr()).build();
        ReflectionHelpers.setStaticField(P2pEngine.class, "instance", ReflectionHelpers.callConstructor(P2pEngine.class,
                ClassParameter.from(Context.class, ctx.mApplication), ClassParameter.from(String.class, Application.P2P_TOKEN), ClassParameter.from(P2pConfig.class, config)));
    }

    void stop() {
        ShadowView.setUseRealViewAnimations(false);
        standIn.stop();
        if (tracker != null) {
            P2pEngine.getInstance().shutdown();
            ReflectionHelpers.setStaticField(P2pEngine.class, "instance", appEngine);
            tracker.stop();
        }
    }

    /** Waits until the player has reached READY on the current stream. */
    static void waitReady(LiveActivity activity) throws Exception {
        waitFor("player READY", () -> activity.mLiveContext.bPrepared && activity.mLiveContext.mPlayerView.getPlayerStatus() == Player.STATE_READY);
    }

    /**
     * Waits until the player has opened a stream other than left and reached READY on it. A
     * recording's or time-shift's address comes from the service first: until it does, the
     * player is still READY on the stream it played before.
     */
    static void waitReady(LiveActivity activity, Uri left) throws Exception {
        waitFor("player READY after " + left.getPath(), () -> !left.equals(playing(activity))
                && activity.mLiveContext.bPrepared && activity.mLiveContext.mPlayerView.getPlayerStatus() == Player.STATE_READY);
    }

    /** What the player opened. */
    static Uri playing(LiveActivity activity) {
        return activity.mLiveContext.mPlayerView.mVideoView.getPlayer().getCurrentMediaItem().playbackProperties.uri;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void key(LiveActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(0);
    }

    /** Moves the main looper's clock on by ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (in real time too, for the player's and the network's threads) until c holds. */
    static void waitFor(String what, BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(20);
            Thread.sleep(20);
        }
    }
}
