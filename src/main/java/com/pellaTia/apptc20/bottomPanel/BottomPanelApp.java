/*
 * Bottom panel for the app-wide menu: it loads the MULTIMenu file, hides the back button and
 * builds buttons in the app's stored colors. Its listener opens the chosen fragment in the
 * activity's container, then collapses the sliding panel once that fragment is resumed.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;

public class BottomPanelApp extends BottomPanel {

	@Override
	protected boolean isApp() {
		return true;
	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac,
			ScrollView scrollView) {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The defaults 0 and 1 apply when no colors are stored. The creator receives the text
		// color before the background color.
		int coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
		int coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);

		return new MenuAppViewCreator(ac, null, coloreTesti, coloreSfondo, scrollView, isApp(),
				false);
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MULTIMenu";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button back = (Button) view.findViewById(R.id.back_button);
		back.setVisibility(View.GONE);
	}

	@Override
	protected BottomPanelClickListener getListener() {
		final AppActivity ac = (AppActivity) getActivity();
		final MenuDinamicoSceltaSelezionata sceltoFrag = new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(final Fragment fragment) {
				ac.onFragmentItemSelected(fragment, R.id.fragment_container);

				// Polls on the main thread. It collapses the panel once the fragment is resumed,
				// retries while the fragment is only added, and stops if it was removed. A panel
				// caught mid-drag is first set internally to HIDDEN, then collapsed.
				final Handler handler = new Handler(Looper.getMainLooper());
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (fragment.isResumed()) {
							if (ac.getSlidingUpPanel() != null) {
								SlidingUpPanel mLayout = ac.getSlidingUpPanel();

								mLayout.canChangePosition(true);
								if (mLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING)
									mLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);

								mLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
								Log.i("PANEL", "collapsed");
							}
						} else if (fragment.isAdded()) {
							// fragment shown but not resumed yet: retry shortly
							handler.postDelayed(this, 100);
						}
					}
				};
				handler.postDelayed(runnable, 0);
			}
		};
		// itemParser is read here, so this must run after a load has stored it, which BottomPanel
		// does.
		return new BottomPanelAppClickLIstener(sceltoFrag, getActivity(), this, itemParser);
	}
}
