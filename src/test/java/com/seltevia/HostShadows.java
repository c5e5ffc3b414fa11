package com.seltevia;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setup: blank shadows, listed in robolectric.properties, that replace Robolectric's own
 * shadows of the tab widget so the real framework classes run and tabs get their indicator views.
 */
public class HostShadows {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {}
}
