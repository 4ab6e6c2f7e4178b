package de.dalvetro.umkreissuche.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: the real TabHost adds its tabs and starts their activities.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
