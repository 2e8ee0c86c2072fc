package com.pellaTia.apptc20.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the server's XML: a root element whose "item" children each carry an "Id" child and the
 * item's fields as child elements. Built on a stream (the root's children) or on a node list
 * already read (the nodes themselves).
 */
public class WauXMLDomParser {
	/** The items: the elements named "item" among the nodes. */
	public NodeList items;
	private final List<Node> nodi = new ArrayList<Node>();

	public WauXMLDomParser(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		this(is, null);
	}

	/** itemTag: every caller reads "item" elements. */
	public WauXMLDomParser(InputStream is, String itemTag) throws ParserConfigurationException, SAXException, IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			aggiungi(doc.getDocumentElement().getChildNodes());
		} finally {
			is.close();
		}
		items = new Lista(filtra(nodi, "item"));
	}

	/** The callers pass null for itemTag, idTag and radice: "item" elements with an "Id". */
	public WauXMLDomParser(NodeList nodes, String itemTag, String idTag, String radice) throws ParserConfigurationException, SAXException, IOException {
		if (nodes != null)
			aggiungi(nodes);
		items = new Lista(filtra(nodi, "item"));
	}

	private void aggiungi(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++)
			nodi.add(nodes.item(i));
	}

	private static List<Node> filtra(List<Node> nodes, String nome) {
		List<Node> ris = new ArrayList<Node>();
		for (Node n : nodes)
			if (n.getNodeType() == Node.ELEMENT_NODE && nome.equals(n.getNodeName()))
				ris.add(n);
		return ris;
	}

	private static List<Node> figli(Node parent) {
		List<Node> ris = new ArrayList<Node>();
		if (parent != null) {
			NodeList nl = parent.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
				ris.add(nl.item(i));
		}
		return ris;
	}

	/** The first of the parser's nodes named nome, or null. */
	public Node getDirectChild(String nome) {
		List<Node> l = filtra(nodi, nome);
		return l.isEmpty() ? null : l.get(0);
	}

	public NodeList getDirectChildChildNodes(String nome) {
		Node n = getDirectChild(nome);
		return n == null ? new Lista(new ArrayList<Node>()) : n.getChildNodes();
	}

	/** The first child element of parent named nome, or null. */
	public Node getChildWithName(Node parent, String nome) {
		List<Node> l = filtra(figli(parent), nome);
		return l.isEmpty() ? null : l.get(0);
	}

	public NodeList getAllChildsWithName(Node parent, String nome) {
		return new Lista(filtra(figli(parent), nome));
	}

	/** The child nodes of parent's child element nome (empty when there is none). */
	public NodeList getChilds(Node parent, String nome) {
		Node n = getChildWithName(parent, nome);
		return n == null ? new Lista(new ArrayList<Node>()) : n.getChildNodes();
	}

	/** The text of the tag child of every element named nome, among the nodes and below them. */
	public ArrayList<String> getAllChildsWithNameTagValue(String nome, String tag) {
		ArrayList<String> ris = new ArrayList<String>();
		for (Node n : nodi)
			raccogli(n, nome, tag, ris);
		return ris;
	}

	private void raccogli(Node n, String nome, String tag, ArrayList<String> ris) {
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return;
		if (nome.equals(n.getNodeName())) {
			Node t = getChildWithName(n, tag);
			if (t != null)
				ris.add(t.getTextContent());
		}
		for (Node f : figli(n))
			raccogli(f, nome, tag, ris);
	}

	public NodeList getItems() {
		return items;
	}

	public int getItemsLength() {
		return items.getLength();
	}

	public String getItemId(Node item) {
		Node id = getChildWithName(item, "Id");
		return id == null ? null : id.getTextContent();
	}

	public String getItemIdByIndex(int i) {
		return getItemId(items.item(i));
	}

	public int getItemIndexById(String id) {
		for (int i = 0; i < items.getLength(); i++)
			if (id != null && id.equals(getItemId(items.item(i))))
				return i;
		return -1;
	}

	public Node getItem(String id) {
		int i = getItemIndexById(id);
		return i < 0 ? null : items.item(i);
	}

	/**
	 * Keeps the items whose idTag child equals id and whose dates (dd/MM/yyyy, inclusive; a
	 * missing date leaves that side open) include today.
	 */
	public void filterTwoDates(String inizioTag, String fineTag, String idTag, String id) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date oggi = c.getTime();
		List<Node> ris = new ArrayList<Node>();
		for (int i = 0; i < items.getLength(); i++) {
			Node n = items.item(i);
			Node idNode = getChildWithName(n, idTag);
			if (idNode == null || !idNode.getTextContent().trim().equals(id))
				continue;
			Node inizio = getChildWithName(n, inizioTag);
			Node fine = getChildWithName(n, fineTag);
			if (inizio != null && !inizio.getTextContent().trim().isEmpty() && f.parse(inizio.getTextContent().trim()).after(oggi))
				continue;
			if (fine != null && !fine.getTextContent().trim().isEmpty() && f.parse(fine.getTextContent().trim()).before(oggi))
				continue;
			ris.add(n);
		}
		items = new Lista(ris);
	}

	private static class Lista implements NodeList {
		private final List<Node> l;

		Lista(List<Node> l) {
			this.l = l;
		}

		@Override
		public Node item(int index) {
			return index >= 0 && index < l.size() ? l.get(index) : null;
		}

		@Override
		public int getLength() {
			return l.size();
		}
	}
}
