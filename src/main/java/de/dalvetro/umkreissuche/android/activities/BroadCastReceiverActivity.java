/*
 * Base activity that gives subclasses one helper, which registers a receiver for a single action
 * with the process-local LocalBroadcastManager, the channel App broadcasts on.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadCastReceiverActivity extends Activity {
	
	protected void addBroadcastReceiver(String action, BroadcastReceiver receiver){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
	}
	
}
