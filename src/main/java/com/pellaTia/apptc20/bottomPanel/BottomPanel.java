/*
 * An abstract bottom-panel fragment that fetches a button menu as XML and fills a scroll view with
 * it. Each load runs through FileFinder, keyed by the subclass's getServerPlaceHolder. When the
 * file arrives it is parsed and stored in itemParser, then handed with the subclass's listener to
 * the subclass's view creator. ricaricaVista clears and reloads, leaving action-bar tab mode for
 * the duration. onActivityResult forwards successful results to the current listener.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

public abstract class BottomPanel extends BasicFragment {
	protected SharedPreferences prefs;
	protected ScrollView contenitoreBottoni = null;
	protected int coloreS;
	protected int coloreP;
	protected WauXMLDomParser itemParser;
	/**
	 * Set when ricaricaVista leaves tab navigation, so the load callback restores tabs once and
	 * then clears it.
	 */
	boolean rimettiTab = false;
	private BottomPanelClickListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bottom_panel_layout, null);
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		contenitoreBottoni = (ScrollView) view.findViewById(R.id.button_container);
		caricaDatiDalServer(contenitoreBottoni);
	}

	public void ricaricaVista() {
		// A ScrollView holds only one direct child, so the old layout must be removed before the
		// reload adds a new one.
		if (contenitoreBottoni != null && contenitoreBottoni.getChildCount() > 0)
			contenitoreBottoni.removeAllViews();

		// Rimetto su invisibile il tab
		if (getActivity().getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			rimettiTab = true;
			getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		caricaDatiDalServer(contenitoreBottoni);
	}

	public void svuotaVista() {
		if (contenitoreBottoni != null)
			contenitoreBottoni.removeAllViews();
	}

	private void caricaDatiDalServer(final ScrollView scrollView) {
		final Activity ac = getActivity();
		final ProgressDialog progress = new ProgressDialog(ac);
		progress.setMessage("Wait while loading...");
		progress.setCancelable(false);
		// The dialog cannot be cancelled and is dismissed only after the load callback has
		// finished.
		progress.show();

		FileFinder ff = new FileFinder(getActivity()) {
			@Override
			protected void onPostExecute(File file) {
				try {
					WauXMLDomParser domParser = new WauXMLDomParser(new FileInputStream(file),
							"item");
					// Stored before getListener runs, because a subclass may pass itemParser into
					// the listener it builds.
					itemParser = domParser;
					NodeList pulsanti = domParser.getItems();
					listener = getListener();
					LinearLayout l = getMenuProgrammaOMenuEventoViewCreator(ac, scrollView)
							.creaLayout(pulsanti, listener);

					if (rimettiTab) {
						getActivity().getActionBar().setNavigationMode(
								ActionBar.NAVIGATION_MODE_TABS);
						rimettiTab = false;
					}

					scrollView.addView(l);
					scrollView.setBackgroundColor(getActivity().getResources().getColor(
							android.R.color.transparent));

					((SlidingUpPanel) ac.findViewById(R.id.sliding_layout))
							.setScrollableView(scrollView);
				} catch (Exception e) {
					// Any failure ends here, including a null file, a parse error or a second
					// child added to the scroll view. The dialog is still dismissed afterwards.
					ContainerActivity.handleException(e);
				}

				progress.dismiss();
			}
		};

		ff.execute(getServerPlaceHolder());
	}

	protected abstract BottomPanelClickListener getListener();

	protected abstract boolean isApp();

	protected abstract MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac,
			ScrollView scrollView);

	protected abstract String getServerPlaceHolder();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No listener exists until a load has finished, so results that arrive earlier are
		// ignored.
		if (resultCode == Activity.RESULT_OK && listener != null) {
			listener.faiIlCLick();
		}
	}
}
