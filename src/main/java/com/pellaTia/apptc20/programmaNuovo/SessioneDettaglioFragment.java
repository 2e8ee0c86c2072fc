/*
 * Shows a session's talks under a header row. A click on the header starts DocumentiActivity with
 * the session's title and id. A click on a talk starts AttoCartaceoActivity with the talk's URL
 * made absolute, its title, the speaker's name and, when the speaker is known, the speaker's photo
 * URL and local path.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.HashMap;

/**
 * A session's talks (arguments parser, sessione); a talk opens in AttoCartaceoActivity, and the
 * header row opens the session's documents in DocumentiActivity.
 */
public class SessioneDettaglioFragment extends SectionFragment {
	private SessioneDettaglioAdapter adapter;
	private TextView documenti;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new SessioneDettaglioAdapter(getActivity(), (ProgrammaParserHandler) getArguments().get("parser"),
				getArguments().getString("sessione"));
		documenti = new TextView(getActivity());
		documenti.setPadding(24, 24, 24, 24);
		documenti.setText(R.string.documenti);
		// The header is added before setListAdapter, so it takes list position 0.
		getListView().addHeaderView(documenti);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The header click is recognised by the identity of the clicked view.
		if (v == documenti) {
			HashMap<String, Object> sessione = (HashMap<String, Object>) ((ProgrammaParserHandler) getArguments().get("parser"))
					.getSessioni().get(getArguments().getString("sessione"));
			startActivity(new Intent(getActivity(), DocumentiActivity.class).putExtra("titolo", String.valueOf(sessione.get("_TITOLO")))
					.putExtra("idSessione", getArguments().getString("sessione")));
			return;
		}
		// Positions count the header, so subtracting the header count gives the adapter index:
		// position 1 is talk 0.
		HashMap<String, Object> in = adapter.getItem(position - l.getHeaderViewsCount());
		String url = String.valueOf(in.get("_URL"));
		Intent i = new Intent(getActivity(), AttoCartaceoActivity.class);
		// A URL not starting with "http" is treated as relative and prefixed with the app's
		// indirizzo string.
		i.putExtra("urlBase", url.startsWith("http") ? url : getResources().getString(R.string.indirizzo) + url);
		i.putExtra("titolo", String.valueOf(in.get("_TITOLO")));
		i.putExtra("relatore", adapter.relatore(in));
		HashMap<String, Object> relatore = (HashMap<String, Object>) ((ProgrammaParserHandler) getArguments().get("parser"))
				.getPersone().get(in.get("_ID_RELATORE"));
		if (relatore != null) {
			i.putExtra("urlFotoRel", (String) relatore.get("_URL_FOTO"));
			// This is the same path the person detail uses, so a photo saved for that screen is
			// found here.
			i.putExtra("pathFotoRel", DettaglioPersonaFragment.percorsoFoto(getActivity(), relatore));
		}
		startActivity(i);
	}
}
