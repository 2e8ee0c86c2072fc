/*
 * Base click listener for panel buttons. It reads the event id, app code and main color from
 * shared preferences once at construction, then routes each click to the subclass's cliccaView.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

public abstract class BottomPanelClickListener implements View.OnClickListener {
	protected Activity activity;
	String idEvento;
	SharedPreferences prefs;
	String codApp;
	int coloreP;
	Fragment panelFragment;
	Fragment finalFragment;

	public BottomPanelClickListener(Activity ac, Fragment panel) {
		activity = ac;
		prefs = ac.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);

		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");

		// Tries the event-specific main color first, then the app-wide one, then the neretto
		// resource.
		coloreP = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						ac.getResources().getColor(R.color.neretto)));

		panelFragment = panel;
	}

	@Override
	public void onClick(View view) {
		cliccaView(view);
	}

	public abstract void faiIlCLick();

	/**
	 * Package-private, so implementations must live in this package.
	 */
	abstract void cliccaView(View view);
}
