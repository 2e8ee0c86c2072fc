/*
 * Parses the programme XML once, in the constructor, into three maps of plain collections so the
 * whole object can travel in a Bundle as Serializable. People are read first because the session
 * pass attaches roles and talks to them by id. Each session is then indexed under "null#null" and
 * under its _TAG. The getters return the live maps, and callers cast their values to the HashMap
 * and ArrayList shapes built here.
 */
package com.pellaTia.apptc20.programmaNuovo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The printed programme (file PROGRAMMA_CARTACEO): sessione elements (Id, _TITOLO, _GIORNO
 * dd/MM/yyyy, _ORA, _TAG, persona children with a ruolo attribute, intervento children with Id,
 * _TITOLO, _ID_RELATORE, _URL) and persona elements (Id, _NOME, _COGNOME, _URL_FOTO).
 * getStruttura maps "tag#null" (and "null#null" for all) to {giorni: day -> session ids, persone:
 * person ids by surname}; getPersone and getSessioni map ids to their fields.
 */
public class ProgrammaParserHandler implements Serializable {
	private final HashMap<String, Object> struttura = new HashMap<String, Object>();
	/**
	 * Each person map holds its Id and underscore fields, plus tipipersone (role to session ids)
	 * and relazioni (talk ids).
	 */
	private final HashMap<String, Object> persone = new HashMap<String, Object>();
	/**
	 * Each session map holds its fields plus interventi, the list of its talks' field maps.
	 */
	private final HashMap<String, Object> sessioni = new HashMap<String, Object>();

	public ProgrammaParserHandler(InputStream is) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		is.close();
		NodeList ps = root.getElementsByTagName("persona");
		for (int i = 0; i < ps.getLength(); i++) {
			Element p = (Element) ps.item(i);
			// getElementsByTagName also finds the persona children of sessions, so only the root's
			// direct children are taken as people.
			if (p.getParentNode() != root)
				continue;
			HashMap<String, Object> m = campi(p);
			m.put("tipipersone", new HashMap<String, ArrayList<String>>());
			m.put("relazioni", new ArrayList<String>());
			persone.put((String) m.get("Id"), m);
		}
		NodeList ss = root.getElementsByTagName("sessione");
		// Sessions are collected at any depth.
		for (int i = 0; i < ss.getLength(); i++) {
			Element s = (Element) ss.item(i);
			HashMap<String, Object> m = campi(s);
			String id = (String) m.get("Id");
			ArrayList<HashMap<String, Object>> interventi = new ArrayList<HashMap<String, Object>>();
			for (Node c = s.getFirstChild(); c != null; c = c.getNextSibling()) {
				if ("persona".equals(c.getNodeName())) {
					// A persona child of a session carries a person id as its text, and unknown
					// ids are ignored. For example, <persona ruolo="chair">12</persona> in session
					// 7 adds "7" to person 12's tipipersone under "chair".
					HashMap<String, Object> p = persona(c.getTextContent().trim());
					if (p != null)
						lista((HashMap<String, ArrayList<String>>) p.get("tipipersone"), ((Element) c).getAttribute("ruolo")).add(id);
				} else if ("intervento".equals(c.getNodeName())) {
					HashMap<String, Object> in = campi((Element) c);
					interventi.add(in);
					// A talk whose speaker id is unknown or missing is kept in the session but
					// linked to no person.
					HashMap<String, Object> p = persona((String) in.get("_ID_RELATORE"));
					if (p != null)
						((ArrayList<String>) p.get("relazioni")).add((String) in.get("Id"));
				}
			}
			m.put("interventi", interventi);
			// A repeated session Id replaces the earlier map in sessioni, while both sessions are
			// still added to struttura.
			sessioni.put(id, m);
			// "null#null" collects every session; a session with _TAG T is also filed under
			// "T#null".
			aggiungi("null#null", m);
			if (m.get("_TAG") != null)
				aggiungi(m.get("_TAG") + "#null", m);
		}
	}

	private HashMap<String, Object> persona(String id) {
		return (HashMap<String, Object>) persone.get(id);
	}

	/**
	 * Returns the list for k, creating and storing it on first use.
	 */
	private static ArrayList<String> lista(HashMap<String, ArrayList<String>> m, String k) {
		if (!m.containsKey(k))
			m.put(k, new ArrayList<String>());
		return m.get(k);
	}

	private static HashMap<String, Object> campi(Element e) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().matches("Id|_.*"))
				m.put(c.getNodeName(), c.getTextContent());
		return m;
	}

	private void aggiungi(String chiave, HashMap<String, Object> sessione) {
		HashMap<String, Object> s = (HashMap<String, Object>) struttura.get(chiave);
		if (s == null) {
			s = new HashMap<String, Object>();
			s.put("giorni", new LinkedHashMap<String, Object>());
			s.put("persone", new ArrayList<String>());
			struttura.put(chiave, s);
		}
		LinkedHashMap<String, Object> giorni = (LinkedHashMap<String, Object>) s.get("giorni");
		String giorno = (String) sessione.get("_GIORNO");
		// Days keep their first-seen order in the LinkedHashMap, and sessions within a day keep
		// file order.
		if (!giorni.containsKey(giorno))
			giorni.put(giorno, new ArrayList<String>());
		((ArrayList<String>) giorni.get(giorno)).add((String) sessione.get("Id"));
		ArrayList<String> ps = (ArrayList<String>) s.get("persone");
		// Every person is checked against each session added. A person joins this key's list as
		// the speaker of one of its talks or as the holder of any role in it, and the contains
		// check keeps each id once. The session's roles are already in tipipersone because its
		// children were read just before.
		for (Object o : persone.values()) {
			HashMap<String, Object> p = (HashMap<String, Object>) o;
			String id = (String) p.get("Id");
			boolean dentro = false;
			for (HashMap<String, Object> in : (ArrayList<HashMap<String, Object>>) sessione.get("interventi"))
				dentro |= id.equals(in.get("_ID_RELATORE"));
			for (ArrayList<String> l : ((HashMap<String, ArrayList<String>>) p.get("tipipersone")).values())
				dentro |= l.contains(sessione.get("Id"));
			if (dentro && !ps.contains(id))
				ps.add(id);
		}
		// The list is sorted again after each session, by surname under Italian collation; a
		// missing surname compares as the text "null".
		final Collator collator = Collator.getInstance(Locale.ITALIAN);
		Collections.sort(ps, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return collator.compare(String.valueOf(persona(a).get("_COGNOME")), String.valueOf(persona(b).get("_COGNOME")));
			}
		});
	}

	public HashMap<String, Object> getStruttura() {
		return struttura;
	}

	public HashMap<String, Object> getPersone() {
		return persone;
	}

	public HashMap<String, Object> getSessioni() {
		return sessioni;
	}
}
