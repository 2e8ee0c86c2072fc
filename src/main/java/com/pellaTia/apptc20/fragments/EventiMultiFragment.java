/*
 * Lists the EVENTI items, narrowed to the idCat category when one is given, and lets
 * GestoreClickListaMultiEvento handle taps.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.View;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

/**
 * The events of a category (argument idCat; file EVENTI, items _ID_EVENTO, _ID_CATEGORIA): a tap
 * opens the event.
 */
public class EventiMultiFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "EVENTI";
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Setting the ListView's item listener replaces the one ListFragment installs, so
		// SectionFragment.onListItemClick and onItemScelto are not reached. The fragment the
		// handler picks is opened through apri.
		getListView().setOnItemClickListener(new GestoreClickListaMultiEvento(new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(android.app.Fragment fragment) {
				apri(fragment);
			}
		}, getActivity(), this));
	}

	@Override
	protected void mostraLista(WauXMLDomParser parser) {
		String idCat = getArguments() == null ? null : getArguments().getString("idCat");
		try {
			// A null or empty idCat lists every event.
			super.mostraLista(idCat == null || idCat.isEmpty() ? parser : filtra(parser, "_ID_CATEGORIA", idCat));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}
}
