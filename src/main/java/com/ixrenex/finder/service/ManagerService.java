/*
 * Runs as a foreground service that shows a notification and, on the main thread, polls the bound
 * tags. onCreate builds a notification whose tap reopens MainActivity, calls startForeground, and
 * then posts scanRunnable to mHandler. That runnable looks through MinewDeviceManager.bindDevices
 * for one whose Connected value is false, asks MinewTagManager to start a scan if it finds one,
 * and reposts itself. The poll loop ends only when onDestroy removes the pending callback.
 */
package com.ixrenex.finder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixrenex.finder.MainActivity;
import com.ixrenex.finder.R;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.melrelix.device.MinewDevice;
import com.melrelix.device.MinewDeviceManager;
import com.melrelix.device.enums.ValueIndex;

public class ManagerService extends Service {

	/**
	 * Bound to the thread that constructs the service, which for an Android service is the main
	 * thread, so every poll and scan start runs there.
	 */
	private Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so this service can only be started, not bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivities(this, 0,
				new Intent[] { notificationIntent },
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);

		mBuilder.setContentTitle(getString(R.string.app_name))
				.setContentText(
						getString(R.string.app_name)
								+ getString(R.string.protectyou))
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
				.setOngoing(false).setDefaults(0)
				.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		Notification mNotification = mBuilder.build();
		// Assigning the field replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		startForeground(1235, mNotification);

		// scanRunnable is set by a field initializer, so it already exists here even though it is
		// declared below. Posting runs the first check once onCreate has returned.
		mHandler.post(scanRunnable);
		super.onCreate();
	}

	// Every 15 seconds, starts a scan while any bound device is disconnected
	private Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			boolean find = false;
			
			// An empty list leaves find false, so no scan starts.
			for (MinewDevice device : MinewDeviceManager.bindDevices) {
				boolean connected = device
						.getValue(ValueIndex.ValueIndex_Connected).isBool();
				if (!connected) {
					find = true;
					break;
				}
			}
			if (find) {
				MinewTagManager.getInstance(ManagerService.this).startScan();
			}
			// Reposts after every run, whether or not a scan started.
			mHandler.postDelayed(scanRunnable, 15 * 1000);
		}
	};

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(scanRunnable);
		super.onDestroy();
	}

}
