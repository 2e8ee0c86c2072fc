package com.pellaTia.apptc20.fragments;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's home (file HOME): its news, a tap opens one.
 */
public class HomeFragment extends SectionFragment {

	/** The host opens the personal-data dialog when its button is pressed. */
	public interface OnDatiPressedListener {
		void onDatiPressed(Boolean apriActivity);
	}

	@Override
	protected String getSegnaposto() {
		return "HOME";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		apriScheda(p, n);
	}
}
