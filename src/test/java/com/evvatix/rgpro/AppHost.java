package com.evvatix.rgpro;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evvatix.rgpro.activity.AutoPostPhoto;
import com.evvatix.rgpro.activity.InstaAPI;
import com.evvatix.rgpro.service.ScheduleService;
import com.evvatix.rgpro.sqlite.KeptListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import instagram.InstagramServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the app under Robolectric: the API stand-in, a fresh process, started components. */
public final class AppHost {
    private static InstagramServer server;

    private AppHost() {
    }

    /** The stand-in server with the given accounts, started once a JVM, with the app pointed at it. */
    public static synchronized InstagramServer server(String... accounts) throws Exception {
        // Only the first call uses its accounts; later calls get the already running server,
        // whatever accounts they pass.
        if (server == null) {
            server = new InstagramServer(accounts);
            server.start();
        }
        // Runs on every call, so each caller leaves the API address property and the default HTTPS
        // socket factory pointing at this server.
        System.setProperty("rgpro.api", server.baseUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        return server;
    }

    /** Forgets the singletons a process holds, as a restart of the app does. */
    public static void restart() throws Exception {
        // Nulling the static mInstance field makes the next getInstance build a new object. Each
        // class must keep that field name, or getDeclaredField throws NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{InstaAPI.class, KeptListAdapter.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setDirectMode(boolean on) {
        // commit writes synchronously, so the app sees the value as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("directmode", on).commit();
    }

    public static int keep(String fileName, String caption, long scheduledTime) {
        ContentValues values = new ContentValues();
        values.put(KeptListAdapter.KEY_FILENAME, fileName);
        values.put(KeptListAdapter.KEY_CAPTION, caption);
        values.put(KeptListAdapter.KEY_SCHEDULED_TIME, scheduledTime);
        // insert gives the new row id, or -1 on failure, narrowed to the int that the item extras
        // carry.
        return (int) KeptListAdapter.getInstance(app()).getWritableDatabase().insert(KeptListAdapter.TABLE_KEPT, null, values);
    }

    public static boolean isKept(int id) {
        return android.database.DatabaseUtils.queryNumEntries(KeptListAdapter.getInstance(app()).getReadableDatabase(),
                KeptListAdapter.TABLE_KEPT, KeptListAdapter.KEY_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Runs the service and the activity that the app asked the system to start. */
    public static void runStartedComponents() {
        Intent service;
        // Each queued service intent runs as ScheduleService with start id 1, whatever component
        // it names.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildService(ScheduleService.class, service).create().startCommand(0, 1);
        }
        Intent activity;
        // Each queued activity intent is created as AutoPostPhoto, with only onCreate run.
        while ((activity = shadowOf(app()).getNextStartedActivity()) != null) {
            Robolectric.buildActivity(AutoPostPhoto.class, activity).create();
        }
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, at most 200 times (about ten seconds), then returns the condition's
        // value at that moment.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
