package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.widget.ScrollView;

import com.pellaTia.apptc20.bottomPanel.MenuAppViewCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Buttons of an event's bottom menu (or of the programme's menu): laid out as the app menu's, with
 * a named icon (_ICONA, such as PROGRAMMA) beside the text at _POSIZIONE_TESTO, and the button's
 * id as its tag.
 */
public class MenuProgrammaOMenuEventoViewCreator extends MenuAppViewCreator {

	public MenuProgrammaOMenuEventoViewCreator(Context context, NodeList colori, int coloreP, int coloreS, ScrollView s,
			Boolean isProgrammaOrApp, Boolean isInMulti) {
		super(context, colori, coloreP, coloreS, s, isProgrammaOrApp, isInMulti);
	}

	@Override
	protected Object getTagForView(String tag, String contenuto) {
		return contenuto == null || contenuto.isEmpty() ? tag : contenuto;
	}

	@Override
	protected String[] getStringheImmagine(WauXMLDomParser parserPulsanti, Node n) {
		Node pos = parserPulsanti.getChildWithName(n, "_POSIZIONE_TESTO");
		Node icona = parserPulsanti.getChildWithName(n, "_ICONA");
		return new String[] { pos == null ? "T" : pos.getTextContent(), icona == null ? null : icona.getTextContent() };
	}

	@Override
	protected String getTag(WauXMLDomParser parserPulsanti, Node n) {
		return parserPulsanti.getItemId(n);
	}
}
