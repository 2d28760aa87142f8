/*
 * Schedules a one-shot RTC_WAKEUP alarm that starts ScheduleService FREQUENCY milliseconds from
 * now. The constructor arms it at once. Because AlarmManager.set does not repeat, setNextAlarm has
 * to be called again to schedule each later run.
 */
package com.evvatix.rgpro.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evvatix.rgpro.service.ScheduleService;

public class MyAlarmManager {
	private AlarmManager alarmMgr;
	private PendingIntent pendingIntent;
	private String TAG = "REGRANN";
	/**
	 * Added to System.currentTimeMillis(), so it is in milliseconds: 187920 ms is 187.92 seconds.
	 */
	private static final long FREQUENCY = 187920L;
	private Intent intent;

	public MyAlarmManager(Context cont) {
		super();
		alarmMgr = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(cont, ScheduleService.class);
		// Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
		// setting it again replaces the pending alarm instead of adding a second one.
		pendingIntent = PendingIntent.getService(cont, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		setNextAlarm();
	}

	public void setNextAlarm() {
		Log.d(TAG, "setting next alarm...");
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + FREQUENCY, pendingIntent);
	}

	private void stopAlarms() {
		Log.d(TAG, "stopping Alarms");
		alarmMgr.cancel(pendingIntent);

	}

}
