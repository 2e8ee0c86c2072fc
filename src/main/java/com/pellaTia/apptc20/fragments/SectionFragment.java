/*
 * Base of the list screens. The list comes from a parser set before the view exists, or else from
 * the section's file found by FileFinder when the view is created. A swipe or a change notice for
 * the section reloads it with OnlineFinder. Both loads end in caricato, which parses the file,
 * keeps the parser and has mostraLista put a MenuAdapter over the items. A tap on a MenuAdapter
 * row reaches onItemScelto with the adapter's parser and the row's node.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * A section's list screen (layout sectionlist_layout, with swipe refresh). A section that names
 * its server file (getSegnaposto) gets the file's items listed by Titolo, reloaded from the
 * server on refresh and when its section's version changes; a tap on an item calls onItemScelto. The host activity, an
 * OnRowSelectedListener, is mCallback.
 */
public class SectionFragment extends ListFragment implements SezioneCambiataListener {
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Null when the host is not an OnRowSelectedListener; apri then opens nothing.
	 */
	protected OnRowSelectedListener mCallback;
	/**
	 * When set before the view is created, the list is shown from it with no loading. Each
	 * successful load replaces it.
	 */
	protected WauXMLDomParser domParser;
	/**
	 * Read only in onCreate, so it must be set before the fragment is created.
	 */
	protected boolean mostraHelp;

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}

	public void setMostraHelp(boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	public void setTitoloActionBar(String titolo) {
		if (getActivity() != null && getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle(titolo);
	}

	/** The server file of the section (a placeholder), or null when the list is given. */
	protected String getSegnaposto() {
		return null;
	}

	/**
	 * The swipe is enabled only for screens that have a server file.
	 */
	protected boolean getRefreshingEnabled() {
		return getSegnaposto() != null;
	}

	protected void onItemScelto(WauXMLDomParser parser, Node item, int position) {
	}

	/** Whether the list shows information, with the count of those not read yet. */
	protected boolean isInfo() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// && binds tighter than ||, so help opens when mostraHelp is set or the hahelp argument is
		// true. The screen code is the class's simple name, e.g. "ProgrammaFragment", starting
		// from page 1.
		if (mostraHelp || getArguments() != null && getArguments().getBoolean("hahelp"))
			GestoreHelp.creaDialogHelp(idEvento(), getActivity(), getClass().getSimpleName(), "1");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so changes announced while paused cause no reload.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		if (getArguments() != null && getArguments().getString("titolo_actionbar") != null)
			setTitoloActionBar(getArguments().getString("titolo_actionbar"));
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// The type's name must equal the placeholder, e.g. PROGRAMMA for ProgrammaFragment. A null
		// placeholder never matches.
		if (tipo.name().equals(getSegnaposto()))
			refreshContent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnRowSelectedListener)
			mCallback = (OnRowSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sectionlist_layout, container, false);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		// getSegnaposto may depend on domParser (MULTIListaFragment), so the parser must be set
		// before this runs for the swipe state to be right.
		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A given parser takes precedence and nothing is loaded. With neither a parser nor a file,
		// the list stays empty.
		if (domParser != null)
			mostraLista(domParser);
		else if (getSegnaposto() != null)
			carica(new FileFinder(getActivity()) {
				@Override
				protected void onPostExecute(File result) {
					caricato(result);
				}
			});
	}

	protected void refreshContent() {
		// Without a file there is nothing to reload, but the spinner started by the swipe must
		// still be stopped.
		if (getSegnaposto() == null) {
			mSwipeRefreshLayout.setRefreshing(false);
			return;
		}
		carica(new OnlineFinder(getActivity()) {
			@Override
			protected void onPostExecute(File result) {
				caricato(result);
			}
		});
	}

	/**
	 * carica accepts an OnlineFinder, and the FileFinder from onViewCreated is passed here as one
	 * too. Both get only the placeholder name.
	 */
	private void carica(OnlineFinder finder) {
		finder.execute(getSegnaposto());
	}

	private void caricato(File result) {
		// The fragment may have been detached during the load; its view is then not touched.
		if (getActivity() == null)
			return;
		// Stopped before the null check, so a failed load still ends the refresh. A null result
		// keeps the current list.
		mSwipeRefreshLayout.setRefreshing(false);
		if (result == null)
			return;
		try {
			domParser = new WauXMLDomParser(new FileInputStream(result));
			mostraLista(domParser);
		} catch (Exception e) {
			// The file that failed to parse is deleted before the error is reported, so it does
			// not stay in place as the section's file.
			result.delete();
			ContainerActivity.handleException(e);
		}
	}

	/** Lists the parser's items (the subclass may narrow them first). */
	protected void mostraLista(WauXMLDomParser parser) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.menu_multi_list_item_title, "Titolo");
		setListAdapter(new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, map, parser, isInfo()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Only lists backed by a MenuAdapter call onItemScelto; each row's item is a DOM Node of
		// the adapter's parser.
		if (l.getAdapter() instanceof MenuAdapter)
			onItemScelto(((MenuAdapter) l.getAdapter()).getDomParser(), (Node) l.getItemAtPosition(position), position);
	}

	/**
	 * Falls back to appMULTI when no event id is stored; GestoreHelp then uses that value directly
	 * as the folder name.
	 */
	protected String idEvento() {
		return getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
	}

	protected static String testo(WauXMLDomParser p, Node n, String nome) {
		Node c = p.getChildWithName(n, nome);
		return c == null ? null : c.getTextContent();
	}

	/** Opens the item's card: Titolo, _CONTENUTO and the image FotoURL. */
	protected void apriScheda(WauXMLDomParser p, Node n) {
		MULTISchedaFragment f = new MULTISchedaFragment();
		Bundle b = new Bundle();
		b.putString("Titolo", testo(p, n, "Titolo"));
		b.putString("Contenuto", testo(p, n, "_CONTENUTO"));
		b.putString("url", testo(p, n, "FotoURL"));
		f.setArguments(b);
		apri(f);
	}

	/** The items whose child campo has the given value, as a parser of their own. */
	protected static WauXMLDomParser filtra(WauXMLDomParser p, String campo, String valore) throws Exception {
		final java.util.ArrayList<Node> l = new java.util.ArrayList<Node>();
		for (int i = 0; i < p.getItemsLength(); i++)
			if (valore.equals(testo(p, p.getItems().item(i), campo)))
				l.add(p.getItems().item(i));
		// The NodeList reads from the fixed ArrayList of matches, so later changes to the document
		// do not change which items it holds.
		return new WauXMLDomParser(new org.w3c.dom.NodeList() {
			public Node item(int i) { return l.get(i); }
			public int getLength() { return l.size(); }
		}, null, null, null);
	}

	protected void apri(android.app.Fragment f) {
		if (mCallback != null)
			mCallback.onFragmentItemSelected(f, getId());
	}
}
