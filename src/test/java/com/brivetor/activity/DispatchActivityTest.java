/*
 * Runs the manifest's launcher activity against an IptvStandIn on a free loopback port, which each
 * test points the app at through its preferences. A test saves credentials first, launches, then
 * runs the main looper until the screen finishes or its status text changes. Good credentials must
 * lead to the live screen with the user, channels and guide loaded. A wrong password or a stopped
 * service must leave the screen open, showing the matching message.
 */
package com.brivetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.brivetor.core.AppContext;
import com.brivetor.core.Application;
import com.brivetor.core.DataCenter;
import com.brivetor.core.DataEntity;
import com.brivetor.sgxhgs.R;
import com.brivetor.stub.IptvStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The start as a new user meets it: the launcher against the service stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DispatchActivityTest {
    private IptvStandIn standIn;
    private Application app;
    private DataCenter dataCenter;

    @Before
    public void setUp() throws Exception {
        standIn = new IptvStandIn(0).begin();
        app = (Application) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is stored before any activity reads the
        // preferences.
        app.getSharedPreferences("DataCenter", Context.MODE_PRIVATE).edit()
                .putString("serviceAddress", standIn.getAddress()).commit();
        dataCenter = app.mAppCtx.mDataCenter;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Starts the manifest's launcher activity. */
    private DispatchActivity launch() throws Exception {
        // Resolves the launcher through the package manager, so the test follows whatever the
        // manifest declares; the cast fails if that activity is not a DispatchActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("a launcher activity", launcher);
        return (DispatchActivity) Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(DispatchActivity.class), main).setup().get();
    }

    /** Runs the main looper until done or 15 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns silently at the deadline; the caller's assertions then report what did not
        // happen.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs queued main-thread work, and the sleep gives background network threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String status(DispatchActivity activity) {
        return ((TextView) activity.findViewById(R.id.dispatch_status)).getText().toString();
    }

    @Test
    public void signsInLoadsChannelsAndGuideThenOpensLive() throws Exception {
        // Credentials are saved before launch, because the start signs in with the saved ones.
        dataCenter.saveEncryptedUserNameAlways("demo");
        dataCenter.saveEncryptedPwdAlways("demo1234");
        DispatchActivity activity = launch();
        // Finishing is the signal that the start has handed over to the next screen.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the live screen is opened", next);
        assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());

        assertEquals("demo", dataCenter.mUserAppInfoCls.strUserName);
        assertEquals("Premium", dataCenter.mUserAppInfoCls.strServiceSet);
        ArrayList<DataEntity.ChannelIdInfoCls> channels = dataCenter.mChannelIdInfoClsArry;
        assertEquals(6, channels.size());
        assertEquals("News One", channels.get(0).strName);
        assertEquals(69, channels.get(5).nKeyCode);
        assertEquals(6, dataCenter.epgCache.epgMap.size());
        // Asks for channel "101" at the current date; a program must be found for it.
        assertNotNull("the news programme on air now", dataCenter.getEpgProgram("101", AppContext.getDate()));
    }

    @Test
    public void wrongSavedPasswordOrNoServiceIsToldAndTheStartStays() throws Exception {
        dataCenter.saveEncryptedUserNameAlways("demo");
        dataCenter.saveEncryptedPwdAlways("wrong");
        String loading = app.getString(R.string.msg_startLoading);
        DispatchActivity refused = launch();
        // Any change from the loading text means the sign-in answer arrived.
        waitFor(() -> !status(refused).equals(loading));
        assertEquals(app.getString(R.string.msg_wrongPassword), status(refused));
        // A refused sign-in stores no user info.
        assertNull(dataCenter.mUserAppInfoCls);
        assertNull(shadowOf(refused).getNextStartedActivity());

        dataCenter.saveEncryptedPwdAlways("demo1234");
        standIn.stop();
        DispatchActivity down = launch();
        waitFor(() -> !status(down).equals(loading));
        assertEquals(app.getString(R.string.msg_serviceUnreachable), status(down));
        assertNull(shadowOf(down).getNextStartedActivity());
        assertTrue(!down.isFinishing());
    }
}
