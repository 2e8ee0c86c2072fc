/*
 * Builds the programme menu. onCreateView returns a FrameLayout holding an empty ScrollView at
 * once; a background thread then gets the shared parser, downloading and parsing
 * PROGRAMMA_CARTACEO when none is held or the event has changed, and the UI thread adds the
 * buttons. setPulsanti and setColoriBottoni must be called before the view is created, because
 * creaMenu reads both. A button opens a session or people list through the host activity as
 * OnRowSelectedListener. creaRicerca gives other programme lists the same title search.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The printed programme's menu (argument tag1): the section's buttons (PulsantiProgramma, laid out
 * with Colori) to the sessions and to the people, on the programme file PROGRAMMA_CARTACEO of the
 * current event, read once and kept until aggiornaParser or until another event's is read.
 */
public class MenuProgrammaFragment extends BasicFragment {
	/**
	 * Shared by every instance and accessed under the class lock in onCreateView. It is null
	 * before the first read, after aggiornaParser, and after a failed download.
	 */
	private static ProgrammaParserHandler parser;
	/** The event whose programme parser holds. */
	private static String eventoParser;
	/**
	 * Colour nodes handed to the view creator; pulsanti holds the button elements. Both are set
	 * from outside before the view is built.
	 */
	private NodeList coloriBottoni;
	private NodeList pulsanti;

	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}

	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}

	/** Forgets the programme read, so the next use downloads it again. */
	public static void aggiornaParser() {
		// The next onCreateView sees null and downloads again. A thread that already read the
		// parser keeps its own reference.
		parser = null;
	}

	/** Downloads and reads the programme; null when that fails. Runs off the main thread. */
	public static ProgrammaParserHandler scaricaProgramma(Context context) {
		// The anonymous subclass calls doInBackground in its field initializer, so the download
		// runs synchronously on the calling thread and the result is read back through the field.
		File f = new OnlineFinder(context) {
			File file = doInBackground("PROGRAMMA_CARTACEO");
		}.file;
		if (f == null)
			return null;
		try {
			// A parse error is reported and turned into null, just like a failed download; the
			// parser's constructor closes the stream.
			return new ProgrammaParserHandler(new FileInputStream(f));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
			return null;
		}
	}

	/** The search of the programme lists: a query opens the sessions whose title contains it. */
	public static void creaRicerca(Menu menu, final Activity activity, int coloreTesti, int coloreSfondo,
			final ProgrammaParserHandler datiProgramma, final Fragment fragment, final OnRowSelectedListener callback) {
		// The menu must already contain btn_search with a SearchView as its action view.
		MenuItem item = menu.findItem(R.id.btn_search);
		SearchView sv = (SearchView) item.getActionView();
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				ListaSessioniFragment f = new ListaSessioniFragment();
				Bundle b = new Bundle();
				b.putSerializable("parser", datiProgramma);
				// The filter follows ProgrammaNuovoSessioniAdapter's layout: no day, and the query
				// as title text.
				b.putStringArray("filtro", new String[] { null, query });
				f.setArguments(b);
				// The callback gets the new list together with the id of the fragment that hosts
				// the search.
				callback.onFragmentItemSelected(f, fragment.getId());
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default behaviour; only a submitted query
				// opens a list.
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A help dialog for this screen is shown only when the arguments set hahelp.
		if (getArguments() != null && getArguments().getBoolean("hahelp"))
			GestoreHelp.creaDialogHelp(evento(getActivity()), getActivity(), getClass().getSimpleName(), "1");
	}

	private static String evento(Context context) {
		return context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		final String evento = evento(activity);
		final FrameLayout f = new FrameLayout(activity);
		final ScrollView s = new ScrollView(activity);
		f.addView(s);
		// The download and parse run on a worker thread. The view is returned empty and is filled
		// in later on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ProgrammaParserHandler letto;
				// The class lock lets only one thread download at a time, so two menus opened
				// together share one read. letto keeps this thread's result even if aggiornaParser
				// clears the field afterwards.
				synchronized (MenuProgrammaFragment.class) {
					// Example: the parser was read for event A and the user then opens event B.
					// "B" differs from eventoParser "A", so B's programme is downloaded. After a
					// failed download parser stays null, so the next view tries again.
					if (parser == null || !evento.equals(eventoParser)) {
						parser = scaricaProgramma(activity);
						eventoParser = evento;
					}
					letto = parser;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// isAdded skips a fragment that left the screen during the download; a
						// null parser leaves the menu empty.
						if (letto != null && isAdded())
							try {
								s.addView(creaMenu(activity, s, letto));
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
					}
				});
			}
		}).start();
		return f;
	}

	/**
	 * The buttons of PulsantiProgramma: each opens the sessions, or with _TIPO PERSONE the people,
	 * of the section's tag (tag1) and of the button's _ID_TAG (tag2).
	 */
	private LinearLayout creaMenu(final Activity activity, ScrollView s, final ProgrammaParserHandler letto) throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String evento = evento(activity);
		// Each colour is looked up first under the per-event key, then under the multi-app key,
		// then falls back to the platform's light background.
		int coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + evento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		int coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + evento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		// The view creator reads the buttons in order, one getTag per button shown.
		final ArrayList<Node> nodi = new ArrayList<Node>();
		// Filled by cercaBottoni after the layout is built, in tree order. A click relies on the
		// i-th tagged view matching the i-th node recorded in nodi.
		final ArrayList<View> bottoni = new ArrayList<View>();
		// A parser over the same button list, used only for child lookups when a button is
		// clicked.
		final WauXMLDomParser p = new WauXMLDomParser(pulsanti, null, null, null);
		LinearLayout l = new MenuProgrammaOMenuEventoViewCreator(activity, coloriBottoni, coloreP, coloreS, s, true, false) {
			@Override
			protected String getTag(WauXMLDomParser parserPulsanti, Node n) {
				nodi.add(n);
				return super.getTag(parserPulsanti, n);
			}
		}.creaLayout(pulsanti, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// indexOf matches the clicked view by identity. For example, the third tagged view
				// gives index 2 and so nodi.get(2).
				Node n = nodi.get(bottoni.indexOf(v));
				Node tipo = p.getChildWithName(n, "_TIPO"), tag = p.getChildWithName(n, "_ID_TAG");
				// Any _TIPO other than PERSONE, or no _TIPO at all, opens the sessions.
				boolean persone = tipo != null && "PERSONE".equals(tipo.getTextContent());
				Fragment f = persone ? new ListaPersoneFragment() : new ListaSessioniFragment();
				Bundle b = new Bundle();
				// The two lists read the parser under different keys: "programma" for people,
				// "parser" for sessions.
				b.putSerializable(persone ? "programma" : "parser", letto);
				// tag1 comes from this menu's own arguments and tag2 from the clicked button.
				b.putString("tag1", getArguments() == null ? null : getArguments().getString("tag1"));
				b.putString("tag2", tag == null ? null : tag.getTextContent());
				f.setArguments(b);
				((OnRowSelectedListener) activity).onFragmentItemSelected(f, getId());
			}
		});
		cercaBottoni(l, bottoni);
		return l;
	}

	private static void cercaBottoni(View v, ArrayList<View> bottoni) {
		// A view with a tag counts as a button and its children are not searched; any other group
		// is walked depth-first.
		if (v.getTag() != null)
			bottoni.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				cercaBottoni(((ViewGroup) v).getChildAt(i), bottoni);
	}
}
