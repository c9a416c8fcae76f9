package com.jaldelio.alarmv1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Home while the alarm is off and stopped while it is armed; it does no work of its own.
 */
public class MyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null so the service cannot be bound, only started and stopped.
		return null;
	}
}
