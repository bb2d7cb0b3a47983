package com.dortanor.android.reefer.notification.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a Bluetooth event notification and cancels the notification
 * whose id the intent carries.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

	public static final String EXTRA_NOTIFICATION_ID = "com.dortanor.android.reefer.notificationId";

	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(notificationId);
	}
}
