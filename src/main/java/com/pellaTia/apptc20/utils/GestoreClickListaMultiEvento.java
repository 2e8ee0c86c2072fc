/*
 * Handles a click on an app-menu row whose item is a DOM node, reading the node's children through
 * a WauXMLDomParser. A row with _ID_EVENTO starts PreLoginActivity with that event id. Any other
 * row goes to a new ClickAppMultiExecutor, which is kept so the host can resume it later through
 * setAspettaUtente and faiClick. Only the executor of the last such click is kept.
 */
package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.bottomPanel.ClickAppMultiExecutor;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Click on a row of an app-menu list: an event (a row with _ID_EVENTO) opens through
 * PreLoginActivity; any other item goes through ClickAppMultiExecutor, which may show an ad
 * first. After the ad, the host calls setAspettaUtente(false) and faiClick().
 */
public class GestoreClickListaMultiEvento implements AdapterView.OnItemClickListener {
	private final MenuDinamicoSceltaSelezionata onScelto;
	private final Activity activity;
	private final Fragment fragment;
	/**
	 * Null before the first non-event click; an event click leaves it unchanged.
	 */
	private ClickAppMultiExecutor executor;

	public GestoreClickListaMultiEvento(MenuDinamicoSceltaSelezionata onScelto, Activity activity, Fragment fragment) {
		this.onScelto = onScelto;
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's items must be Nodes, and this cast happens outside the try.
		Node scelto = (Node) parent.getItemAtPosition(position);
		try {
			WauXMLDomParser parserFigli = new WauXMLDomParser(scelto.getChildNodes(), null, null, null);
			Node idEvento = parserFigli.getDirectChild("_ID_EVENTO");
			if (idEvento != null) {
				Intent i = new Intent(activity, PreLoginActivity.class);
				i.putExtra("idEvento", idEvento.getTextContent());
				activity.startActivity(i);
				return;
			}
			executor = new ClickAppMultiExecutor() {};
			executor.invoke(parserFigli, activity, fragment, onScelto, scelto);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		// Both calls do nothing until a non-event row has been clicked.
		if (executor != null)
			executor.setAspettaUtente(aspettaUtente);
	}

	/**
	 * Repeats the last executor's click; its parser and IO exceptions reach the caller.
	 */
	public void faiClick() throws ParserConfigurationException, SAXException, IOException {
		if (executor != null)
			executor.clicca();
	}
}
