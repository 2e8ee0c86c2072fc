/*
 * Lists people from a ProgrammaParserHandler, in the order of the id list stored under "persone"
 * in the structure chosen by the tag pair. onCreate reads the parser, the tags and the colours
 * from the arguments and shared preferences. onViewCreated then calls caricaDati, which resolves
 * the structure once, caches it in elencoPersone and installs an adapter that draws each row from
 * the parser's person maps. A tap on a row opens DettaglioPersonaFragment through mCallback; off
 * phones the first row is tapped automatically. refreshContent reloads the parser on a worker
 * thread, clears the cache and runs caricaDati again on the main thread.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

public class ListaPersoneFragment extends SectionFragment implements SezioneCambiataListener {

	/**
	 * Parser whose getPersone() maps person ids to attribute maps and whose getStruttura() maps
	 * "tag#tag" keys to structures; refreshContent replaces it.
	 */
	ProgrammaParserHandler datiProgramma;
	/**
	 * Structure picked by getStruttura; null means caricaDati must resolve it again.
	 */
	HashMap<String, Object> elencoPersone;
	String tag1, tag2;
	/**
	 * Person ids, used as keys of datiProgramma.getPersone(); entry n is row n of the ListView.
	 */
	ArrayList<String> persone;

	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo,coloreTesti;
	
	/**
	 * Joins the two tags into a structure key, e.g. "A" and "B" give "A#B".
	 */
	private final String ID_SEPARATOR = "#";
	/**
	 * Stands for a missing or empty tag in structure keys, so the fallback key is "null#null".
	 */
	private final String NULL_TAG = "null";
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO){
			try{
				MenuProgrammaFragment.aggiornaParser();			
				getActivity().getFragmentManager().popBackStack(MenuProgrammaFragment.class.getName(),0);
			}catch(Exception e){
				ContainerActivity.handleException(e);
			}
		}
	}

	// Inizializzazione
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		// The parser arrives under "programma", while the detail fragment opened on click receives
		// it under "parser".
		datiProgramma = (ProgrammaParserHandler) args.get("programma");
		tag1 = args.getString("tag1");
		tag2 = args.getString("tag2");
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Each colour is looked up per event, then under the shared "appMULTI" key, then falls
		// back to the platform light background, and the text to dark (neretto).
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(R.color.neretto)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// Passes the inflated menu, both colours, the parser, this fragment and the callback on to
		// MenuProgrammaFragment.creaRicerca.
		MenuProgrammaFragment.creaRicerca(menu,getActivity(),coloreTesti,coloreSfondo,datiProgramma,this,mCallback);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void caricaDati() {

		// --- Caricamento Elenco Persone --- //
		// ---------------------------------- //
		if (elencoPersone == null) {
			elencoPersone = getStruttura(tag1, tag2);
		}
		final Context cont = getActivity();
		persone = ((ArrayList<String>) elencoPersone.get("persone"));

		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return persone.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				// Ids must be decimal integers, or Integer.parseInt throws NumberFormatException;
				// this value is the id passed to onListItemClick.
				return Integer.parseInt(persone.get(position));
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater li = (LayoutInflater) cont
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View view;
				if (convertView == null) {
					view = li.inflate(R.layout.relatore_nuovo_list_item,
							parent, false);
				} else {
					view = convertView;
				}

				// --- Header alfabetico --- //
				// ------------------------- //
				String idPersona = persone.get(position);
				HashMap<String, Object> persona = (HashMap<String, Object>) datiProgramma.getPersone()
						.get(idPersona);
				// The header shows the first letter of the surname only where it changes from the
				// previous row; the layout may lack it, hence the null checks.
				View v = view.findViewById(R.id.relatore_header);
				if (position != 0) {
					String idVecchio = persone.get(position - 1);
					HashMap<String, Object> elementoVecchio = (HashMap<String, Object>) datiProgramma
							.getPersone().get(idVecchio);

					String inizialeNuova = "";
					if (persona.get("_COGNOME") != null) {
						// Html.fromHtml turns markup and entities in the stored surname into plain
						// text first, so the letter taken is the visible one.
						inizialeNuova = Html.fromHtml(
								(String) (persona.get("_COGNOME"))).toString()
								.substring(0, 1);
					}
					// Decomposing to NFD and then dropping non-ASCII characters folds an accented
					// letter into its base letter, e.g. "À" becomes "A" plus a combining accent,
					// then "A", so initials "À" and "A" share one header.
					inizialeNuova = Normalizer.normalize(inizialeNuova,
							Normalizer.Form.NFD);
					inizialeNuova = inizialeNuova.replaceAll("[^\\p{ASCII}]",
							"");

					String inizialeVecchia = "";
					if (elementoVecchio.get("_COGNOME") != null) {
						inizialeVecchia = Html.fromHtml(
								(String) (elementoVecchio.get("_COGNOME")))
								.toString().substring(0, 1);
					}
					inizialeVecchia = Normalizer.normalize(inizialeVecchia,
							Normalizer.Form.NFD);
					inizialeVecchia = inizialeVecchia.replaceAll(
							"[^\\p{ASCII}]", "");

					// A missing surname on either side never starts a new header; otherwise, e.g.,
					// previous initial "A" and current "B" show a "B" header.
					if (elementoVecchio.get("_COGNOME") == null
							|| persona.get("_COGNOME") == null
							|| inizialeNuova.equals(inizialeVecchia)) {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
							((TextView) v).setText(inizialeNuova);
						}
					}
				} else {
					// The first row always shows its header.
					if (v != null) {
						v.setVisibility(View.VISIBLE);
						if (persona.get("_COGNOME") != null) {
							String inizialeNuova = Html.fromHtml(
									(String) (persona.get("_COGNOME")))
									.toString().substring(0, 1);
							inizialeNuova = Normalizer.normalize(inizialeNuova,
									Normalizer.Form.NFD);
							inizialeNuova = inizialeNuova.replaceAll(
									"[^\\p{ASCII}]", "");
							((TextView) v).setText(inizialeNuova);
						}
					}
				}

				// --- Nome e Cognome --- //
				// ---------------------- //
				String nome = Html.fromHtml(
						(String) (((HashMap<String, Object>) datiProgramma.getPersone().get(
								(persone.get(position)))).get("_NOME")))
						.toString();
				// The row shows the surname, a space and the name, both converted from HTML to
				// plain text.
				String cognome = Html.fromHtml(
						(String) (((HashMap<String, Object>) datiProgramma.getPersone().get(
								(persone.get(position)))).get("_COGNOME")))
						.toString();
				((TextView) view.findViewById(R.id.relatore_nome)).setText(cognome
						+ " " + nome);

				// --- Immagine --- //
				// ---------------- //
				String url = (String) persona.get("_URL_FOTO");
				// The path joins the files directory, the event id and "PROGRAMMA" + "img_" + Id
				// with no separator between the last two, e.g. Id 42 gives
				// <files>/<idEvento>/PROGRAMMAimg_42.
				String filename = "img_" + persona.get("Id");
				final String path = getActivity().getFilesDir().getAbsolutePath()
						+ File.separator + idEvento + File.separator
						+ "PROGRAMMA" + filename;
				final ImageView img = (ImageView) view
						.findViewById(R.id.relatore_img);
				// A recycled row takes the lookup of its last person only.
				img.setTag(path);
				// FileFinder gets the local path and the photo URL; in onPostExecute a null file
				// hides the image, so the previous person's picture is not left on a recycled row.
				FileFinder imgFinder = new FileFinder(cont) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (!path.equals(img.getTag()))
							return;
						if (result != null) {
							Bitmap myBitmap = BitmapFactory
									.decodeFile(result.getAbsolutePath());
							img.setVisibility(View.VISIBLE);
							img.setImageBitmap(myBitmap);
						} else {
							img.setVisibility(View.GONE);
						}
					}
				};
				imgFinder.execute(path, url);

				// --- Ruolo nell'evento --- //
				// -------------------------- //
				TextView coseTv = (TextView) view
						.findViewById(R.id.relatore_cosa_fa);
				HashMap<String, ArrayList<String>> listaTipi = (HashMap<String, ArrayList<String>>) persona
						.get("tipipersone");
				// Cleared because the view may be recycled; each role type then appends a line to
				// the text already there.
				coseTv.setText("");
				// One line per role type with at least one entry, e.g. a type with 2 entries gives
				// "<type> in 2 " plus the nsessione string, and one with 1 entry uses
				// sessionesing. Lines follow the HashMap's key order.
				for (String tipo : listaTipi.keySet()) {
					int nTipo = listaTipi.get(tipo).size();
					String testoVecchio = coseTv.getText().toString();
					if (nTipo > 0) {
						// The old text is read back as plain text, so its newlines are turned into
						// <br>; without that, fromHtml would fold them into spaces and the lines
						// would run together.
						coseTv.setText(Html.fromHtml(testoVecchio.replace("\n", "<br>")
								+ tipo
								+ " in "
								+ Integer.toString(nTipo)
								+ (nTipo == 1 ? " "
										+ getActivity().getResources()
												.getString(R.string.sessionesing)
										+ "<br>" : " "
										+ getActivity().getResources()
												.getString(R.string.nsessione)
										+ "<br>")).toString());
					}
				}

				// --- Numero interventi --- //
				// -------------------------- //
				int nRelazioni = ((ArrayList) persona.get("relazioni")).size();
				if (nRelazioni > 0) {
					String testoVecchio = coseTv.getText().toString();
					coseTv.setText(Html.fromHtml(testoVecchio.replace("\n", "<br>")
							+ " "
							+ getActivity().getResources().getString(
									R.string.relatorein)
							+ " "
							+ Integer.toString(nRelazioni)
							+ " "
							+ (nRelazioni == 1 ? getActivity().getResources()
									.getString(R.string.relazionesing)
									+ "<br>" : getActivity().getResources()
									.getString(R.string.nrelazione) + "<br>")).toString());
				}

				return view;
			}
		};

		// --- Impostazione --- //
		setListAdapter(adapter);
		// Where the deviceName resource is not "PHONE", the first person opens at once through the
		// same onListItemClick path as a tap; the list stands in for the row view, which
		// onListItemClick does not read.
		if (adapter.getCount() > 0
				&& !"PHONE".equals(getResources().getString(R.string.deviceName))) {
			ListView lista = getListView();
			lista.performItemClick(lista, 0, lista.getItemIdAtPosition(0));
		}
	}

	// --- Metodi Utility --- //
	// ---------------------- //
	private HashMap<String, Object> getStruttura(String tag1, String tag2) {
		// Null and empty tags count alike. The lookup tries tag1#tag2, then tag2#tag1, then
		// null#null; e.g. tag1 "A" with no tag2 tries "A#null", "null#A", "null#null". The result
		// is null only when none of the three exists.
		if (tag1 == null || "".equals(tag1)) {
			tag1 = NULL_TAG;
		}
		if (tag2 == null || "".equals(tag2)) {
			tag2 = NULL_TAG;
		}
		// Ricerca struttura con tags parametrici
		HashMap<String, Object> struttura = (HashMap<String, Object>) datiProgramma.getStruttura().get(
				tag1 + ID_SEPARATOR + tag2);
		if (struttura == null) {
			// Ricerca struttura con tags inversi
			struttura = (HashMap<String, Object>) datiProgramma.getStruttura().get(
					tag2 + ID_SEPARATOR + tag1);
		}
		if (struttura == null) {
			// Ricerca struttura principale
			struttura = (HashMap<String, Object>) datiProgramma.getStruttura().get(
					NULL_TAG + ID_SEPARATOR + NULL_TAG);
		}
		return struttura;
	}

	// --- Click Lista --- //
	// ------------------- //
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes the same id list the adapter draws from, so both stay aligned while
		// the list is unchanged.
		String idPersona = persone.get(position);
		DettaglioPersonaFragment newFrag = new DettaglioPersonaFragment();
		Bundle args = new Bundle();
		args.putSerializable("parser", datiProgramma);
		// Only tag1 is passed on, read from this fragment's original arguments.
		args.putString("tag1", this.getArguments().getString("tag1"));
		args.putString("idPersona", idPersona);
		newFrag.setArguments(args);
		mCallback.onFragmentItemSelected(newFrag, getId());
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		// The download runs off the main thread. A null parser keeps the current data. The list is
		// then rebuilt and the refresh indicator stopped back on the main thread.
		// The activity is taken now: once the user leaves the list, the fragment has none.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProgrammaParserHandler parser = MenuProgrammaFragment
						.scaricaProgramma(activity);
				if (parser != null) {
					datiProgramma = parser;
					// Clearing the cached structure makes caricaDati resolve it again from the new
					// parser.
					elencoPersone = null;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// caricaDati needs an attached activity, so a fragment removed during the
						// download skips the rebuild.
						if (!isAdded())
							return;
						caricaDati();
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}

			@Override
			protected void finalize() throws Throwable {
				super.finalize();
			}
		}).start();
	}
}
