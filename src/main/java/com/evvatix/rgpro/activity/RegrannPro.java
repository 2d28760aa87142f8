package com.evvatix.rgpro.activity;

import android.app.Application;

public class RegrannPro extends Application {
	public static RegrannPro _this;

	@Override
	public void onCreate() {
		super.onCreate();
		_this = this;
		new MyAlarmManager(this);
	}
}
