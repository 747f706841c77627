package com.torrator.whatsalarm.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrator.whatsalarm.utils.MyLog;

/**
 * Alarms do not survive a reboot: once the device has booted this starts OnBootService, which
 * sets them again.
 */
public class OnBootReceiver extends BroadcastReceiver {
	private static final String TAG = OnBootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "onReceive");

		context.startService(new Intent(context, OnBootService.class));
	}
}
