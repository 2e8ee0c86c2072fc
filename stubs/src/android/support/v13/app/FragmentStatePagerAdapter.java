/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter (support-v13 is not served by
 * any registry here): a PagerAdapter whose pages are android.app.Fragments, added to the pager
 * when shown and removed when they leave, keeping only their saved state.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Unlike the support library, saveState and restoreState are not overridden, so these states
	 * are not kept across a pager restore.
	 */
	private final ArrayList<Fragment.SavedState> states = new ArrayList<Fragment.SavedState>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (fragments.size() > position && fragments.get(position) != null)
			return fragments.get(position);
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		// Unlike the support library, no setMenuVisibility(false) or setUserVisibleHint(false)
		// call is made on the new fragment.
		Fragment fragment = getItem(position);
		if (states.size() > position && states.get(position) != null)
			fragment.setInitialSavedState(states.get(position));
		while (fragments.size() <= position)
			fragments.add(null);
		fragments.set(position, fragment);
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		while (states.size() <= position)
			states.add(null);
		states.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < fragments.size())
			fragments.set(position, null);
		transaction.remove(fragment);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
