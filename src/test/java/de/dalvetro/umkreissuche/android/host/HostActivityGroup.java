package de.dalvetro.umkreissuche.android.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host set-up: the real ActivityGroup and its LocalActivityManager run.
 */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends HostActivity {
}
