/*
 * Checks that app start creates the manifest's StethoProvider, which starts Stetho's activity
 * tracking and records OkHttpClient.newCall as the hooked method. It also checks that the hook
 * adds one shared StethoInterceptor to each client and returns the call OkHttp itself builds. The
 * @After step resets the tracker and the backup, so the next test's app start must set both again.
 */
package com.ralralor.appcloner.stetho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.pm.ProviderInfo;

import com.brivetor.AppStartRunner;
import com.facebook.stetho.inspector.elements.android.ActivityTracker;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The manifest's StethoProvider, created at app start as Android creates it. */
@RunWith(AppStartRunner.class)
public class StethoProviderTest {
    /**
     * Authority the provider is registered under, resolved below through the package manager.
     */
    private static final String AUTHORITY = "com.brivetor.sgxhgs.stethoprovider";

    /** Stetho's tracker and the hook's backup outlive the app: clear them so each app start sets them afresh. */
    @After
    public void clearAppStartState() {
        ActivityTracker.get().endTracking();
        StethoProvider.Hook.newCallBackup = null;
    }

    @Test
    public void appStartCreatesProviderThatStartsStethoAndRegistersHook() throws Exception {
        // Nothing has asked for the provider yet: app start alone ran its onCreate.
        assertTrue(ActivityTracker.get().endTracking());
        assertEquals(OkHttpClient.class.getDeclaredMethod("newCall", Request.class),
                StethoProvider.Hook.newCallBackup);

        final android.app.Application app = RuntimeEnvironment.getApplication();
        final ProviderInfo info = app.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        assertEquals(StethoProvider.class.getName(), info.name);
        assertFalse(info.exported);
        final ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(AUTHORITY);
        // getLocalContentProvider gives the in-process provider object, whose onCreate is run once
        // more by hand.
        assertTrue(client.getLocalContentProvider().onCreate());
        assertTrue(ActivityTracker.get().endTracking());
        client.close();
    }

    @Test
    public void hookAddsSharedInterceptorOnceAndReturnsOriginalCall() throws Throwable {
        final Request request = new Request.Builder().url("http://127.0.0.1/").build();
        final OkHttpClient first = new OkHttpClient();
        final OkHttpClient second = new OkHttpClient.Builder().build();

        final Call call = StethoProvider.Hook.newCallHook(first, request);
        assertSame(request, call.request());
        // The returned call is OkHttp's own RealCall, not a wrapper.
        assertEquals("okhttp3.RealCall", call.getClass().getName());
        assertEquals(1, first.networkInterceptors().size());
        assertTrue(first.networkInterceptors().get(0) instanceof StethoInterceptor);

        StethoProvider.Hook.newCallHook(first, request);
        // A second hook call on the same client adds nothing.
        assertEquals(1, first.networkInterceptors().size());

        StethoProvider.Hook.newCallHook(second, request);
        // A different client gets the very same interceptor instance.
        assertSame(first.networkInterceptors().get(0), second.networkInterceptors().get(0));
    }
}
