/*
 * Hands every broadcast, whatever its action, to PSInit.PSStartService, which starts PSService
 * unless its last run time is recent.
 */
package com.velvelia.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// the watchdog alarm and BOOT_COMPLETED start PSService when it is not alive
public class PSBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PSInit.PSStartService(context);
	}
}
