/*
 * Bottom panel for a single event: it loads the MENU_EVENTO file and colors its buttons with the
 * event's stored colors. It shows a tinted back button that closes the activity, visible only when
 * the activity was opened with the eventoInMulti extra. Clicks go to an event listener that
 * receives the callback set through setOnSceltaSelezionata.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;

public class BottomPanelEvento extends BottomPanel {
	private String idEvento;
	private boolean isInMulti;
	MenuDinamicoSceltaSelezionata onScelta;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, which assigns prefs.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		isInMulti = getActivity().getIntent().getBooleanExtra("eventoInMulti", false);

		// Each color tries the event's key first, then the app-wide key, then the system light
		// background.
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button back = (Button) view.findViewById(R.id.back_button);
		back.setTextColor(coloreP);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		back.setEllipsize(TextUtils.TruncateAt.END);
		back.setMaxLines(1);
		back.setText(getActivity().getResources().getString(R.string.indietro));

		// INVISIBLE keeps the button's space in the layout, unlike the GONE used by the app panel.
		if (!isInMulti)
			back.setVisibility(View.INVISIBLE);

		Drawable icona = back.getCompoundDrawables()[0];
		// Without mutate, the color filter would also tint every other view sharing this drawable.
		icona = icona.mutate();
		icona.setColorFilter(coloreP, PorterDuff.Mode.SRC_ATOP);
		back.setCompoundDrawables(icona, null, null, null);
	}

	@Override
	protected boolean isApp() {
		return false;
	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac,
			ScrollView scrollView) {
		return new MenuProgrammaOMenuEventoViewCreator(ac, null, coloreP, coloreS, scrollView,
				isApp(), false);
	}

	@Override
	protected String getServerPlaceHolder() {
		return "MENU_EVENTO";
	}

	@Override
	protected BottomPanelClickListener getListener() {
		// Captures onScelta as it stands when the load finishes, so it must be set before then.
		return new BottomPanelEventoClickListener(getActivity(), this, onScelta);
	}

	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata s) {
		onScelta = s;

	}

}
