package com.evvatix.rgpro;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.evvatix.rgpro.activity.AutoPostPhoto;
import com.evvatix.rgpro.activity.InstaAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import instagram.InstagramServer;

import static com.evvatix.rgpro.AppHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoPostTest {
    private InstagramServer server;
    private File photo;

    @Before
    public void setUp() throws Exception {
        // Two accounts, each given as a name and its password; the server starts only on the first
        // setUp in this JVM.
        server = AppHost.server("alice", "secret", "bob", "hunter2");
        AppHost.restart();
        photo = new File(app().getCacheDir(), "kept.jpg");
        // A small fixed byte file serves as the photo; a later test compares the uploaded bytes
        // with it.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
    }

    @Test
    public void logsInKeepsAccountsAcrossRestartAndLogsOff() throws Exception {
        InstaAPI api = InstaAPI.getInstance(app());
        // A wrong password returns false and leaves no account logged in.
        assertFalse(api.instaLogin("alice", "wrong", true));
        assertFalse(api.isLoggedIn());
        assertTrue(api.instaLogin("alice", "secret", true));
        // The second login adds an account and makes it the current one.
        assertTrue(api.instaLogin("bob", "hunter2", true));
        assertEquals("bob", api.getUserName());
        // The stored account file must not hold the second account's password as plain text.
        assertFalse(new String(Files.readAllBytes(new File(app().getFilesDir(), "myobject.data").toPath()),
                java.nio.charset.StandardCharsets.ISO_8859_1).contains("hunter2"));

        // After the restart, the accounts are read back from storage, with the last login still
        // current.
        AppHost.restart();
        api = InstaAPI.getInstance(app());
        assertTrue(api.isLoggedIn());
        assertEquals("bob", api.getUserName());
        // Index 1 here selects the account that logged in first.
        assertTrue(api.setCurrentUser(1));
        assertEquals("alice", api.getUserName());

        // Logging off must persist: the fresh instance after the restart has no login.
        api.logoff();
        AppHost.restart();
        assertFalse(InstaAPI.getInstance(app()).isLoggedIn());
    }

    @Test
    public void postsKeptPhotoNowAndRemovesIt() throws Exception {
        assertTrue(InstaAPI.getInstance(app()).instaLogin("alice", "secret", true));
        AppHost.setDirectMode(true);
        int id = AppHost.keep(photo.getPath(), "sunset", 0);
        // The server is shared, so the check counts new posts rather than total posts.
        int before = server.posts().size();

        Robolectric.buildActivity(AutoPostPhoto.class, new Intent(app(), AutoPostPhoto.class)
                .putExtra("itemid", id).putExtra("caption", "sunset").putExtra("fileName", photo.getPath())).create();

        // The kept row disappears once posting is done; waitFor allows the post to finish
        // asynchronously.
        assertTrue(AppHost.waitFor(() -> !AppHost.isKept(id)));
        List<InstagramServer.Post> posts = server.posts();
        assertEquals(before + 1, posts.size());
        InstagramServer.Post post = posts.get(posts.size() - 1);
        assertEquals("alice", post.username);
        assertEquals("sunset", post.caption);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), post.photo);
    }

    @Test
    public void uploadAfterLoginWithoutSavingIsSent() throws Exception {
        InstaAPI api = InstaAPI.getInstance(app());
        api.logoff();
        // Logging in with false as the third argument must still allow the upload that follows.
        assertTrue(api.instaLogin("alice", "secret", false));
        AppHost.setDirectMode(true);
        int id = AppHost.keep(photo.getPath(), "unsaved", 0);
        // Counts only the upload requests already received, by their path prefix.
        long uploads = server.received().stream().filter(r -> r.startsWith("POST upload/photo/")).count();

        Robolectric.buildActivity(AutoPostPhoto.class, new Intent(app(), AutoPostPhoto.class)
                .putExtra("itemid", id).putExtra("caption", "unsaved").putExtra("fileName", photo.getPath())).create();

        assertTrue(AppHost.waitFor(() -> server.received().stream().filter(r -> r.startsWith("POST upload/photo/")).count() > uploads));
    }

    @Test
    public void noPostWhenDirectModeIsOff() throws Exception {
        assertTrue(InstaAPI.getInstance(app()).instaLogin("alice", "secret", true));
        AppHost.setDirectMode(false);
        int id = AppHost.keep(photo.getPath(), "later", 0);
        int requests = server.received().size();

        Robolectric.buildActivity(AutoPostPhoto.class, new Intent(app(), AutoPostPhoto.class)
                .putExtra("itemid", id).putExtra("caption", "later").putExtra("fileName", photo.getPath())).create();

        // Checked right after create, without waiting: with direct mode off, no request is sent
        // and the item stays kept.
        assertEquals(requests, server.received().size());
        assertTrue(AppHost.isKept(id));
    }

    @Test
    public void alarmPostsDueItemAndArmsNext() throws Exception {
        assertTrue(InstaAPI.getInstance(app()).instaLogin("bob", "hunter2", true));
        AppHost.setDirectMode(true);
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        // One item is due 60 000 ms (one minute) before the alarm, and the other is set 86 400 000
        // ms (one day) after it.
        int due = AppHost.keep(photo.getPath(), "due soon", armed.triggerAtTime - 60_000);
        int notDue = AppHost.keep(photo.getPath(), "tomorrow", armed.triggerAtTime + 86_400_000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        alarms.fireAlarm(armed);
        AppHost.runStartedComponents();

        assertTrue(AppHost.waitFor(() -> !AppHost.isKept(due)));
        assertEquals("due soon", server.posts().get(server.posts().size() - 1).caption);
        assertTrue(AppHost.isKept(notDue));
        // After firing, the app must arm a new alarm later than the one that fired.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > armed.triggerAtTime);
    }
}
