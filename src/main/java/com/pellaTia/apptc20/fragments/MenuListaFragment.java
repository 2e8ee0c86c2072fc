/*
 * Shows the menu list. On each swipe refresh it deletes the cached menu images and fetches the
 * "MULTIMenu" data through an OnlineFinder. It then parses the result with WauXMLDomParser and
 * sets a MenuAdapter that shows each item's "Titolo" value. The host must implement
 * HomeFragment.OnDatiPressedListener (checked in onAttach) and is also cast to AppActivity, which
 * supplies the list click handler, is told when the list is loaded and receives activity results.
 * The action bar items are coloured, shown or hidden from values in shared preferences.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Questo è il fragment che si occuperà di mostrare la lista di elementi del menù 
 *
 */
public class MenuListaFragment extends ListFragment
{
    /**
     * Set in onAttach; the personal data button calls onDatiPressed(true) on it.
     */
    private HomeFragment.OnDatiPressedListener dListener;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	private Menu optionsMenu;
	/**
	 * Click handler built by AppActivity for this fragment, attached to the list in onViewCreated.
	 */
	private GestoreClickListaMultiEvento gestore;



	public MenuListaFragment(){}

	/**
	 * Indica se il refresh tramite swipe è abilitato.
	 * Di default è abilitato.
	 */
	protected boolean getRefreshingEnabled(){return true;}
	
	 @Override
	public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        // A host that does not implement the listener fails here, with a message naming the
	        // activity, instead of on the first button press.
	        try {
	            dListener = (HomeFragment.OnDatiPressedListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnDatiPressedListener");
	        }
	  }
	 
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {

	    optionsMenu = menu;
	    inflater.inflate(R.menu.actionbar_menu, menu);
	    // Colours are ARGB ints from the app's private preferences file; with no stored values the
	    // background defaults to 0 and the text colour to 1.
	    SharedPreferences prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
	    int coloreSfondo=prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);	  
		int coloreTesti=prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);
		//se queste preferenze sono settate non mostriamo il pulsante dati personali
		if(!prefs.getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", false))
		{
		    	// The item gets a Button as action view so it shows text in the stored colours;
		    	// the casts below need the root of action_bar_section_btn to be a Button.
		    	MenuItem item = menu.findItem(R.id.btn_section);
		        item.setActionView(R.layout.action_bar_section_btn);
		        item.getActionView().setBackgroundColor(coloreSfondo);	        
		        ((Button)item.getActionView()).setTextColor(coloreTesti);
		        ((Button)item.getActionView()).setText(getResources().getString(R.string.dati_personali));
		        ((Button)item.getActionView()).setOnClickListener(new View.OnClickListener() {	            
		            @Override
		            public void onClick(View v) {
		                   dListener.onDatiPressed(true);                	
		            }
		        });
		}
		else
			menu.findItem(R.id.btn_section).setVisible(false);
		
	    
		/*la voce di help si può fare che sia mostrata o no, a seconda di come viene settata l'apposita preferenza nelle settings.
		Quindi dobbiamo rendere la voce del menu visibile o invisibile a seconda di ciò*/
        MenuItem help = menu.findItem(R.id.btn_help);
        
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same help resource; SRC_IN paints the icon's shape in coloreTesti.
        Drawable dr = getResources().getDrawable(R.drawable.help);
        dr = dr.mutate();
        dr.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);
        help.setIcon(dr);
	    
        // The help item stays hidden when the HAHELP preference is missing.
        if(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false))
        {
        	help.setVisible(true);
        	help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        	@Override	
	            public boolean onMenuItemClick(MenuItem item) 
	              {                	
	            		GestoreHelp.creaDialogHelp("0", getActivity(), "START_APP", "1");
	            		// Returning false leaves the click unconsumed, so normal menu handling
	            		// still runs after the dialog is made.
	            		return false;
	              }
			});
	      }
	      else
	      {
	    	  help.setVisible(false);
	      }

	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Requesting an options menu makes onCreateOptionsMenu run for this fragment.
		setHasOptionsMenu(true);
		
		
		// Inflated with no parent, so the root's layout params are not resolved against the
		// container.
		View view=inflater.inflate(R.layout.sectionlist_layout,null);		
		
		 // Otteniamo il listener per il refresh della pagina
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.grigino, R.color.grigione,
                android.R.color.background_dark, R.color.grigione);
        // Subclasses turn swipe refresh off by overriding getRefreshingEnabled.
        mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override	    
	        public void onRefresh() {
				refreshContent();
				Log.d("SECTION_FRAGMENT","on refresh");
	        }
	    });
		
		return view;
	}
	
	
	
	/**
	 * Passes this fragment and a null item to AppActivity.onFragmentItemSelected; called right
	 * after the adapter is set.
	 */
	private void seleziona() {
		
		((AppActivity) getActivity()).onFragmentItemSelected(this,null);	

	}

	protected void refreshContent() {

		// Menu images live under appMULTI/immaginiMenu in the app's files folder and are removed
		// before fetching the menu again.
		File cartellaImmagini=new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + "immaginiMenu");

		//se la cartella esiste cancelliamo tutto
		if(cartellaImmagini.isDirectory())
		{
			// Only plain files inside are deleted; the folder delete below succeeds only when it
			// is then empty, and returns false when the folder does not exist.
			File[] toCanc=cartellaImmagini.listFiles();

			for(File f:toCanc)
				f.delete();	         
		}
		//dopodichè cancelliamo la directory
		cartellaImmagini.delete();


		// onPostExecute receives the fetched file; any failure opening or parsing it goes to
		// ContainerActivity.handleException.
		OnlineFinder o  = new OnlineFinder(getActivity()){

			@Override
			@SuppressLint("UseSparseArrays")
			protected void onPostExecute(File f) {		
				super.onPostExecute(f);
				try {
					WauXMLDomParser 	wau=new WauXMLDomParser(new FileInputStream(f));				
					// Maps each row's title view to the item's "Titolo" field; MenuAdapter fills
					// rows from the parser with this map.
					HashMap<Integer,String> hashMap = new HashMap<Integer,String>();
					hashMap.put(R.id.menu_multi_list_item_title, "Titolo");
					MenuAdapter simpleAdaptor = new MenuAdapter(getActivity(), R.layout.menu_multi_list_item, hashMap,wau,false);
					setListAdapter(simpleAdaptor);	
					seleziona();

					//se l'intent contiene gli id di una notifica
					String[] ids = getActivity().getIntent().getStringArrayExtra("ids");	
					if (ids!=null)
					{ 
						//facciamo mostrare l'indicatore
						((AppActivity)getActivity()).mostraNotifica();	
					}


				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				// Reached after success and after a handled exception alike, so the swipe
				// indicator stops either way.
				mSwipeRefreshLayout.setRefreshing(false);
			}

		};

		// The "MULTIMenu" key tells OnlineFinder what to fetch.
		o.execute("MULTIMenu");
	}


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	//facciamo in modo che quando l'utente clicca su un item della lista, avviene un cambio di fragmento
    	 gestore = ((AppActivity)getActivity()).creaGestoreClick(this);
         // The list view exists only after onCreateView, so the click handler is attached here.
         getListView().setOnItemClickListener(gestore);

    }
    
    /**
     * Each result reaching this fragment is forwarded to AppActivity.activityResultDopoClick after
     * the default handling.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((AppActivity) getActivity()).activityResultDopoClick();
    }
}
