/*
 * Hosts a DocumentiCategorie fragment filtered by the session and category passed in the extras,
 * under an action bar styled with the current event's colors. Rows the fragment opens reach
 * onFragmentItemSelected, which puts the new fragment in the same container and on the back stack,
 * so Back returns to the previous list.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;

public class DocumentiActivity extends Activity implements OnRowSelectedListener{
	private int coloreSfondo,colorePrincipale;
	private SharedPreferences prefs;
	private String idEvento;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_layout);
		prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Same lookup order as the main color: the event's key, then appMULTI, then the light
		// background.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		colorePrincipale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		
		
		Bundle extras = getIntent().getExtras();
		ActionBar actionbar = getActionBar();
		// Skipped when the theme has no action bar; the "titolo" extra may carry HTML, which is
		// rendered.
		if (actionbar!=null){
			actionbar.setTitle(Html.fromHtml(extras.getString("titolo")));
			ColorDrawable color = new ColorDrawable(coloreSfondo);
			actionbar.setBackgroundDrawable(color);
			int titleId = getResources().getIdentifier("action_bar_title", "id","android"); 
			TextView abTitle = (TextView) findViewById(titleId);
			abTitle.setTextColor(colorePrincipale);
		}
		
		String idSessione=extras.getString("idSessione");
		// The category defaults to "" when the extra is missing, while the session may be null.
		String idCategoria=extras.getString("idCAtegoria", "");
		
		
		//Crea il fragment
		DocumentiCategorie newFrag= new DocumentiCategorie();
		
		// Passa i parametri al fragment
		Bundle bundle = new Bundle();
		// Fixed flags tell the fragment that no document type, acts or posters are given.
		bundle.putString("tipoDoc", null);
		bundle.putBoolean("haAtti", false);
		bundle.putBoolean("haPoster", false);
		bundle.putString("idSessione", idSessione);
		bundle.putString("idCategoria", idCategoria);
		newFrag.setArguments(bundle);
		
		//aggiunge il fragment
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Added without a back stack entry, so Back from this first list leaves the activity.
		ft.add(R.id.contain, newFrag);
		ft.commit();
	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer oldId) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.contain, fragment);
		// Named after the fragment's class, one entry per selected row.
		ft.addToBackStack(fragment.getClass().getName());
		ft.commit();
	}
}
