/*
 * Tests that the Activity relays lifecycle events and broadcasts, and that it sets window flags by
 * device type. Each test first sets the touchscreen feature with setTouch, then builds an activity
 * through Robolectric. The first test follows one activity from setup, through pause and resume
 * and the close-all broadcast, to destroy. It checks the listeners, the app context's activity
 * reference and the receiver registration at each step. The second test builds one activity
 * without touch and one with touch, and compares their window flags.
 */
package com.brivetor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.brivetor.core.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * Sets the touchscreen feature on the shadowed package manager. It is called before an
     * activity is built, so the activity sees the chosen value when it sets up its window.
     */
    private static void setTouch(boolean touch) {
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch);
    }

    @Test
    public void relaysPauseAndResumeToListenersAndFinishesOnCloseAll() {
        setTouch(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        final List<String> events = new ArrayList<>();
        Activity.LifecycleListener listener = new Activity.LifecycleListener() {
            @Override
            public void onActivityPause() {
                events.add("pause");
            }

            @Override
            public void onActivityResume() {
                events.add("resume");
            }
        };
        activity.addLifecycleListener(listener);
        // The same listener is added twice, yet the events list ends with one "pause" and one
        // "resume", so a duplicate add is not relayed twice.
        activity.addLifecycleListener(listener);
        // Setup registers the activity in its app context, and destroy clears it again (checked
        // after destroy below).
        assertSame(activity, activity.mAppCtx.mActivity);

        controller.pause();
        assertTrue(activity.isActivityPaused());
        controller.resume();
        assertFalse(activity.isActivityPaused());
        // The order matters: the listener must see the pause before the resume.
        assertEquals(List.of("pause", "resume"), events);

        // Android hands a receiver the context that registered it (here the Activity); Robolectric
        // would hand it the base ContextImpl, so the broadcast is delivered as Android does.
        Intent closeAll = new Intent("com.brivetor.ikortvbdmaction.closeallactivity");
        ShadowApplication app = shadowOf((android.app.Application) RuntimeEnvironment.getApplication());
        List<BroadcastReceiver> receivers = app.getReceiversForIntent(closeAll);
        // Exactly one receiver answers this action: the one the activity registered.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(activity, closeAll);
        assertTrue(activity.isFinishing());

        // Destroy must both unregister the receiver and clear the app context's reference to the
        // activity.
        controller.destroy();
        assertFalse(app.hasReceiverForIntent(closeAll));
        assertNull(activity.mAppCtx.mActivity);
    }

    @Test
    public void keepsScreenOnAndUsesTranslucentNavigationOnlyWithoutTouch() {
        // Without touch, both keep-screen-on and translucent navigation must be set.
        setTouch(false);
        Activity tv = Robolectric.buildActivity(Activity.class).setup().get();
        int flags = tv.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);

        setTouch(true);
        Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
        // With touch, only the translucent navigation bit is checked, and it must be clear.
        assertEquals(0, phone.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
}
