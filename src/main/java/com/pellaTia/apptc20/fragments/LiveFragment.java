/*
 * Turns a tapped LIVE item into a PlayerFragment, opened through apri, with the stream's address
 * made absolute.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's live streams (file LIVE): a tap plays the stream Src.
 */
public class LiveFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "LIVE";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		String src = Html.fromHtml(testo(p, n, "Src")).toString();
		PlayerFragment f = new PlayerFragment();
		Bundle b = new Bundle();
		// A Src without "http" is prefixed with the server address, e.g. "live/a" becomes
		// indirizzo + "live/a".
		b.putString("indirizzo", src.startsWith("http") ? src : getResources().getString(R.string.indirizzo) + src);
		f.setArguments(b);
		apri(f);
	}
}
