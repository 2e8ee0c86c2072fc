/*
 * Turns the parser's items into list rows. The constructor copies the item nodes into the
 * adapter's own list, so replacing the parser's items afterwards leaves the rows as they were.
 * getView fills each row's TextViews from the map of view id to child element name.
 */
package com.pellaTia.apptc20.xml;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A row for each item of the parser: the layout resource, where each view id of the map shows the
 * text of the item's field named by its value.
 */
public class WauXMLAdapter extends ArrayAdapter<Node> {
	protected Context context;
	protected WauXMLDomParser domParser;
	private final int resource;
	private final HashMap<Integer, String> campi;

	public WauXMLAdapter(Context context, int resource, HashMap<Integer, String> campi, WauXMLDomParser domParser) {
		// nodi is static because it runs before the fields are set.
		super(context, resource, nodi(domParser));
		this.context = context;
		this.resource = resource;
		this.campi = campi;
		this.domParser = domParser;
	}

	private static ArrayList<Node> nodi(WauXMLDomParser parser) {
		ArrayList<Node> l = new ArrayList<Node>();
		for (int i = 0; i < parser.getItemsLength(); i++)
			l.add(parser.getItems().item(i));
		return l;
	}

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps no stale text, because each mapped view is written again.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(resource, parent, false);
		Node item = getItem(position);
		for (Map.Entry<Integer, String> e : campi.entrySet()) {
			View v = view.findViewById(e.getKey());
			// A missing child gives null, and the view then shows empty text.
			Node campo = domParser.getChildWithName(item, e.getValue());
			// Ids that are absent from the layout, or that are not TextViews, are skipped.
			if (v instanceof TextView)
				((TextView) v).setText(campo == null ? "" : Html.fromHtml(campo.getTextContent()).toString());
		}
		return view;
	}
}
