/*
 * Keeps, in the constructor, the ids of the sessions in the day map of the getStruttura entry the
 * caller passes. Days follow the map's insertion order, and within a day sessions keep file order.
 * Rows are TextViews, reused when possible.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The sessions of the day filtro[0] (all days when null) whose title contains the text filtro[1]
 * (ignoring case); a row shows the time and title, and its tag is the session id.
 */
public class ProgrammaNuovoSessioniAdapter extends BaseAdapter {
	private final Context context;
	private final ProgrammaParserHandler parser;
	private final ArrayList<String> sessioni = new ArrayList<String>();

	public ProgrammaNuovoSessioniAdapter(Context context, ProgrammaParserHandler parser, String tag1, String tag2,
			String[] filtro, HashMap<String, Object> struttura) {
		this.context = context;
		this.parser = parser;
		LinkedHashMap<String, Object> giorni = (LinkedHashMap<String, Object>) struttura.get("giorni");
		for (String giorno : giorni.keySet()) {
			// A day is skipped only when a day filter is set and differs exactly from the day key.
			if (filtro != null && filtro[0] != null && !filtro[0].equals(giorno))
				continue;
			for (String id : (ArrayList<String>) giorni.get(giorno)) {
				// Both title and filter are lowercased, so filtro {null, "rete"} keeps a title
				// "Reti e Sistemi". String.valueOf makes a missing title the text "null".
				String titolo = String.valueOf(sessione(id).get("_TITOLO")).toLowerCase();
				if (filtro == null || filtro[1] == null || titolo.contains(filtro[1].toLowerCase()))
					sessioni.add(id);
			}
		}
	}

	private HashMap<String, Object> sessione(String id) {
		return (HashMap<String, Object>) parser.getSessioni().get(id);
	}

	@Override
	public int getCount() {
		return sessioni.size();
	}

	@Override
	public Object getItem(int position) {
		return sessioni.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it is a TextView.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setPadding(24, 24, 24, 24);
		HashMap<String, Object> s = sessione(sessioni.get(position));
		// The concatenation turns the rendered title into plain text, so HTML entities are decoded
		// but styling is not kept.
		tv.setText(s.get("_ORA") + "  " + Html.fromHtml(String.valueOf(s.get("_TITOLO"))));
		// The tag is the session id, the same value getItem returns.
		tv.setTag(sessioni.get(position));
		return tv;
	}
}
