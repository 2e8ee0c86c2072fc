package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static com.pellaTia.apptc20.EventoTest.corrente;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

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
import java.nio.file.Files;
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

	private static ViewGroup apriProgramma(final ContainerActivity c) throws Exception {
		final ListView menu = (ListView) c.findViewById(R.id.left_drawer);
		menu.performItemClick(menu.getAdapter().getView(13, null, menu), 13, 13);
		aspetta(() -> corrente(c) instanceof MenuProgrammaFragment && ((ViewGroup) corrente(c).getView()).getChildCount() == 2);
		return (ViewGroup) corrente(c).getView();
	}

	@Test
	public void sessionsOfADayLeadToTheTalksAndTheTalksPage() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c).getChildAt(0).performClick();
		aspetta(() -> corrente(c) instanceof ListaSessioniFragment && ((ListaSessioniFragment) corrente(c)).getListAdapter() != null);
		final ListView sessioni = ((ListaSessioniFragment) corrente(c)).getListView();
		assertEquals(2, sessioni.getAdapter().getCount());
		sessioni.performItemClick(sessioni.getAdapter().getView(1, null, sessioni), 1, 1);
		aspetta(() -> corrente(c) instanceof SessioneDettaglioFragment);
		ListView interventi = ((SessioneDettaglioFragment) corrente(c)).getListView();
		assertEquals(3, interventi.getAdapter().getCount());
		interventi.performItemClick(interventi.getAdapter().getView(2, null, interventi), 2, 2);
		Intent atto = shadowOf(c).getNextStartedActivity();
		assertEquals(AttoCartaceoActivity.class.getName(), atto.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18642/web/index.html?atto=102", atto.getStringExtra("urlBase"));
		assertEquals("Anna Bianchi", atto.getStringExtra("relatore"));
		// The header row: the session's documents, and a document's PDF.
		interventi.performItemClick(interventi.getAdapter().getView(0, null, interventi), 0, 0);
		Intent documenti = shadowOf(c).getNextStartedActivity();
		assertEquals(DocumentiActivity.class.getName(), documenti.getComponent().getClassName());
		final DocumentiActivity d = Robolectric.buildActivity(DocumentiActivity.class, documenti).setup().get();
		aspetta(() -> d.getFragmentManager().findFragmentById(R.id.contain) instanceof DocumentiCategorie
				&& ((DocumentiCategorie) d.getFragmentManager().findFragmentById(R.id.contain)).getListAdapter() != null);
		ListView lista = ((DocumentiCategorie) d.getFragmentManager().findFragmentById(R.id.contain)).getListView();
		assertEquals(1, lista.getAdapter().getCount());
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		aspetta(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals("application/pdf", shadowOf(d).getNextStartedActivity().getType());
	}

	@Test
	public void peopleAreListedBySurnameAndOpenTheirDetail() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c).getChildAt(1).performClick();
		aspetta(() -> corrente(c) instanceof ListaPersoneFragment && ((ListaPersoneFragment) corrente(c)).getListAdapter() != null);
		ListView persone = ((ListaPersoneFragment) corrente(c)).getListView();
		assertEquals(3, persone.getAdapter().getCount());
		assertEquals("Bianchi Anna", ((android.widget.TextView) persone.getAdapter().getView(0, null, persone)
				.findViewById(R.id.relatore_nome)).getText().toString());
		persone.performItemClick(persone.getAdapter().getView(2, null, persone), 2, 2);
		aspetta(() -> corrente(c) instanceof DettaglioPersonaFragment);
	}

	private static ListView cerca(final ContainerActivity c, String testo) throws Exception {
		final android.app.Fragment da = corrente(c);
		// The action bar's menu, as the window builds it: the activity's items, then the fragment's.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(c);
		c.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		((android.widget.SearchView) menu.findItem(R.id.btn_search).getActionView()).setQuery(testo, true);
		aspetta(() -> corrente(c) != da && corrente(c) instanceof ListaSessioniFragment && ((ListaSessioniFragment) corrente(c)).getListAdapter() != null);
		return ((ListaSessioniFragment) corrente(c)).getListView();
	}

	@Test
	public void searchFiltersTheSessionsAndAnEmptyResultLeavesAnEmptyList() throws Exception {
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c).getChildAt(1).performClick();
		aspetta(() -> corrente(c) instanceof ListaPersoneFragment && ((ListaPersoneFragment) corrente(c)).getListAdapter() != null);
		ListView trovate = cerca(c, "CARDIO");
		assertEquals(1, trovate.getAdapter().getCount());
		assertEquals("11", trovate.getAdapter().getItem(0));
		ListView nessuna = cerca(c, "chirurgia");
		assertEquals(0, nessuna.getAdapter().getCount());
	}

	@Test
	public void aChangedProgrammeOnTheServerReloadsTheOpenSessionsList() throws Exception {
		// One watcher per process: start from a new one, bound to this test's application.
		java.lang.reflect.Field istanza = CentraleNotificheDatiCambiati.class.getDeclaredField("instance");
		istanza.setAccessible(true);
		istanza.set(null, null);
		final ContainerActivity c = EventoTest.apriEvento("101");
		apriProgramma(c).getChildAt(0).performClick();
		aspetta(() -> corrente(c) instanceof ListaSessioniFragment && ((ListaSessioniFragment) corrente(c)).getListAdapter() != null);
		assertEquals(2, ((ListaSessioniFragment) corrente(c)).getListView().getAdapter().getCount());
		aspetta(() -> new File(c.getFilesDir(), "101/AGGIORNAMENTI.xml").isFile());
		File programma = new File(AppTestSupport.dati, "101/PROGRAMMA_CARTACEO.xml");
		File versioni = new File(AppTestSupport.dati, "101/AGGIORNAMENTI.xml");
		String primaProgramma = new String(Files.readAllBytes(programma.toPath()), "UTF-8");
		String primaVersioni = new String(Files.readAllBytes(versioni.toPath()), "UTF-8");
		try {
			Files.write(programma.toPath(), primaProgramma.replace("</root>", "  <sessione><Id>13</Id><_TITOLO>Pediatria</_TITOLO>"
					+ "<_GIORNO>10/04/2026</_GIORNO><_ORA>15:00</_ORA></sessione>\n</root>").getBytes("UTF-8"));
			Files.write(versioni.toPath(), primaVersioni.replace("PROGRAMMA_CARTACEO</_COD_SEZIONE><_VERSIONE>1",
					"PROGRAMMA_CARTACEO</_COD_SEZIONE><_VERSIONE>2").getBytes("UTF-8"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CentraleNotificheDatiCambiati.INTERVALLO));
			aspetta(() -> corrente(c) instanceof MenuProgrammaFragment && ((ViewGroup) corrente(c).getView()).getChildCount() == 2);
			((ViewGroup) corrente(c).getView()).getChildAt(0).performClick();
			aspetta(() -> corrente(c) instanceof ListaSessioniFragment && ((ListaSessioniFragment) corrente(c)).getListAdapter() != null);
			assertEquals(3, ((ListaSessioniFragment) corrente(c)).getListView().getAdapter().getCount());
		} finally {
			Files.write(programma.toPath(), primaProgramma.getBytes("UTF-8"));
			Files.write(versioni.toPath(), primaVersioni.getBytes("UTF-8"));
			MenuProgrammaFragment.aggiornaParser();
		}
	}
}
