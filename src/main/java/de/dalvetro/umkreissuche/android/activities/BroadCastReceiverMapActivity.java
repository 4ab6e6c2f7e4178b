/*
 * Map-screen counterpart of the plain receiver activity: the same single-action local receiver
 * registration on top of ExtendedMapActivity, plus a key handler.
 */
package de.dalvetro.umkreissuche.android.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public class BroadCastReceiverMapActivity extends ExtendedMapActivity {

	protected void addBroadcastReceiver(String action, BroadcastReceiver receiver){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
	}
	
	/**
	 * Returns false without calling super, so this activity's default key handling never runs and
	 * each key is reported as not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
}
