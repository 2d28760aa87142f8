package com.evvatix.rgpro;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.evvatix.rgpro.activity.AutoPostPhoto;
import com.evvatix.rgpro.activity.InstaAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import instagram.InstagramServer;

import static com.evvatix.rgpro.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric against the Instagram stand-in and posts one photo, now or by the alarm:
 * mvn -q test -Dtest=AppLauncher -Dlaunch.user=U -Dlaunch.password=P -Dlaunch.photo=FILE [-Dlaunch.caption=C] [-Dlaunch.mode=now|scheduled]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String user = System.getProperty("launch.user");
        String password = System.getProperty("launch.password");
        // launch.photo must be set: new File with a null path throws NullPointerException.
        String photo = new java.io.File(System.getProperty("launch.photo")).getAbsolutePath();
        String caption = System.getProperty("launch.caption", "");
        boolean scheduled = "scheduled".equals(System.getProperty("launch.mode", "now"));
        // User and password become the server's only account, unless an earlier server call in
        // this JVM already started it.
        InstagramServer server = AppHost.server(user, password);
        System.out.println("Instagram stand-in at " + server.baseUrl());

        System.out.println("login " + user + ": " + InstaAPI.getInstance(app()).instaLogin(user, password, true));
        AppHost.setDirectMode(true);
        if (scheduled) {
            ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
            // Times the item 1 ms before the armed alarm, so its scheduled time is already past
            // when the alarm fires.
            int id = AppHost.keep(photo, caption, armed.triggerAtTime - 1);
            System.out.println("kept item " + id + " for the alarm at " + armed.triggerAtTime);
            // Advances the clock by the gap up to the trigger: with the trigger at 1 000 300 000
            // ms and now at 1 000 000 000 ms, it idles for 300 000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(armed.triggerAtTime - ShadowSystem.currentTimeMillis()));
            alarms.fireAlarm(armed);
            AppHost.runStartedComponents();
            System.out.println("kept item " + id + " removed: " + AppHost.waitFor(() -> !AppHost.isKept(id)));
        } else {
            int id = AppHost.keep(photo, caption, 0);
            // Drops activity starts already queued, so the loop creates only the one started next.
            shadowOf(app()).clearNextStartedActivities();
            app().startActivity(new Intent(app(), AutoPostPhoto.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("itemid", id).putExtra("caption", caption).putExtra("fileName", photo));
            AppHost.runStartedComponents();
            System.out.println("kept item " + id + " removed: " + AppHost.waitFor(() -> !AppHost.isKept(id)));
        }
        System.out.println("The stand-in received:");
        for (String line : server.received()) System.out.println("  " + line);
        for (InstagramServer.Post post : server.posts()) System.out.println("  " + post);
        server.stop();
    }
}
