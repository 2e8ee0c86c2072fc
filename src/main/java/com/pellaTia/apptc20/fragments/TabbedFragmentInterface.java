package com.pellaTia.apptc20.fragments;

/**
 * A fragment with action-bar tabs, hidden while the bottom panel is open.
 */
public interface TabbedFragmentInterface {
	void hideTabs();

	void showTabs();
}
