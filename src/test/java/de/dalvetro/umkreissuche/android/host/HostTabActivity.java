package de.dalvetro.umkreissuche.android.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host set-up: the real TabActivity runs.
 */
@Implements(TabActivity.class)
public class HostTabActivity extends HostActivityGroup {
}
