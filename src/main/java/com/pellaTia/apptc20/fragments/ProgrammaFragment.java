package com.pellaTia.apptc20.fragments;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's programme (file PROGRAMMA): a row per entry, a tap opens its card.
 */
public class ProgrammaFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "PROGRAMMA";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		apriScheda(p, n);
	}
}
