package com.pellaTia.apptc20.programmaNuovo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.util.HashMap;

/**
 * A session's talks (arguments parser, sessione); a talk opens in AttoCartaceoActivity.
 */
public class SessioneDettaglioFragment extends SectionFragment {
	private SessioneDettaglioAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new SessioneDettaglioAdapter(getActivity(), (ProgrammaParserHandler) getArguments().get("parser"),
				getArguments().getString("sessione"));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, Object> in = adapter.getItem(position);
		String url = String.valueOf(in.get("_URL"));
		Intent i = new Intent(getActivity(), AttoCartaceoActivity.class);
		i.putExtra("urlBase", url.startsWith("http") ? url : getResources().getString(R.string.indirizzo) + url);
		i.putExtra("titolo", String.valueOf(in.get("_TITOLO")));
		i.putExtra("relatore", adapter.relatore(in));
		startActivity(i);
	}
}
