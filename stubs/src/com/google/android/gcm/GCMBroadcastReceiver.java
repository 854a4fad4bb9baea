/*
 * Stand-in for the GCM client library's broadcast receiver (see GCMRegistrar): a push message, the
 * broadcast com.google.android.c2dm.intent.RECEIVE, is handed on to <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		// The GCM library takes a wake lock before starting the service, but this stub doesn't.
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
