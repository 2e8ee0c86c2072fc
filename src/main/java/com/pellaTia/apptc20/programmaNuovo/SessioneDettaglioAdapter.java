/*
 * Lists the talks of one session, taken directly from the session's interventi list in the parser.
 * Each row shows the title, with the speaker's name in italics on the next line, looked up in
 * getPersone. The constructor needs a session id that exists in the parser.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The talks of a session: title and speaker.
 */
public class SessioneDettaglioAdapter extends BaseAdapter {
	private final Context context;
	private final ProgrammaParserHandler parser;
	private final ArrayList<HashMap<String, Object>> interventi;

	public SessioneDettaglioAdapter(Context context, ProgrammaParserHandler parser, String idSessione) {
		this.context = context;
		this.parser = parser;
		// This is the parser's own list, so rows follow file order.
		interventi = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) parser.getSessioni().get(idSessione)).get("interventi");
	}

	/** Whether a colour is light enough for dark text (perceived luminance over half). */
	public static boolean isBright(int color) {
		// Example: white (255, 255, 255) gives 1.0 and so true; pure red (255, 0, 0) gives 0.299
		// and so false.
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5;
	}

	/** The speaker's name of a talk, or "". */
	String relatore(HashMap<String, Object> intervento) {
		HashMap<String, Object> p = (HashMap<String, Object>) parser.getPersone().get(intervento.get("_ID_RELATORE"));
		// An unknown or missing speaker gives "", leaving the italic line empty.
		return p == null ? "" : p.get("_NOME") + " " + p.get("_COGNOME");
	}

	@Override
	public int getCount() {
		return interventi.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return interventi.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setPadding(24, 24, 24, 24);
		HashMap<String, Object> in = interventi.get(position);
		// The title is treated as HTML; a missing title prints as "null".
		tv.setText(Html.fromHtml(in.get("_TITOLO") + "<br/><i>" + relatore(in) + "</i>"));
		return tv;
	}
}
