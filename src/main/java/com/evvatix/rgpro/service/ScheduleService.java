package com.evvatix.rgpro.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.evvatix.rgpro.activity.AutoPostPhoto;
import com.evvatix.rgpro.activity.MyAlarmManager;
import com.evvatix.rgpro.sqlite.KeptListAdapter;

/**
 * Started by the alarm of {@link MyAlarmManager}: posts the kept item whose time has come through
 * {@link AutoPostPhoto}, one an alarm, then arms the next alarm.
 */
public class ScheduleService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try (Cursor cursor = KeptListAdapter.getInstance(this).getNextDue(System.currentTimeMillis())) {
            if (cursor.moveToFirst()) {
                Intent post = new Intent(this, AutoPostPhoto.class);
                post.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                post.putExtra("fromAlarm", true);
                post.putExtra("itemid", cursor.getInt(cursor.getColumnIndexOrThrow(KeptListAdapter.KEY_ID)));
                post.putExtra("fileName", cursor.getString(cursor.getColumnIndexOrThrow(KeptListAdapter.KEY_FILENAME)));
                post.putExtra("caption", cursor.getString(cursor.getColumnIndexOrThrow(KeptListAdapter.KEY_CAPTION)));
                post.putExtra("author", cursor.getString(cursor.getColumnIndexOrThrow(KeptListAdapter.KEY_AUTHOR)));
                post.putExtra("scheduledTime", cursor.getLong(cursor.getColumnIndexOrThrow(KeptListAdapter.KEY_SCHEDULED_TIME)));
                post.putExtra("videoURL", cursor.getString(cursor.getColumnIndexOrThrow(KeptListAdapter.KEY_VIDEO_URL)));
                startActivity(post);
            }
        }
        new MyAlarmManager(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
