/*
 * Logs an analytics "share_event" that records which app the user picked in a share chooser, read
 * from the intent's chosen-component extra.
 */
package com.syvavex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ShareReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		Bundle params = new Bundle();
		// String.valueOf turns an absent component into the text "null" rather than failing.
		params.putString("share_application", String.valueOf(intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT)));
		analytics.logEvent("share_event", params);
	}
}
