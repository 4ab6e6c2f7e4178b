package de.dalvetro.umkreissuche.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host set-up: the real TabSpec keeps its indicator and content.
 */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
