package com.brivetor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brivetor.activity.LiveTestSupport;
import com.brivetor.core.Application;
import com.brivetor.core.DataCenter;
import com.brivetor.stub.IptvStandIn;
import com.facebook.stetho.inspector.elements.android.ActivityTracker;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.standin.TrackerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;

/**
 * The README's start command (mvn -q test -Dtest=StartApp; not part of the test run): starts the
 * app in Robolectric from its launcher, with the manifest's providers created at app start as
 * Android does, against the service stand-in at the app's default address and the P2P tracker
 * stand-in at P2pConfig's default addresses (each started here unless one already runs there),
 * follows the screens it opens, and saves a picture of the screen it reaches as
 * target/start-screen.png. -Dstart.user and -Dstart.password are the saved credentials (none: a guest).
 */
@RunWith(AppStartRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
    private static final long SETTLE_MS = 5000;
    private static final long LIMIT_MS = 60000;

    @Test
    public void start() throws Exception {
        // The decoders a device has for the stand-in's H.264/AAC, which Robolectric lacks
        LiveTestSupport.addStandInDecoders();
        IptvStandIn standIn = null;
        try {
            standIn = new IptvStandIn(URI.create(DataCenter.DEFAULT_SERVICE_ADDRESS).getPort()).begin();
            System.out.println("Service stand-in started at " + standIn.getAddress());
        } catch (IOException e) {
            System.out.println("Using the service already at " + DataCenter.DEFAULT_SERVICE_ADDRESS);
        }
        TrackerServer tracker = new TrackerServer();
        try {
            tracker.start(URI.create(P2pConfig.DEFAULT_ANNOUNCE).getPort(), URI.create(P2pConfig.DEFAULT_WS_SIGNALER_ADDR).getPort());
            System.out.println("P2P tracker stand-in started at " + tracker.getAnnounce() + " and " + tracker.getSignalAddr());
        } catch (IOException e) {
            tracker.stop();
            tracker = null;
            System.out.println("Using the P2P tracker already at " + P2pConfig.DEFAULT_ANNOUNCE + " and " + P2pConfig.DEFAULT_WS_SIGNALER_ADDR);
        }
        try {
            Application app = (Application) RuntimeEnvironment.getApplication();
            if (System.getProperty("start.user") != null) {
                app.mAppCtx.mDataCenter.saveEncryptedUserNameAlways(System.getProperty("start.user"));
                app.mAppCtx.mDataCenter.saveEncryptedPwdAlways(System.getProperty("start.password", ""));
            }
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("a launcher activity", launcher);
            Activity screen = open(launcher.activityInfo.name, intent);

            // Follows every screen the current one opens, until none opens for SETTLE_MS; the app's
            // clock moves on as the start runs, for its timers and the player.
            long settled = System.currentTimeMillis() + SETTLE_MS;
            long end = System.currentTimeMillis() + LIMIT_MS;
            while (System.currentTimeMillis() < settled && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = open(next.getComponent().getClassName(), next);
                    settled = System.currentTimeMillis() + SETTLE_MS;
                }
                Thread.sleep(20);
            }

            View root = screen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Reached " + screen.getClass().getName() + "; picture: " + file.getAbsolutePath());
            Activity tracked = ActivityTracker.get().tryGetTopActivity();
            System.out.println("Inspector: StethoProvider.onCreate " + (tracked != null ? "ran at app start; Stetho tracks " + tracked : "did not run"));
        } finally {
            if (standIn != null) {
                standIn.stop();
            }
            if (tracker != null) {
                tracker.stop();
            }
        }
    }

    private static Activity open(String className, Intent intent) throws ClassNotFoundException {
        System.out.println("Opening " + className);
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }
}
