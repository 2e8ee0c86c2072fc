package com.pellaTia.apptc20.fragments.fotoManager;

import android.os.Bundle;

import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The event's photo rolls (file FOTO_MANAGER, each with its ElencoFoto): a tap opens the roll's
 * photos in the pager.
 */
public class RollListFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "FOTO_MANAGER";
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		PhotoPager2 pager = new PhotoPager2();
		pager.setParser(p);
		Bundle b = new Bundle();
		b.putInt("rollSelected", position);
		pager.setArguments(b);
		apri(pager);
	}
}
