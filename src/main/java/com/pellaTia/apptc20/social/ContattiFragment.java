package com.pellaTia.apptc20.social;

import android.content.Intent;
import android.net.Uri;

import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's contacts (file CHAT): a tap writes to the contact's _EMAIL.
 */
public class ContattiFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "CHAT";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + testo(p, n, "_EMAIL"))));
	}
}
