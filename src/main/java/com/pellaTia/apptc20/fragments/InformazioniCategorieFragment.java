package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

/**
 * The information categories (file INFORMAZIONI of the event, or of the app): a category opens
 * its items, an item its detail.
 */
public class InformazioniCategorieFragment extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "INFORMAZIONI";
	}

	@Override
	protected boolean isInfo() {
		return true;
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		try {
			apri(apriInfo(p, n));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/** A category (an item with items) as a list, an information as its detail. */
	static Fragment apriInfo(WauXMLDomParser p, Node n) throws Exception {
		if (p.getAllChildsWithName(n, "item").getLength() > 0) {
			MULTIListaFragment lista = new MULTIListaFragment();
			lista.setInfoEvento(true);
			lista.setDomParser(new WauXMLDomParser(p.getAllChildsWithName(n, "item"), null, null, null));
			Bundle b = new Bundle();
			b.putString("titolo_actionbar", testo(p, n, "Titolo"));
			lista.setArguments(b);
			return lista;
		}
		InformazioniDettaglioFragment f = new InformazioniDettaglioFragment();
		Bundle b = new Bundle();
		b.putString("titolo_actionbar", testo(p, n, "Titolo"));
		b.putString("_V_CORPO", testo(p, n, "_V_CORPO"));
		b.putString("idInfo", p.getItemId(n));
		b.putString("nomeFile", testo(p, n, "FotoURL"));
		f.setArguments(b);
		return f;
	}
}
