package com.ralralor.appcloner.stetho;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralralor.appcloner.hooking.Hooking;
import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.module.DOM;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.swift.sandhook.annotation.HookClass;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Runs at app start, as every ContentProvider's onCreate does. It only sets up Stetho and the
 * OkHttp hook and serves no data.
 */
public class StethoProvider extends ContentProvider {
    private static final String TAG = StethoProvider.class.getSimpleName();

    /**
     * One shared interceptor for every client, so the contains() check in the hook can tell
     * whether a client already has it.
     */
    private static final StethoInterceptor sInterceptor = new StethoInterceptor();

    @Override
    public boolean onCreate() {
        Log.i(TAG, "onCreate; ");

        // A failure at any step below skips all later steps, including the hooks, and is only
        // logged.
        try {
            final Context appContext = getContext().getApplicationContext();
            // The same iterable is handed to the inspector below, so removing DOM here removes it
            // from what the inspector serves. iterator.remove() must be supported or the catch is
            // taken.
            final Iterable<ChromeDevtoolsDomain> iterable = Stetho.defaultInspectorModulesProvider(appContext).get();
            for (final Iterator<ChromeDevtoolsDomain> iterator = iterable.iterator(); iterator.hasNext(); ) {
                final ChromeDevtoolsDomain domain = iterator.next();
                if ((domain instanceof DOM)) {
                    iterator.remove();
                }
            }
            final Stetho.InitializerBuilder initializerBuilder = Stetho
                    .newInitializerBuilder(appContext)
                    .enableDumpapp(Stetho.defaultDumperPluginsProvider(appContext))
                    .enableWebKitInspector(new InspectorModulesProvider() {
                        @Override
                        public Iterable<ChromeDevtoolsDomain> get() {
                            return iterable;
                        }
                    });
            // Stetho is initialized before the hook is installed, so the interceptor added later
            // has a running Stetho to report to.
            Stetho.initialize(initializerBuilder.build());

            Hooking.initHooking(appContext);
            Hooking.addHookClass(Hook.class);
            Log.i(TAG, "install; hooks installed");

        } catch (final Throwable t) {
            Log.w(TAG, t);
        }

        // Always true, even if setup failed, so the provider still loads.
        return (true);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // No data is exposed; every query, insert, update and delete is a no-op.
        return (null);
    }

    @Override
    public String getType(Uri uri) {
        return (null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return (null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return (0);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return (0);
    }

    @HookClass(OkHttpClient.class)
    public static class Hook {
        /**
         * The hooking library fills this with the original newCall so the hook can forward to it.
         */
        @HookMethodBackup("newCall")
        @MethodParams(Request.class)
        static Method newCallBackup;

        @HookMethod("newCall")
        @MethodParams(Request.class)
        public static Call newCallHook(final OkHttpClient thiz, final Request request) throws Throwable {
            Log.i(TAG, "newCallHook; request: " + request);

            try {
                // Every new call on a client that lacks the shared interceptor gets it as the last
                // network interceptor. The contains() check keeps it from being added twice.
                final List<Interceptor> networkInterceptors = thiz.networkInterceptors();
                if (!networkInterceptors.contains(sInterceptor)) {
                    final List<Interceptor> interceptors = new ArrayList<>(networkInterceptors);
                    interceptors.add(sInterceptor);
                    final Field networkInterceptorsField = OkHttpClient.class.getDeclaredField("networkInterceptors");
                    networkInterceptorsField.setAccessible(true);
                    // The field is replaced through reflection with a new unmodifiable list. If
                    // this fails, the call still goes ahead without the interceptor.
                    networkInterceptorsField.set(thiz, Collections.unmodifiableList(interceptors));
                }
            } catch (final Throwable t) {
                Log.w(TAG, t);
            }

            // Always forwards to the original newCall, whether or not the interceptor was added.
            return ((Call)Hooking.callInstanceOrigin(newCallBackup, thiz, request));
        }
    }
}
