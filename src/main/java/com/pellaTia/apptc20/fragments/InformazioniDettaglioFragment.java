/*
 * Fills the card either straight from its arguments or, when only idInfo is given, from the
 * INFORMAZIONI file fetched online and searched through nested categories. super.onViewCreated is
 * not called, so MULTISchedaFragment's filling from Titolo, Contenuto and url does not run. The id
 * joins the read set as soon as the view is created, before any fetch ends and whether or not the
 * item is found.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * An information: arguments titolo_actionbar, _V_CORPO, nomeFile (image) and idInfo. Without a
 * body (a push), the information idInfo is looked up in the server's current INFORMAZIONI file. Once shown, its id
 * joins ELENCO_INFO_LETTE.
 */
public class InformazioniDettaglioFragment extends MULTISchedaFragment {

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		final Bundle b = getArguments() == null ? new Bundle() : getArguments();
		final String idInfo = b.getString("idInfo");
		if (b.getString("_V_CORPO") != null || idInfo == null)
			mostra(view, b.getString("titolo_actionbar"), b.getString("_V_CORPO"), b.getString("nomeFile"));
		else
			new OnlineFinder(getActivity()) {
				@Override
				protected void onPostExecute(File result) {
					// The fragment may have been detached during the download; then the view is
					// left alone.
					if (result == null || getActivity() == null)
						return;
					try {
						WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(result));
						Node n = cerca(p, p.getItems(), idInfo);
						if (n != null)
							mostra(view, SectionFragment.testo(p, n, "Titolo"), SectionFragment.testo(p, n, "_V_CORPO"),
									SectionFragment.testo(p, n, "FotoURL"));
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}.execute("INFORMAZIONI");
		if (idInfo != null) {
			SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			// The set returned by getStringSet is copied before adding, since Android does not
			// allow changing that instance.
			Set<String> lette = new HashSet<String>(prefs.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", new HashSet<String>()));
			lette.add(idInfo);
			prefs.edit().putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", lette).commit();
		}
	}

	/**
	 * Depth-first: each item is checked before its nested item children, and those before the next
	 * sibling, so the first match in document order wins.
	 */
	private static Node cerca(WauXMLDomParser p, NodeList items, String id) {
		for (int i = 0; i < items.getLength(); i++) {
			Node n = items.item(i);
			if (id.equals(p.getItemId(n)))
				return n;
			Node dentro = cerca(p, p.getAllChildsWithName(n, "item"), id);
			if (dentro != null)
				return dentro;
		}
		return null;
	}
}
