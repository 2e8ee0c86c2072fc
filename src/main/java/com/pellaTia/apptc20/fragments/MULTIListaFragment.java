package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * A list of items: an app-menu LISTA (the parser given, a tap goes on as an app-menu item) or,
 * with setInfoEvento, the event's information (file INFORMAZIONI): a category opens its items, an
 * item its detail.
 */
public class MULTIListaFragment extends SectionFragment {
	private boolean infoEvento;
	private GestoreClickListaMultiEvento gestore;

	public void setInfoEvento(boolean infoEvento) {
		this.infoEvento = infoEvento;
	}

	@Override
	protected boolean isInfo() {
		return infoEvento;
	}

	@Override
	protected String getSegnaposto() {
		return infoEvento && domParser == null ? "INFORMAZIONI" : null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!infoEvento) {
			gestore = new GestoreClickListaMultiEvento(new MenuDinamicoSceltaSelezionata() {
				@Override
				public void onSceltoFrammento(Fragment fragment) {
					mCallback.onFragmentItemSelected(fragment, R.id.fragment_container);
				}
			}, getActivity(), this);
			getListView().setOnItemClickListener(gestore);
		}
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		try {
			apri(InformazioniCategorieFragment.apriInfo(p, n));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/** After an item's ad, the item opens. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (gestore != null) {
			gestore.setAspettaUtente(false);
			try {
				gestore.faiClick();
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
	}
}
