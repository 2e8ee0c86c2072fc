/*
 * Turns the parsed menu items into Sezione objects for the drawer. Each item's _COD_SEZIONE,
 * upper-cased, picks a TipoSezione. The other children are copied in as text through testo, so a
 * missing one becomes an empty string. The back entry, when asked for, comes first.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.text.Html;
import android.util.Log;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * Reads an event's menu (MENU_EVENTO) into the drawer's sections: every item with a known
 * _COD_SEZIONE, in file order, with INDIETRO first when the event was opened from the app menu.
 */
public class MenuDinamicoParser {

	public static ArrayList<Sezione> leggiSezioni(WauXMLDomParser parser, boolean conIndietro, String indietro) {
		ArrayList<Sezione> sezioni = new ArrayList<Sezione>();
		if (conIndietro)
			sezioni.add(new Sezione(indietro, null, Sezione.TipoSezione.INDIETRO, "-1", "0", "0"));
		for (int i = 0; i < parser.getItemsLength(); i++) {
			Node n = parser.getItems().item(i);
			String cod = testo(parser, n, "_COD_SEZIONE");
			Sezione.TipoSezione tipo;
			try {
				// An unknown or missing code (testo gives "") makes valueOf throw, and the item is
				// logged and skipped. For example, "programma" becomes PROGRAMMA.
				tipo = Sezione.TipoSezione.valueOf(cod.toUpperCase());
			} catch (Exception e) {
				Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + cod);
				continue;
			}
			Sezione s = new Sezione(Html.fromHtml(testo(parser, n, "Titolo")).toString(), null, tipo,
					testo(parser, n, "_ID_SEZIONE_EVENTO"), testo(parser, n, "_F_HELP"),
					testo(parser, n, "_F_CATEGORIE_COLLASSABILI"));
			s.setUrl(testo(parser, n, "_URL"));
			s.setF_link_esterni(testo(parser, n, "_F_LINK_ESTERNI"));
			s.setF_check_url(testo(parser, n, "_F_CHECK_URL"));
			s.setError_message(testo(parser, n, "_MESSAGGIO_ERRORE"));
			// param2 is set only when _V_F_ATTIONLINE exists, as the two flags joined by "#", e.g.
			// "1#0". Otherwise it keeps Sezione's default "".
			if (parser.getChildWithName(n, "_V_F_ATTIONLINE") != null)
				s.setParam2(testo(parser, n, "_V_F_ATTIONLINE") + "#" + testo(parser, n, "_V_F_EPOSTER"));
			Node colori = parser.getChildWithName(n, "Colori");
			if (colori != null)
				s.setColoriBottoni(colori.getChildNodes());
			Node pulsanti = parser.getChildWithName(n, "PulsantiProgramma");
			if (pulsanti != null)
				s.setPulsanti(pulsanti.getChildNodes());
			sezioni.add(s);
		}
		return sezioni;
	}

	/**
	 * Unlike SectionFragment.testo, a missing child gives "" rather than null.
	 */
	private static String testo(WauXMLDomParser parser, Node n, String nome) {
		Node c = parser.getChildWithName(n, nome);
		return c == null ? "" : c.getTextContent();
	}
}
