package com.pellaTia.apptc20.fragments;

import android.os.Bundle;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The places (file LUOGHI of the event, or of the app): a tap opens the place with its map and
 * plan.
 */
public class LuoghiListaFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "LUOGHI";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		LuoghiSpecificaFragment f = new LuoghiSpecificaFragment();
		Bundle b = new Bundle();
		b.putString("Titolo", testo(p, n, "Titolo"));
		b.putString("Contenuto", testo(p, n, "_DESCRIZIONE"));
		b.putString("url", testo(p, n, "FotoURL"));
		b.putString("lat", testo(p, n, "_LAT"));
		b.putString("lon", testo(p, n, "_LON"));
		b.putString("pianta", testo(p, n, "_PIANTA"));
		f.setArguments(b);
		apri(f);
	}
}
