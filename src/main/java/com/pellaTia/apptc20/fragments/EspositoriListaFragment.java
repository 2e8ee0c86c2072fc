package com.pellaTia.apptc20.fragments;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's exhibitors (file ESPOSITORI): a row each, a tap opens the exhibitor's card.
 */
public class EspositoriListaFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "ESPOSITORI";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		apriScheda(p, n);
	}
}
