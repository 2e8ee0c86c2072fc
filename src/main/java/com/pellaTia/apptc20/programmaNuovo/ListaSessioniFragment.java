/*
 * Shows the sessions of the structure chosen by the tag pair one day at a time, with the day
 * picked from a Spinner set as the action bar's custom view. caricaDati builds that spinner from
 * the keys of the structure's "giorni" map and preselects a day. The list itself is built only in
 * onItemSelected, which stores the day in filtro and hands a ProgrammaNuovoSessioniAdapter to the
 * ListView. A click opens SessioneDettaglioFragment for the session id held in the row's tag.
 * refreshContent loads a new parser, rebuilds the spinner and deletes the PROGRAMMA folder under
 * the event directory; onDestroyView removes the spinner again.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ListaSessioniFragment extends SectionFragment implements SezioneCambiataListener,AdapterView.OnItemSelectedListener {

	ProgrammaParserHandler datiProgramma;	
	HashMap<String, Object> strutturaSessioni;
	
	String tag1,tag2;
	/**
	 * Day filter: entry 0 is a day key, and entry 1 is a second value passed to the adapter
	 * unchanged. It is null when no filter was given.
	 */
	String[] filtro;

	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo,coloreTesti;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	Menu optionsMenu;
	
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
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {	
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();			
		// The parser arrives here under "parser", and the day filter under "filtro".
		datiProgramma = (ProgrammaParserHandler) args.get("parser");
		tag1 = args.getString("tag1");
		tag2 = args.getString("tag2");
		filtro = args.getStringArray("filtro");
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20",Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(R.color.neretto)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The options menu is enabled only when this view's parent is fragment_container; in any
		// other container the fragment adds no menu items.
		if (R.id.fragment_container == ((ViewGroup) getView().getParent()).getId()){
			setHasOptionsMenu(true);
		}else{
			setHasOptionsMenu(false);
		}
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu,menu);
		MenuProgrammaFragment.creaRicerca(menu,getActivity(),coloreTesti,coloreSfondo,datiProgramma,this,mCallback);
		optionsMenu=menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	private boolean aggiuntoSpinner = false;
	private Spinner spinner;
	private void caricaDati(){
				
		if (strutturaSessioni == null){
			strutturaSessioni = getStruttura(tag1,tag2);
		}
		// "giorni" is a LinkedHashMap, so the spinner lists the day keys in the structure's
		// insertion order.
		final ArrayList<String> giorni = new ArrayList<String>(((LinkedHashMap<String,Object>)strutturaSessioni.get("giorni")).keySet());
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		
		// A new spinner is made on every call, including after a refresh, and replaces the
		// previous custom view.
		Spinner sp = new Spinner(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_expandable_list_item_1,giorni){
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView)v).setTextSize(16);
				((TextView)v).setTextColor(coloreTesti);	 
				return v;
			}
			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				View v = super.getDropDownView(position, convertView,parent);
				// The colours are the per-event preferences read in onCreate.
				v.setBackgroundColor(coloreSfondo); 
				((TextView)v).setTextColor(coloreTesti);
				((TextView)v).setGravity(Gravity.CENTER);
				return v;
			}
		};
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(this);
		// With no day filter, today is preselected when a key equals today formatted as
		// dd/MM/yyyy, otherwise the first day; keys in any other form never match today.
		if (filtro == null || filtro[0] == null){
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			Calendar c = Calendar.getInstance();
			Date today = c.getTime();
			String todayString = format.format(today);
			int i = giorni.indexOf(todayString);
			if(i!=-1){
				sp.setSelection(i);
			}else{
				sp.setSelection(0);
			}
		}else{
			if (filtro[0] != null){
				sp.setSelection(giorni.indexOf(filtro[0]));
			}				
		}
		// Lets onDestroyView clear the custom view only when this fragment installed one and it is
		// still there (a list opened from this one, such as a search, has put its own).
		aggiuntoSpinner = true;
		spinner = sp;
		actionBar.setCustomView(sp);
	}
	
	private HashMap<String, Object> getStruttura(String tag1, String tag2){
		if (tag1 == null || "".equals(tag1)){
			tag1 = NULL_TAG;
		}
		if (tag2 == null || "".equals(tag2)){
			tag2 = NULL_TAG;
		}
		// Ricerca struttura con tags parametrici
		HashMap<String,Object> struttura = (HashMap<String,Object>) datiProgramma.getStruttura().get(tag1+ID_SEPARATOR+tag2);
		if (struttura == null){
			// Ricerca struttura con tags inversi
			struttura = (HashMap<String,Object>) datiProgramma.getStruttura().get(tag2+ID_SEPARATOR+tag1);
		}
		if (struttura == null){
			// Ricerca struttura principale
			struttura = (HashMap<String,Object>) datiProgramma.getStruttura().get(NULL_TAG+ID_SEPARATOR+NULL_TAG);
		}
		return struttura;
	}
	
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
	
	@Override
	protected void refreshContent() {
		// Taken now: once the user leaves the list, the fragment has no activity.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProgrammaParserHandler parser = MenuProgrammaFragment.scaricaProgramma(activity);
				if (parser != null){
					datiProgramma = parser;
					// Clearing the structure makes caricaDati and createAdapter look it up again
					// in the new parser.
					strutturaSessioni = null;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded())
							return;
						caricaDati();
						// After the rebuild, the files directly inside
						// <files>/<idEvento>/PROGRAMMA are deleted first, since File.delete
						// removes only an empty directory, and then the directory itself.
						File immaginiDir = new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+idEvento+File.separator+"PROGRAMMA");
						if(immaginiDir.isDirectory()){
							File[] files = immaginiDir.listFiles();
							for(File immagine : files){
								immagine.delete();
							}
						}
						immaginiDir.delete();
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

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The selected spinner item is the day key, one of the keys of "giorni".
		String giorno = (String) parent.getItemAtPosition(position);
		// Keeps the second filter value across day changes: an earlier {"day1", "X"} plus a choice
		// of day D gives {D, "X"}, and with no earlier filter the result is {D, null}.
		String[] filtro = {giorno,null};
		if (this.filtro!=null){
			filtro[1] = this.filtro[1];
		}
		this.filtro = filtro;
		creaLista(filtro);
	}
	
	private void creaLista(String[] filtro) {
		ProgrammaNuovoSessioniAdapter adapter = createAdapter(filtro);
		setListAdapter(adapter);
		// The first session opens automatically only off phones, and only when this fragment's id
		// is fragment_container.
		if (adapter.getCount()>0&&!"PHONE".equals(getResources().getString( R.string.deviceName)) && this.getId() == R.id.fragment_container){
			ListView lista = getListView();
			// onListItemClick reads the session id from the row view's tag, so a fresh view for
			// row 0 is built from the adapter instead of passing the list.
			lista.performItemClick(lista.getAdapter().getView(0, null, null), 0, lista.getAdapter().getItemId(0));
		}
	}

	private ProgrammaNuovoSessioniAdapter createAdapter(String[] filtro) {
		// Resolves the structure when it is still null, so the adapter gets the one from the
		// current parser.
		if (strutturaSessioni == null){
			strutturaSessioni = getStruttura(tag1,tag2);
		}
		return new ProgrammaNuovoSessioniAdapter(getActivity(),datiProgramma,tag1,tag2,filtro,strutturaSessioni);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The id is the tag the adapter set on the clicked row, so v must be a row view from that
		// adapter.
		String idSessione = (String)v.getTag();
		SessioneDettaglioFragment newFrag = new SessioneDettaglioFragment() ;
		Bundle args = new Bundle();
		args.putSerializable("parser", datiProgramma);
		args.putString("sessione", idSessione);
		newFrag.setArguments(args);
		mCallback.onFragmentItemSelected(newFrag, getId());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ActionBar actionBar = getActivity().getActionBar();
		// The check is by identity: each caricaDati replaces spinner, so only this fragment's
		// latest spinner matches, and a custom view put in place by another fragment is left
		// alone.
		if (aggiuntoSpinner && actionBar.getCustomView() == spinner){
			actionBar.setCustomView(null);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}
}
