/*
 * Exercises the printed programme reached from an event's drawer. MenuProgrammaFragment's buttons
 * open session lists by day or tag, a session's talks, a talk's page in AttoCartaceoActivity, the
 * people lists with a person's detail, and the session search; reloads come from pull to refresh
 * or from a server version bump. It reuses EventoTest.apriEvento and corrente: apriProgramma
 * clicks a drawer position and, through pulsanti, returns the menu's tagged buttons once they
 * show, while lista waits for a list fragment of a given class whose adapter is set. Tests that
 * change the server's programme file restore it in finally and then call
 * MenuProgrammaFragment.aggiornaParser.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static com.pellaTia.apptc20.EventoTest.corrente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.ListFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.programmaNuovo.AttoCartaceoActivity;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.programmaNuovo.DettaglioPersonaFragment;
import com.pellaTia.apptc20.programmaNuovo.DocumentiActivity;
import com.pellaTia.apptc20.programmaNuovo.ListaPersoneFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The printed programme of an event: sessions by day, a session's talks, a talk's page, the people,
 * the search, and the reload when the programme changes on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammaCartaceoTest {

	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	/** Opens the event's printed programme from the drawer: its menu's buttons, in order. */
	private static java.util.List<View> apriProgramma(final ContainerActivity c, int voce) throws Exception {
		final ListView menu = (ListView) c.findViewById(R.id.left_drawer);
		// The drawer position of the programme differs between events: 13 for event 101 and 3 for
		// event 102 in the tests below.
		menu.performItemClick(menu.getAdapter().getView(voce, null, menu), voce, voce);
		return pulsanti(c);
	}

	private static java.util.List<View> pulsanti(final ContainerActivity c) throws Exception {
		// Waits until the menu fragment is current and holds at least one tagged button, since its
		// buttons can appear after the fragment itself.
		aspetta(() -> corrente(c) instanceof MenuProgrammaFragment && !bottoni(corrente(c).getView(), new java.util.ArrayList<>()).isEmpty());
		return bottoni(corrente(c).getView(), new java.util.ArrayList<>());
	}

	/**
	 * Collects tagged views but stops at them: a tagged view's children are not searched, and an
	 * untagged view is searched only if it is a group.
	 */
	private static java.util.List<View> bottoni(View v, java.util.List<View> trovati) {
		if (v.getTag() != null)
			trovati.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				bottoni(((ViewGroup) v).getChildAt(i), trovati);
		return trovati;
	}

	private static ListView lista(final ContainerActivity c, final Class<? extends ListFragment> tipo) throws Exception {
		// Both conditions are needed because the fragment can be current before its adapter is
		// set, and getListView is read only after both hold.
		aspetta(() -> tipo.isInstance(corrente(c)) && ((ListFragment) corrente(c)).getListAdapter() != null);
		return ((ListFragment) corrente(c)).getListView();
	}

	@Test
	public void sessionsOfADayLeadToTheTalksAndTheTalksPage() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		java.util.List<View> pulsanti = apriProgramma(c, 13);
		// The buttons are the section's PulsantiProgramma; the tagged one lists that tag's sessions.
		assertEquals(4, pulsanti.size());
		// By position the buttons open the day's sessions (0), the people (1), the CARDIO sessions
		// (2) and, in the people test, that tag's people (3).
		assertEquals("CARDIO", pulsanti.get(2).getTag());
		// Opening the programme shows a help dialog whose message mentions stampato.
		aspetta(() -> shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("stampato"));
		pulsanti.get(2).performClick();
		ListView cardio = lista(c, ListaSessioniFragment.class);
		assertEquals(1, cardio.getAdapter().getCount());
		// The adapter's items are session ids as strings, so the CARDIO list holds session 11
		// alone.
		assertEquals("11", cardio.getAdapter().getItem(0));
		c.onBackPressed();
		// apriProgramma clicks the drawer entry again and returns a fresh list of the menu's
		// buttons.
		apriProgramma(c, 13).get(0).performClick();
		final ListView sessioni = lista(c, ListaSessioniFragment.class);
		assertEquals(2, sessioni.getAdapter().getCount());
		sessioni.performItemClick(sessioni.getAdapter().getView(1, null, sessioni), 1, 1);
		aspetta(() -> corrente(c) instanceof SessioneDettaglioFragment);
		ListView interventi = ((SessioneDettaglioFragment) corrente(c)).getListView();
		// Row 0 is the header that leads to the session's documents, used further down; the talks
		// follow it.
		assertEquals(3, interventi.getAdapter().getCount());
		interventi.performItemClick(interventi.getAdapter().getView(2, null, interventi), 2, 2);
		Intent atto = shadowOf(c).getNextStartedActivity();
		assertEquals(AttoCartaceoActivity.class.getName(), atto.getComponent().getClassName());
		// The talk's page is a local web page whose query names talk 102.
		assertEquals("http://127.0.0.1:18642/web/index.html?atto=102", atto.getStringExtra("urlBase"));
		assertEquals("Anna Bianchi", atto.getStringExtra("relatore"));
		// The controller is kept so the same activity can be paused and resumed below.
		org.robolectric.android.controller.ActivityController<AttoCartaceoActivity> pagina = Robolectric.buildActivity(AttoCartaceoActivity.class, atto).setup();
		final AttoCartaceoActivity a = pagina.get();
		aspetta(() -> ((ImageView) a.findViewById(R.id.player_speaker_img)).getDrawable() != null);
		// Back from another app, the talk's page shows again.
		pagina.pause().resume();
		assertEquals(atto.getStringExtra("urlBase"), shadowOf((android.webkit.WebView) a.findViewById(R.id.player)).getLastLoadedUrl());
		// The header row: the session's documents, and a document's PDF.
		interventi.performItemClick(interventi.getAdapter().getView(0, null, interventi), 0, 0);
		Intent documenti = shadowOf(c).getNextStartedActivity();
		assertEquals(DocumentiActivity.class.getName(), documenti.getComponent().getClassName());
		final DocumentiActivity d = Robolectric.buildActivity(DocumentiActivity.class, documenti).setup().get();
		// DocumentiActivity hosts DocumentiCategorie in its contain view; the list is read only
		// once its adapter is set.
		aspetta(() -> d.getFragmentManager().findFragmentById(R.id.contain) instanceof DocumentiCategorie
				&& ((DocumentiCategorie) d.getFragmentManager().findFragmentById(R.id.contain)).getListAdapter() != null);
		ListView lista = ((DocumentiCategorie) d.getFragmentManager().findFragmentById(R.id.contain)).getListView();
		assertEquals(1, lista.getAdapter().getCount());
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		aspetta(() -> shadowOf(d).peekNextStartedActivity() != null);
		// The PDF opens through an intent whose MIME type is application/pdf rather than through a
		// screen of the app.
		assertEquals("application/pdf", shadowOf(d).getNextStartedActivity().getType());
	}

	@Test
	public void eachEventShowsItsOwnProgramme() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c, 13).get(0).performClick();
		assertEquals(2, lista(c, ListaSessioniFragment.class).getAdapter().getCount());
		final ContainerActivity altro = EventoTest.apriEvento("102");
		apriProgramma(altro, 3).get(0).performClick();
		ListView sessioni = lista(altro, ListaSessioniFragment.class);
		assertEquals(1, sessioni.getAdapter().getCount());
		assertEquals("20", sessioni.getAdapter().getItem(0));
	}

	private static String nome(ListView persone, int i) {
		// Reads the displayed name, surname first, from the row view built at position i.
		return ((TextView) persone.getAdapter().getView(i, null, persone).findViewById(R.id.relatore_nome)).getText().toString();
	}

	@Test
	public void peopleAreListedBySurnameAndOpenTheirDetail() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c, 13).get(1).performClick();
		ListView persone = lista(c, ListaPersoneFragment.class);
		// Four people are listed; only the first three positions are checked for order.
		assertEquals(4, persone.getAdapter().getCount());
		// Italian order: Ö among the O's.
		assertEquals("Bianchi Anna", nome(persone, 0));
		assertEquals("Östberg Lars", nome(persone, 1));
		assertEquals("Rossi Marco", nome(persone, 2));
		// Position 1 is the person whose surname starts with Ö; the detail must show that person's
		// image.
		persone.performItemClick(persone.getAdapter().getView(1, null, persone), 1, 1);
		aspetta(() -> corrente(c) instanceof DettaglioPersonaFragment
				&& ((ImageView) corrente(c).getView().findViewById(R.id.scheda_img)).getDrawable() != null);
		// A tag's people: those with a role or a talk in its sessions.
		c.getFragmentManager().popBackStackImmediate(MenuProgrammaFragment.class.getName(), 0);
		pulsanti(c).get(3).performClick();
		ListView cardio = lista(c, ListaPersoneFragment.class);
		// The CARDIO tag has three people, and the one at position 2 of the full list sits at
		// position 1 here.
		assertEquals(3, cardio.getAdapter().getCount());
		assertEquals("Rossi Marco", nome(cardio, 1));
	}

	private static ListView cerca(final ContainerActivity c, String testo) throws Exception {
		// The fragment on screen before the search; the wait requires a different one, so the list
		// returned comes from the search itself.
		final android.app.Fragment da = corrente(c);
		// The action bar's menu, as the window builds it: the activity's items, then the fragment's.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(c);
		c.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		((android.widget.SearchView) menu.findItem(R.id.btn_search).getActionView()).setQuery(testo, true);
		aspetta(() -> corrente(c) != da && corrente(c) instanceof ListaSessioniFragment && ((ListaSessioniFragment) corrente(c)).getListAdapter() != null);
		return ((ListaSessioniFragment) corrente(c)).getListView();
	}

	@Test
	public void searchFromTheSessionsFiltersThemAndAnEmptyResultLeavesAnEmptyList() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c, 13).get(0).performClick();
		lista(c, ListaSessioniFragment.class);
		ListView trovate = cerca(c, "CARDIO");
		assertEquals(1, trovate.getAdapter().getCount());
		assertEquals("11", trovate.getAdapter().getItem(0));
		// The results keep their day spinner in the action bar.
		assertTrue(c.getActionBar().getCustomView() instanceof android.widget.Spinner);
		// A second search, run from the results; no match still opens a sessions list, with zero
		// items.
		ListView nessuna = cerca(c, "chirurgia");
		assertEquals(0, nessuna.getAdapter().getCount());
	}

	/** Pulls the list on screen to refresh it. */
	private static void tira(ContainerActivity c) throws Exception {
		// Reads the private mListener field by reflection and calls onRefresh on it directly,
		// which is the call a pull gesture leads to.
		java.lang.reflect.Field ascoltatore = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		ascoltatore.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) ascoltatore.get(c.findViewById(R.id.swiperefresh))).onRefresh();
	}

	@Test
	public void pullToRefreshReloadsThePeopleAndLeavingAListMeanwhileIsSafe() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c, 13).get(1).performClick();
		assertEquals(4, lista(c, ListaPersoneFragment.class).getAdapter().getCount());
		// Adds a fifth person, and a session naming that person as moderator, to the server's
		// programme; the count awaited below is 5 with them.
		String prima = AppTestSupport.cambia("101/PROGRAMMA_CARTACEO.xml", "</root>", "  <persona><Id>5</Id><_NOME>Sara</_NOME><_COGNOME>Neri</_COGNOME></persona>"
				+ "<sessione><Id>13</Id><_TITOLO>Pediatria</_TITOLO><_GIORNO>11/04/2026</_GIORNO><_ORA>15:00</_ORA><persona ruolo=\"Moderatore\">5</persona></sessione>\n</root>");
		try {
			tira(c);
			aspetta(() -> ((ListaPersoneFragment) corrente(c)).getListView().getAdapter().getCount() == 5);
		} finally {
			AppTestSupport.rimetti("101/PROGRAMMA_CARTACEO.xml", prima);
			// aggiornaParser follows the restore in finally, here and in the other test that
			// changes this file.
			MenuProgrammaFragment.aggiornaParser();
		}
		// Back to the programme's menu while a list's refresh still runs: it ends without error.
		java.util.List<Throwable> errori = new java.util.concurrent.CopyOnWriteArrayList<>();
		// The default handler is swapped so that an exception thrown on a background thread is
		// collected rather than lost; the old handler goes back in finally.
		Thread.UncaughtExceptionHandler gestore = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errori.add(e));
		try {
			// Repeats the check for the people list (button 1), then for the sessions list (button
			// 0).
			for (int pulsante : new int[] { 1, 0 }) {
				c.getFragmentManager().popBackStackImmediate(MenuProgrammaFragment.class.getName(), 0);
				pulsanti(c).get(pulsante).performClick();
				lista(c, pulsante == 1 ? ListaPersoneFragment.class : ListaSessioniFragment.class);
				// The threads alive before the pull, so that the ones it starts can be told apart.
				java.util.Set<Thread> esistenti = Thread.getAllStackTraces().keySet();
				tira(c);
				// Leaves the list right after the pull, while its reload can still be running.
				c.getFragmentManager().popBackStackImmediate(MenuProgrammaFragment.class.getName(), 0);
				// Joins each new thread with a default Thread- name for up to five seconds, so the
				// reload ends before the main looper runs what it posted.
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (!esistenti.contains(t) && t.getName().startsWith("Thread-"))
						t.join(5000);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(gestore);
		}
		// Comparing the string form puts any collected throwable into the failure message.
		assertEquals("[]", errori.toString());
	}

	@Test
	public void aChangedProgrammeOnTheServerReloadsTheOpenSessionsList() throws Exception {
		AppTestSupport.nuovaCentrale();
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c, 13).get(0).performClick();
		assertEquals(2, lista(c, ListaSessioniFragment.class).getAdapter().getCount());
		// The version bump below is made only after the local versions file exists, so it is
		// compared with a stored version.
		aspetta(() -> new File(c.getFilesDir(), "101/AGGIORNAMENTI.xml").isFile());
		String primaProgramma = AppTestSupport.cambia("101/PROGRAMMA_CARTACEO.xml", "</root>", "  <sessione><Id>13</Id><_TITOLO>Pediatria</_TITOLO>"
				+ "<_GIORNO>10/04/2026</_GIORNO><_ORA>15:00</_ORA></sessione>\n</root>");
		// Stays null until the versions file is changed, so finally restores that file only if the
		// change happened.
		String primaVersioni = null;
		try {
			// Pull to refresh shows the new session in the open list.
			tira(c);
			aspetta(() -> ((ListaSessioniFragment) corrente(c)).getListView().getAdapter().getCount() == 3);
			primaVersioni = AppTestSupport.cambia("101/AGGIORNAMENTI.xml", "PROGRAMMA_CARTACEO</_COD_SEZIONE><_VERSIONE>1",
					"PROGRAMMA_CARTACEO</_COD_SEZIONE><_VERSIONE>2");
			// One INTERVALLO of looper time after the bump lets the app's check of versions run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CentraleNotificheDatiCambiati.INTERVALLO));
			// No back is pressed here, yet pulsanti waits for MenuProgrammaFragment to be current,
			// so the reload must bring the menu back; the list it then opens must show 3 sessions.
			pulsanti(c).get(0).performClick();
			assertEquals(3, lista(c, ListaSessioniFragment.class).getAdapter().getCount());
		} finally {
			AppTestSupport.rimetti("101/PROGRAMMA_CARTACEO.xml", primaProgramma);
			if (primaVersioni != null)
				AppTestSupport.rimetti("101/AGGIORNAMENTI.xml", primaVersioni);
			MenuProgrammaFragment.aggiornaParser();
		}
	}
}
