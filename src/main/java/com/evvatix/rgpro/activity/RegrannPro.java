package com.evvatix.rgpro.activity;

import android.app.Application;

public class RegrannPro extends Application {
	public static RegrannPro instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		new MyAlarmManager(this);
	}
}
