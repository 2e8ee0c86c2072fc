/*
 * Runs one event screen in a fixed order. onCreate picks the layout from fMenuAppBottoni, attaches
 * the headless MenuFragment and the click handler, then caricaImpostazioni fetches DATI_EVENTO.
 * Only after that answer, or its failure, does the menu load: MENU_EVENTO into the drawer when the
 * layout has no sliding_layout, otherwise BottomPanelEvento into container_frag. Every fragment
 * chosen from either menu goes through onFragmentItemSelected into fragment_container on the back
 * stack. The settings are written as preferences whose keys end with the event id.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.bottomPanel.BottomPanelEvento;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoGestoreClick;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The screen of the current event (ID_EVENTO): its settings (file DATI_EVENTO) saved in the
 * event's preferences, its sections (MENU_EVENTO) in the left drawer, the first section opened,
 * or the information of a push (extra idInfo). When the app's menu is made of buttons
 * (fMenuAppBottoni), the sections are the buttons of the bottom panel (BottomPanelEvento) instead
 * of the drawer. The action bar has the personal-data and help buttons. While resumed, the event's
 * changed data are watched (CentraleNotificheDatiCambiati).
 */
public class ContainerActivity extends Activity implements OnRowSelectedListener, BannerActivity, HomeFragment.OnDatiPressedListener {
	/**
	 * Read once in onCreate with "" as the default, unlike OnlineFinder, which falls back to
	 * appMULTI; with no event set, the preference keys below end in nothing.
	 */
	private String idEvento;
	/**
	 * Shared with MenuFragment, which resumes the click this handler held back while an ad was
	 * shown.
	 */
	private MenuDinamicoGestoreClick gestore;
	/**
	 * drawer, drawerList and pannello depend on which layout was inflated and may be null; drawer
	 * and drawerList are tested before use, and pannello decides which menu loads.
	 */
	private ListView drawerList;
	private DrawerLayout drawer;
	private SlidingUpPanel pannello;
	private MenuDinamicoSceltaSelezionata scelta;

	/** Reports an error: logged, and told to the user in a short message. */
	public static void handleException(final Exception e) {
		// Callable from any thread: the toast is posted to the main looper. If GoogleAnalyticsApp
		// has not set its instance yet, only the log entry is made.
		Log.e(ContainerActivity.class.getName(), "error", e);
		final Context app = GoogleAnalyticsApp.instance;
		if (app != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(app, app.getString(R.string.errore) + ": " + e, Toast.LENGTH_SHORT).show();
				}
			});
	}

	/** Holds the drawer's ad results: after an ad the chosen section opens. */
	public static class MenuFragment extends Fragment {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// The host must be a ContainerActivity. The pending choice is released before
			// faiIlCLick replays it, and resultCode is not looked at here.
			MenuDinamicoGestoreClick g = ((ContainerActivity) getActivity()).gestore;
			g.setAspettaUtente(false);
			g.faiIlCLick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polling for changed data runs only while this screen is in the foreground; repeated
		// resumes do not start a second loop.
		CentraleNotificheDatiCambiati.getInstance(this).resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(this).pause();
	}

	/** Back from the first section opened leaves the event, as no section lies below it. */
	@Override
	public void onBackPressed() {
		// Each section, the first included, goes on the back stack, so a count of 1 means only the
		// first section is shown; popping it would leave fragment_container empty.
		if (getFragmentManager().getBackStackEntryCount() > 1)
			getFragmentManager().popBackStack();
		else
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setContentView because it picks the layout; the same preference file also
		// holds ID_EVENTO and every per-event key.
		boolean menuBottoni = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);
		setContentView(menuBottoni ? R.layout.activity_container_bottomnav : R.layout.activity_container);
		pannello = (SlidingUpPanel) findViewById(R.id.sliding_layout);
		idEvento = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "");
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		MenuFragment menuFragment = new MenuFragment();
		// commitNow attaches the fragment at once, so it is live before the click handler receives
		// it and can get activity results through it.
		getFragmentManager().beginTransaction().add(menuFragment, "menu").commitNow();
		gestore = new MenuDinamicoGestoreClick(this, menuFragment);
		// One callback serves both the drawer and the bottom panel: it closes whichever menu this
		// layout has, then shows the fragment.
		scelta = new MenuDinamicoSceltaSelezionata() {
			@Override
			public void onSceltoFrammento(Fragment fragment) {
				if (drawer != null)
					drawer.closeDrawer(Gravity.LEFT);
				else
					pannello.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
				// On the back stack under its class name, as the programme's lists pop back to it.
				onFragmentItemSelected(fragment, R.id.fragment_container);
			}
		};
		gestore.setOnSceltaSelezionata(scelta);
		if (drawerList != null)
			drawerList.setOnItemClickListener(gestore);
		// Started last, when drawer, drawerList, pannello, gestore and scelta are all set, since
		// its callback uses them.
		caricaImpostazioni();
	}

	private void caricaImpostazioni() {
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				// With no file, because the download failed and there was no local copy, saving is
				// skipped but the menu still loads with the colours and title saved before.
				if (result != null) {
					try {
						salvaImpostazioni(new WauXMLDomParser(new FileInputStream(result)));
					} catch (Exception e) {
						handleException(e);
					}
				}
				if (pannello == null) {
					caricaMenu();
				} else if (!apriNotifica()) {
					BottomPanelEvento bottomPanel = new BottomPanelEvento();
					bottomPanel.setOnSceltaSelezionata(scelta);
					getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();
				}
			}
		}.execute("DATI_EVENTO");
	}

	private void salvaImpostazioni(WauXMLDomParser p) {
		// Keys take the form "com.pellaTia.apptc20." + name + idEvento; for event 12 the main
		// colour goes to com.pellaTia.apptc20.PRINCIPALE12.
		SharedPreferences.Editor ed = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit();
		// Pairs of XML tag and preference name: _COLORE_SECONDARIO is saved as SFONDO, which
		// colours the action bar below.
		String[][] colori = { { "_COLORE_SECONDARIO", "SFONDO" }, { "_COLORE_PRINCIPALE", "PRINCIPALE" } };
		for (String[] c : colori) {
			Node n = p.getDirectChild(c[0]);
			// Color.parseColor throws on text it cannot read; the exception reaches
			// caricaImpostazioni before commit, so nothing from this file is saved and the action
			// bar is left as it was.
			if (n != null)
				ed.putInt("com.pellaTia.apptc20." + c[1] + idEvento, Color.parseColor(n.getTextContent().trim()));
		}
		String[][] testi = { { "_HASHTAG", "HASHTAG" }, { "_TITOLO", "titoloEvento" } };
		for (String[] t : testi) {
			Node n = p.getDirectChild(t[0]);
			if (n != null)
				ed.putString("com.pellaTia.apptc20." + t[1] + idEvento, n.getTextContent());
		}
		HashSet<String> ads = new HashSet<String>();
		// Walks the children of _ELENCO_ADS and keeps the text of each _ID_SEZIONE; without the
		// list the set is empty, and it still replaces the set saved before.
		for (Node n = p.getDirectChild("_ELENCO_ADS") == null ? null : p.getDirectChild("_ELENCO_ADS").getFirstChild(); n != null; n = n.getNextSibling())
			if ("_ID_SEZIONE".equals(n.getNodeName()))
				ads.add(n.getTextContent());
		ed.putStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, ads);
		// commit writes synchronously, so the reads just below already see the new values; they
		// fall back to DKGRAY and "" when neither this file nor an earlier one set them.
		ed.commit();
		int sfondo = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getInt("com.pellaTia.apptc20.SFONDO" + idEvento, Color.DKGRAY);
		getActionBar().setBackgroundDrawable(new ColorDrawable(sfondo));
		getActionBar().setTitle(getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.titoloEvento" + idEvento, ""));
	}

	private void caricaMenu() {
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				if (result == null)
					return;
				try {
					// eventoInMulti is set by PreLoginActivity when the event is entered from the
					// app menu; the back label is passed for the INDIETRO row.
					ArrayList<Sezione> sezioni = MenuDinamicoParser.leggiSezioni(new WauXMLDomParser(new FileInputStream(result)),
							getIntent().getBooleanExtra("eventoInMulti", false), getString(R.string.indietro));
					drawerList.setAdapter(new ArrayAdapter<Sezione>(ContainerActivity.this, android.R.layout.simple_list_item_activated_1, sezioni) {
						@Override
						public View getView(int position, View convertView, android.view.ViewGroup parent) {
							View v = super.getView(position, convertView, parent);
							// Each row view carries its Sezione in its tag, the view that
							// apriPrimo builds included.
							v.setTag(getItem(position));
							return v;
						}
					});
					apriPrimo(sezioni);
				} catch (Exception e) {
					handleException(e);
				}
			}
		}.execute("MENU_EVENTO");
	}

	private boolean apriNotifica() {
		// A push's information takes precedence over the first section; all the intent's extras go
		// to the detail fragment as its arguments.
		if (getIntent().getStringExtra("idInfo") == null)
			return false;
		InformazioniDettaglioFragment f = new InformazioniDettaglioFragment();
		f.setArguments(getIntent().getExtras());
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commit();
		return true;
	}

	private void apriPrimo(ArrayList<Sezione> sezioni) {
		if (apriNotifica())
			return;
		// Opens the first section that is not a back row by simulating a click on a freshly built
		// row view; with an empty list, or only back rows, nothing opens.
		for (int i = 0; i < sezioni.size(); i++)
			if (sezioni.get(i).getTipoSezione() != Sezione.TipoSezione.INDIETRO) {
				drawerList.performItemClick(drawerList.getAdapter().getView(i, null, drawerList), i, i);
				return;
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.btn_section) {
			onDatiPressed(true);
			return true;
		}
		if (item.getItemId() == R.id.btn_help) {
			Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container);
			// The help topic is the simple class name of the fragment on screen, or START_EVENTO
			// before any fragment has been shown.
			GestoreHelp.creaDialogHelp(idEvento, this, f == null ? "START_EVENTO" : f.getClass().getSimpleName(), "1");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDatiPressed(Boolean apriActivity) {
		// isApp false and a known idEvento, so the dialog edits filesDir/idEvento/dati_utente.xml;
		// apriActivity becomes annullabile, so true from the action bar adds a cancel button.
		AlertDialog dialog = new AlertDialogBuilder(this, false, null, apriActivity, idEvento).create();
		dialog.show();
	}

	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer oldId) {
		// oldId is ignored; every fragment replaces fragment_container, and its class name is used
		// as the back stack name.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.addToBackStack(fragment.getClass().getName()).commit();
	}

	@Override
	public void setSponsorVisibility(int visibility) {
		findViewById(R.id.header).setVisibility(visibility);
	}

	@Override
	public void setDrawerVisibility(int visibility) {
		// Any value other than VISIBLE, INVISIBLE or GONE alike, locks the drawer closed; without
		// a drawer the call does nothing.
		if (drawer != null)
			drawer.setDrawerLockMode(visibility == View.VISIBLE ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public int getSponsorVisibility() {
		return findViewById(R.id.header).getVisibility();
	}
}
