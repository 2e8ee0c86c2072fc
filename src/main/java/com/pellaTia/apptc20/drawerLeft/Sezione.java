/*
 * One menu entry. Its name, type, id and two flags are fixed by the constructor. url, param2, the
 * link and check flags, the error message and the two node lists are filled in afterwards through
 * setters, as MenuDinamicoParser does. toString gives the name.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.graphics.drawable.Drawable;

import org.w3c.dom.NodeList;

/**
 * A section of an event's menu (drawer or bottom buttons), with what its screen needs.
 */
public class Sezione {
	/**
	 * The constant names must equal the upper-cased _COD_SEZIONE values read by MenuDinamicoParser
	 * and the placeholders that SectionFragment.onSezioneCambiata compares with name(). Renaming
	 * one breaks that match.
	 */
	public enum TipoSezione {
		HOME, INDIETRO, INFORMAZIONI, DOCUMENTI, PROGRAMMA, ESPOSITORI, LUOGHI, EPOSTER, WEB, LIVE, CHAT,
		FOTO_MANAGER, TELEVOTER, PROGRAMMA_CARTACEO, DATI_APP, MENU_APP
	}

	private final String nomeSezione;
	private final TipoSezione tipoSezione;
	private final String idSezione;
	private final String f_help;
	private final String f_collass;
	private String url;
	/**
	 * Stays "" unless the item has _V_F_ATTIONLINE; then it holds both flags joined by "#".
	 */
	private String param2 = "";
	private String f_link_esterni;
	private String f_check_url;
	private String error_message = "";
	/**
	 * Null when the item had no Colori or PulsantiProgramma node; otherwise it is the DOM child
	 * list, stored without copying.
	 */
	private NodeList coloriBottoni;
	private NodeList pulsanti;

	public Sezione(String nomeSezione, Drawable icona, TipoSezione tipoSezione, String idSezione, String f_help, String f_collass) {
		this.nomeSezione = nomeSezione;
		this.tipoSezione = tipoSezione;
		this.idSezione = idSezione;
		this.f_help = f_help;
		this.f_collass = f_collass;
	}

	public String getNomeSezione() { return nomeSezione; }

	public TipoSezione getTipoSezione() { return tipoSezione; }

	public String getIdSezione() { return idSezione; }

	public String getF_help() { return f_help; }

	public String getF_collass() { return f_collass; }

	public String getUrl() { return url; }

	public void setUrl(String url) { this.url = url; }

	public String getParam2() { return param2; }

	public void setParam2(String param2) { this.param2 = param2; }

	public String getF_link_esterni() { return f_link_esterni; }

	public void setF_link_esterni(String f_link_esterni) { this.f_link_esterni = f_link_esterni; }

	public String getF_check_url() { return f_check_url; }

	public void setF_check_url(String f_check_url) { this.f_check_url = f_check_url; }

	public String getError_message() { return error_message; }

	public void setError_message(String error_message) { this.error_message = error_message; }

	public NodeList getColoriBottoni() { return coloriBottoni; }

	public void setColoriBottoni(NodeList coloriBottoni) { this.coloriBottoni = coloriBottoni; }

	public NodeList getPulsanti() { return pulsanti; }

	public void setPulsanti(NodeList pulsanti) { this.pulsanti = pulsanti; }

	@Override
	public String toString() {
		return nomeSezione;
	}
}
