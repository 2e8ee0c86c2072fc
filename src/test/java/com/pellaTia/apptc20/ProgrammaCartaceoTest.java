package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static com.pellaTia.apptc20.EventoTest.corrente;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.AttoCartaceoActivity;
import com.pellaTia.apptc20.programmaNuovo.DettaglioPersonaFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaPersoneFragment;
import com.pellaTia.apptc20.programmaNuovo.ListaSessioniFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printed programme of an event: sessions by day, a session's talks, a talk's page, the people. */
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
		assertEquals(2, interventi.getAdapter().getCount());
		interventi.performItemClick(interventi.getAdapter().getView(1, null, interventi), 1, 1);
		Intent atto = shadowOf(c).getNextStartedActivity();
		assertEquals(AttoCartaceoActivity.class.getName(), atto.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18642/web/index.html?atto=102", atto.getStringExtra("urlBase"));
		assertEquals("Anna Bianchi", atto.getStringExtra("relatore"));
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
}
