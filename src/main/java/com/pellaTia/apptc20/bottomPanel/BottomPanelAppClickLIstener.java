/*
 * Click handler for app-menu buttons. It maps the clicked button's index to an XML item, wraps
 * that item's children in a new parser and runs a fresh ClickAppMultiExecutor on them. The
 * executor is kept so that faiIlCLick can run it again with user waiting turned off.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BottomPanelAppClickLIstener extends BottomPanelClickListener {

	private Node scelto;
	private WauXMLDomParser itemParser;
	private MenuDinamicoSceltaSelezionata onScelto;
	private ClickAppMultiExecutor c;

	public BottomPanelAppClickLIstener(MenuDinamicoSceltaSelezionata scelto, Activity ac,
			Fragment panel, WauXMLDomParser parser) {
		super(ac, panel);
		itemParser = parser;
		onScelto = scelto;
	}

	@Override
	public void faiIlCLick() {
		// Does nothing until the first click has created an executor.
		if (c == null)
			return;
		c.setAspettaUtente(false);
		try {
			c.clicca();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	void cliccaView(View view) {
		// The view's tag must hold an Integer index into the item list; a missing tag makes the
		// unboxing throw.
		int pos = (Integer) view.getTag();
		scelto = itemParser.getItem(itemParser.getItemIdByIndex(pos));

		NodeList figliScelto = scelto.getChildNodes();

		try {
			WauXMLDomParser parserFigli = new WauXMLDomParser(figliScelto, null, null, null);
			c = new ClickAppMultiExecutor() {};

			c.invoke(parserFigli, activity, panelFragment, onScelto, scelto);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
