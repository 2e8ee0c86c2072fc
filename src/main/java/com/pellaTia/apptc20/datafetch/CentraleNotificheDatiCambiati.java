/*
 * A process-wide singleton that polls on the main looper: resume posts controllo, which runs
 * controlla and reposts itself every INTERVALLO ms until pause removes it. Each check downloads
 * the current event's AGGIORNAMENTI.xml through OnlineFinder to a fixed local path and compares
 * each section's version with the map versioni. When the event id differs from the one the map
 * belongs to, the map is cleared and first refilled from the copy on disk. Because leggi runs only
 * on the main thread, listeners are told there, each time after the section's cached XML has been
 * deleted.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * While resumed, asks the server every INTERVALLO ms for the current event's AGGIORNAMENTI file
 * (an item per section: _COD_SEZIONE and its _VERSIONE) and tells the listeners of each section
 * whose version changed since the previous answer, or since the copy kept from the last run. The
 * section's local file is dropped first, so the next reading downloads it.
 */
public class CentraleNotificheDatiCambiati {
	public static final long INTERVALLO = 30000;
	private static CentraleNotificheDatiCambiati instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<SezioneCambiataListener> listeners = new ArrayList<SezioneCambiataListener>();
	/**
	 * Section code to last seen version; a code seen for the first time is stored without
	 * notifying, as there is nothing to compare it with.
	 */
	private final HashMap<String, String> versioni = new HashMap<String, String>();
	/**
	 * Sent as the _EMAIL query parameter of every check; NO_LOGIN until setEmail is called.
	 */
	private String email = "NO_LOGIN";
	/**
	 * The event the map belongs to; null at the start, so the first check always loads the copy on
	 * disk.
	 */
	private String idEventoVersioni;
	/**
	 * Keeps repeated resume calls from posting controllo twice, which would run two loops at once.
	 */
	private boolean attivo;

	private final Runnable controllo = new Runnable() {
		@Override
		public void run() {
			controlla();
			// Reposted even when the download fails, so polling goes on until pause.
			handler.postDelayed(this, INTERVALLO);
		}
	};

	private CentraleNotificheDatiCambiati(Context context) {
		// Keeps the application context, since the singleton outlives the activity that first
		// asked for it.
		this.context = context.getApplicationContext();
	}

	public static synchronized CentraleNotificheDatiCambiati getInstance(Context context) {
		if (instance == null)
			instance = new CentraleNotificheDatiCambiati(context);
		return instance;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void addListener(SezioneCambiataListener l) {
		// Adding a listener twice has no effect, so one removeListener is enough.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeListener(SezioneCambiataListener l) {
		listeners.remove(l);
	}

	public void resume() {
		if (!attivo) {
			attivo = true;
			handler.post(controllo);
		}
	}

	public void pause() {
		attivo = false;
		handler.removeCallbacks(controllo);
	}

	private void controlla() {
		final String idEvento = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
				.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		String url = idEvento + "/AGGIORNAMENTI.xml";
		final File locale = new File(context.getFilesDir(), url);
		if (!idEvento.equals(idEventoVersioni)) {
			versioni.clear();
			idEventoVersioni = idEvento;
			try {
				// A copy that cannot be read, or that names a section code TipoSezione does not
				// have, is deleted so it is not read again; the map keeps what was read before the
				// error.
				if (locale.isFile())
					leggi(new WauXMLDomParser(new FileInputStream(locale)), idEvento);
			} catch (Exception e) {
				locale.delete();
			}
		}
		// The two-parameter form skips OnlineFinder's placeholder logic and always downloads,
		// overwriting the local copy, which then becomes the baseline for the next run.
		new OnlineFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				if (result == null)
					return;
				try {
					// An answer that arrives after the event changed is dropped, so it cannot fill
					// the map of the new event.
					if (idEvento.equals(idEventoVersioni))
						leggi(new WauXMLDomParser(new FileInputStream(result)), idEvento);
				} catch (Exception e) {
					result.delete();
				}
			}
		}.execute(locale.getAbsolutePath(),
				context.getResources().getString(R.string.indirizzo) + url + "?_EMAIL=" + email);
	}

	private void leggi(WauXMLDomParser p, String idEvento) {
		for (int i = 0; i < p.getItemsLength(); i++) {
			Node n = p.getItems().item(i);
			// Each item is expected to have both _COD_SEZIONE and _VERSIONE children.
			String cod = p.getChildWithName(n, "_COD_SEZIONE").getTextContent();
			String versione = p.getChildWithName(n, "_VERSIONE").getTextContent();
			String prima = versioni.put(cod, versione);
			if (prima != null && !prima.equals(versione)) {
				// MENU_APP maps to appMULTI/MULTIMenu.xml and DATI_APP to appMULTI/MULTIApp.xml;
				// any other code maps to idEvento/code.xml, for example 12/PROGRAMMA_CARTACEO.xml
				// for event 12, matching where OnlineFinder keeps placeholders.
				new File(context.getFilesDir(), ("MENU_APP".equals(cod) ? "appMULTI/MULTIMenu"
						: "DATI_APP".equals(cod) ? "appMULTI/MULTIApp" : idEvento + "/" + cod) + ".xml").delete();
				if ("PROGRAMMA_CARTACEO".equals(cod))
					MenuProgrammaFragment.aggiornaParser();
				// valueOf throws for a code missing from TipoSezione; the exception ends the loop
				// and reaches the catch of the caller, which deletes the file just read.
				avvisa(Sezione.TipoSezione.valueOf(cod));
			}
		}
	}

	private void avvisa(Sezione.TipoSezione tipo) {
		// Iterates over a copy, so a listener may remove itself or others during the callback.
		for (SezioneCambiataListener l : new ArrayList<SezioneCambiataListener>(listeners))
			l.onSezioneCambiata(tipo);
	}
}
