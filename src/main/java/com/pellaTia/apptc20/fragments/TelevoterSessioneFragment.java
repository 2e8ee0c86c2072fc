package com.pellaTia.apptc20.fragments;

import android.text.Html;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's voting sessions (file TELEVOTER): a tap opens the session's voting page _URL.
 */
public class TelevoterSessioneFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "TELEVOTER";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		String url = Html.fromHtml(testo(p, n, "_URL")).toString();
		apri(new WebPageFragment(url.startsWith("http") ? url : getResources().getString(R.string.indirizzo) + url));
	}
}
