package com.pellaTia.androidAppUtils;

import android.app.Fragment;

/**
 * Implemented by the activities that host list fragments: a fragment hands over the fragment
 * chosen from it, with the id of the container it came from.
 */
public interface OnRowSelectedListener {
	void onFragmentItemSelected(Fragment fragment, Integer oldId);
}
