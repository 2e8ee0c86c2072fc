package com.pellaTia.apptc20.fragments;

import android.app.Fragment;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

/**
 * A fragment that may carry the parser of the data it shows.
 */
public class BasicFragment extends Fragment {
	protected WauXMLDomParser domParser;

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments() != null && getArguments().getString("titolo_actionbar") != null)
			getActivity().getActionBar().setTitle(getArguments().getString("titolo_actionbar"));
	}
}
