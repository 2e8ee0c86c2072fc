/*
 * MULTISchedaFragment fills the card, and then buttons are added into scheda_pulsanti. Each button
 * is built with its target fragment and arguments and opens it through the host activity.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;

/**
 * A place: its card, with a button to its map (when it has _LAT/_LON) and one to its plan (when it
 * has _PIANTA).
 */
public class LuoghiSpecificaFragment extends MULTISchedaFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup pulsanti = (ViewGroup) view.findViewById(R.id.scheda_pulsanti);
		Bundle b = getArguments();
		// Only lat is checked. LuoghiListaFragment puts null for a missing _LAT, so such a place
		// gets no map button.
		if (b.getString("lat") != null)
			pulsanti.addView(pulsante(R.string.mappa, new LuoghiMappaFragment(), b));
		if (b.getString("pianta") != null) {
			// This is a copy, so replacing url with the plan image leaves this card's arguments
			// unchanged.
			Bundle p = new Bundle(b);
			p.putString("url", b.getString("pianta"));
			pulsanti.addView(pulsante(R.string.pianta, new PlanFragment(), p));
		}
	}

	private Button pulsante(int testo, final Fragment f, Bundle args) {
		f.setArguments(args);
		Button bt = new Button(getActivity());
		bt.setText(testo);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnRowSelectedListener) getActivity()).onFragmentItemSelected(f, getId());
			}
		});
		return bt;
	}
}
