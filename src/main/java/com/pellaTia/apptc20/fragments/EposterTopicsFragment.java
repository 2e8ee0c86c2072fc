package com.pellaTia.apptc20.fragments;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's e-poster topics (file EPOSTER): a row each, a tap opens the topic's card.
 */
public class EposterTopicsFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "EPOSTER";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		apriScheda(p, n);
	}
}
