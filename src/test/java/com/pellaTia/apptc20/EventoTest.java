/*
 * Opens event 101 through PreLoginActivity and ContainerActivity under Robolectric, then checks
 * what its screens show. apriEvento is the shared entry: it starts PreLoginActivity with the event
 * id, takes the intent that activity launches, builds ContainerActivity from it, and returns once
 * the left drawer has an adapter. corrente reads the fragment in the fragment container, which
 * most assertions inspect. The tests cover the event's saved settings, a server-side version bump
 * reloading the home list, the help dialog, the drawer entries and bottom-menu buttons with the
 * fragment each opens, the ad shown before the documents section, and back navigation leaving the
 * event.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.*;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An event chosen in the app menu opens in ContainerActivity, and each drawer section opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class EventoTest {

	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	/**
	 * Also used by ProgrammaCartaceoTest. It fails at once if PreLoginActivity starts anything but
	 * ContainerActivity, and it treats the drawer's adapter being set as the event's menu being
	 * ready.
	 */
	static ContainerActivity apriEvento(String id) throws Exception {
		Intent scelta = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", id);
		PreLoginActivity pre = Robolectric.buildActivity(PreLoginActivity.class, scelta).setup().get();
		Intent i = shadowOf(pre).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), i.getComponent().getClassName());
		final ContainerActivity c = Robolectric.buildActivity(ContainerActivity.class, i).setup().get();
		aspetta(() -> ((ListView) c.findViewById(R.id.left_drawer)).getAdapter() != null);
		return c;
	}

	/**
	 * Gives null when the container holds no fragment, so the instanceof checks on its result are
	 * simply false until a screen appears.
	 */
	static Fragment corrente(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void eventOpensWithItsSettingsAndFirstSection() throws Exception {
		final ContainerActivity c = apriEvento("101");
		aspetta(() -> corrente(c) instanceof HomeFragment);
		// The preference keys end in the event id, so the title, hashtag and ad list are stored
		// separately for each event.
		assertEquals("Congresso di primavera", c.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.titoloEvento101", ""));
		assertEquals("primavera26", c.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.HASHTAG101", ""));
		// With a null default, a missing ad set makes contains throw, so an event whose ads were
		// never stored fails the test.
		assertTrue(c.getSharedPreferences("com.pellaTia.apptc20", 0).getStringSet("com.pellaTia.apptc20.ELENCO_ADS101", null).contains("S3"));
	}

	@Test
	public void aChangedSectionOnTheServerReloadsItsOpenScreen() throws Exception {
		AppTestSupport.nuovaCentrale();
		final ContainerActivity c = apriEvento("101");
		// The server files are changed only after the local AGGIORNAMENTI.xml exists, so what
		// follows starts from a version already stored on the device.
		aspetta(() -> corrente(c) instanceof HomeFragment && ((HomeFragment) corrente(c)).getListAdapter() != null
				&& new java.io.File(c.getFilesDir(), "101/AGGIORNAMENTI.xml").isFile());
		// Appends an item to the server's home list; the count awaited below is 3 with it.
		String home = AppTestSupport.cambia("101/HOME.xml", "</root>", "<item><Id>3</Id><Titolo>Cena sociale</Titolo></item>\n</root>");
		// Raising HOME's version from 1 to 2 in the versions file is what marks the section as
		// changed.
		String versioni = AppTestSupport.cambia("101/AGGIORNAMENTI.xml", "HOME</_COD_SEZIONE><_VERSIONE>1", "HOME</_COD_SEZIONE><_VERSIONE>2");
		try {
			// Advances the main looper's clock by INTERVALLO milliseconds, so work scheduled that
			// far ahead runs without real waiting.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
					com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati.INTERVALLO));
			aspetta(() -> ((HomeFragment) corrente(c)).getListAdapter().getCount() == 3);
		} finally {
			AppTestSupport.rimetti("101/HOME.xml", home);
			AppTestSupport.rimetti("101/AGGIORNAMENTI.xml", versioni);
		}
	}

	@Test
	public void helpButtonShowsTheHelpOfTheScreenOnShow() throws Exception {
		final ContainerActivity c = apriEvento("101");
		aspetta(() -> corrente(c) instanceof HomeFragment);
		// Calls onOptionsItemSelected directly with a menu item carrying btn_help, as a tap on the
		// action-bar button would.
		c.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.btn_help));
		aspetta(() -> org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
				.getMessage().toString().contains("menu a sinistra"));
	}

	@Test
	public void eachDrawerSectionOpensItsScreen() throws Exception {
		// Info 504 is stored as read before the event opens; the unread count and the badge
		// colours checked below are computed with it.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", 0).edit()
				.putStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", java.util.Collections.singleton("504")).commit();
		final ContainerActivity c = apriEvento("101");
		final ListView menu = (ListView) c.findViewById(R.id.left_drawer);
		// One expected fragment class per drawer position, with null for positions the loop skips:
		// 0 leaves the event and 3 first shows an ad, as the ad test shows.
		Class<?>[] attesi = { null, HomeFragment.class, MULTIListaFragment.class, null, ProgrammaFragment.class,
				EspositoriListaFragment.class, LuoghiListaFragment.class, EposterTopicsFragment.class, WebPageFragment.class,
				LiveFragment.class, ContattiFragment.class, RollListFragment.class, TelevoterSessioneFragment.class,
				MenuProgrammaFragment.class };
		// The drawer must hold exactly these fourteen entries, so an added or removed section
		// fails here first.
		assertEquals(attesi.length, menu.getAdapter().getCount());
		for (int i = 1; i < attesi.length; i++) {
			if (attesi[i] == null)
				continue;
			// Copied to a final local so the lambda passed to aspetta can read it; the array slot
			// changes with i.
			final Class<?> atteso = attesi[i];
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			aspetta(() -> atteso.isInstance(corrente(c)));
			if (atteso == MULTIListaFragment.class) {
				// The information category shows how many of its items are unread.
				final ListView info = ((MULTIListaFragment) corrente(c)).getListView();
				// The first category's badge must read 2 once the list's adapter is set.
				aspetta(() -> info.getAdapter() != null && "2".equals(((android.widget.TextView) info.getAdapter().getView(0, null, info)
						.findViewById(R.id.informazioni_list_item_sqr)).getText().toString()));
				// A category left to read is filled; one read through is not, and each badge keeps its own look.
				View daLeggere = info.getAdapter().getView(0, null, info).findViewById(R.id.informazioni_list_item_sqr);
				View letta = info.getAdapter().getView(2, null, info).findViewById(R.id.informazioni_list_item_sqr);
				// The casts fail unless both badges' backgrounds are GradientDrawable; the test
				// compares their default colours.
				assertTrue(((android.graphics.drawable.GradientDrawable) daLeggere.getBackground()).getColor().getDefaultColor()
						!= ((android.graphics.drawable.GradientDrawable) letta.getBackground()).getColor().getDefaultColor());
			} else if (atteso == LiveFragment.class)
				// A section with _F_HELP shows its help when it opens.
				aspetta(() -> shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
						.getMessage().toString().contains("diretta"));
		}
		// Back steps through the sections opened, and from the first one leaves the event.
		c.onBackPressed();
		// The last screen opened was MenuProgrammaFragment, so one back shows the televoter screen
		// again with its own title restored.
		aspetta(() -> corrente(c) instanceof TelevoterSessioneFragment && "Televoto".equals(c.getActionBar().getTitle().toString()));
		// Popping down to one back-stack entry leaves the first section opened, HomeFragment, from
		// which back finishes the activity.
		while (c.getFragmentManager().getBackStackEntryCount() > 1)
			c.getFragmentManager().popBackStackImmediate();
		assertTrue(corrente(c) instanceof HomeFragment);
		c.onBackPressed();
		assertTrue(c.isFinishing());
	}

	@Test
	public void sectionWithAnAdOpensAfterItAndBackClosesTheEvent() throws Exception {
		final ContainerActivity c = apriEvento("101");
		final ListView menu = (ListView) c.findViewById(R.id.left_drawer);
		// Position 3 is the section whose ad S3 is in the event's ad list, so an AdsActivity
		// starts before any screen.
		menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
		aspetta(() -> shadowOf(c).peekNextStartedActivity() != null);
		Intent ad = shadowOf(c).getNextStartedActivity();
		assertEquals(com.pellaTia.apptc20.activities.AdsActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("S3", ad.getStringExtra("item"));
		// Delivers the ad activity's result straight to the fragment tagged menu with RESULT_OK,
		// after which the documents section opens.
		c.getFragmentManager().findFragmentByTag("menu").onActivityResult(0, Activity.RESULT_OK, null);
		aspetta(() -> corrente(c) instanceof DocumentiCategorie);
		// Position 0 of the drawer leaves the event.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		assertTrue(c.isFinishing());
	}

	/**
	 * Depth-first walk collecting every view whose tag is a Sezione; it keeps descending into a
	 * tagged group, unlike bottoni in ProgrammaCartaceoTest.
	 */
	private static java.util.List<View> bottoniSezione(View v, java.util.List<View> trovati) {
		if (v.getTag() instanceof Sezione)
			trovati.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				bottoniSezione(((ViewGroup) v).getChildAt(i), trovati);
		return trovati;
	}

	/** Event 101 with its bottom menu, once its section buttons show. */
	private static ContainerActivity apriEventoConBottoni() throws Exception {
		// The flag is stored before the event opens, so the event is built with its bottom menu of
		// buttons.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", 0).edit()
				.putBoolean("com.pellaTia.apptc20.fMenuAppBottoni", true).commit();
		Intent scelta = new Intent(RuntimeEnvironment.getApplication(), PreLoginActivity.class).putExtra("idEvento", "101");
		Intent i = shadowOf(Robolectric.buildActivity(PreLoginActivity.class, scelta).setup().get()).getNextStartedActivity();
		final ContainerActivity c = Robolectric.buildActivity(ContainerActivity.class, i).setup().get();
		// The container can exist before its buttons; the wait needs at least one Sezione-tagged
		// view inside it.
		aspetta(() -> c.findViewById(R.id.button_container) != null && !bottoniSezione(c.findViewById(R.id.button_container), new java.util.ArrayList<>()).isEmpty());
		return c;
	}

	@Test
	public void bottomMenuSkipsAChildItemAndKeepsAButtonOfAnUnknownSection() throws Exception {
		// Adds to the server's event menu a child item of S1 and, first, a section S0 with code
		// SONDAGGI and a phone height and width; the 14 buttons expected below mean the child gets
		// none while S0 keeps one.
		String menu = AppTestSupport.cambia("101/MENU_EVENTO.xml", "<root>", "<root>\n  <item><Id>F1</Id><_ID_PADRE>S1</_ID_PADRE><Titolo>Figlio</Titolo></item>"
				+ "\n  <item><Id>S0</Id><_ID_SEZIONE_EVENTO>S0</_ID_SEZIONE_EVENTO><_COD_SEZIONE>SONDAGGI</_COD_SEZIONE><Titolo>Sondaggi</Titolo>"
				+ "<_N_ALTEZZA_PHONE>12</_N_ALTEZZA_PHONE><_N_LARGHEZZA_PHONE>50</_N_LARGHEZZA_PHONE></item>");
		try {
			final ContainerActivity c = apriEventoConBottoni();
			java.util.List<View> bottoni = bottoniSezione(c.findViewById(R.id.button_container), new java.util.ArrayList<>());
			assertEquals(14, bottoni.size());
			// The first row takes the height of its first button shown.
			assertTrue(((View) bottoni.get(0).getParent()).getLayoutParams().height > 0);
			// The unknown section's button opens nothing.
			Fragment prima = corrente(c);
			// The first button is S0's, as it was inserted first; clicking it leaves the same
			// fragment on screen.
			bottoni.get(0).performClick();
			assertTrue(corrente(c) == prima);
		} finally {
			AppTestSupport.rimetti("101/MENU_EVENTO.xml", menu);
		}
	}

	@Test
	public void eachBottomMenuSectionOpensItsScreenAndTheAdComesFirst() throws Exception {
		final ContainerActivity c = apriEventoConBottoni();
		// Expected fragment per section type; DOCUMENTI is not in the map, as its button first
		// shows the ad.
		java.util.Map<Sezione.TipoSezione, Class<?>> attesi = new java.util.HashMap<>();
		attesi.put(Sezione.TipoSezione.HOME, HomeFragment.class);
		attesi.put(Sezione.TipoSezione.INFORMAZIONI, MULTIListaFragment.class);
		attesi.put(Sezione.TipoSezione.PROGRAMMA, ProgrammaFragment.class);
		attesi.put(Sezione.TipoSezione.ESPOSITORI, EspositoriListaFragment.class);
		attesi.put(Sezione.TipoSezione.LUOGHI, LuoghiListaFragment.class);
		attesi.put(Sezione.TipoSezione.EPOSTER, EposterTopicsFragment.class);
		attesi.put(Sezione.TipoSezione.WEB, WebPageFragment.class);
		attesi.put(Sezione.TipoSezione.LIVE, LiveFragment.class);
		attesi.put(Sezione.TipoSezione.CHAT, ContattiFragment.class);
		attesi.put(Sezione.TipoSezione.FOTO_MANAGER, RollListFragment.class);
		attesi.put(Sezione.TipoSezione.TELEVOTER, TelevoterSessioneFragment.class);
		attesi.put(Sezione.TipoSezione.PROGRAMMA_CARTACEO, MenuProgrammaFragment.class);
		java.util.Set<Sezione.TipoSezione> aperti = new java.util.HashSet<>();
		for (View b : bottoniSezione(c.findViewById(R.id.button_container), new java.util.ArrayList<>())) {
			Sezione.TipoSezione tipo = ((Sezione) b.getTag()).getTipoSezione();
			b.performClick();
			if (tipo == Sezione.TipoSezione.DOCUMENTI) {
				aspetta(() -> shadowOf(c).peekNextStartedActivity() != null);
				Intent ad = shadowOf(c).getNextStartedActivity();
				assertEquals("S3", ad.getStringExtra("item"));
				// Here the ad's result goes to the fragment in container_frag rather than to the
				// one tagged menu used from the drawer.
				c.getFragmentManager().findFragmentById(R.id.container_frag).onActivityResult(0, Activity.RESULT_OK, null);
				aspetta(() -> corrente(c) instanceof DocumentiCategorie);
			} else {
				final Class<?> atteso = attesi.get(tipo);
				aspetta(() -> atteso.isInstance(corrente(c)));
			}
			aperti.add(tipo);
		}
		// containsAll ignores DOCUMENTI and any type missing from the map, so it proves that every
		// mapped type had a button that was clicked.
		assertTrue(aperti.containsAll(attesi.keySet()));
		// The bottom menu's own back button closes the event from here.
		c.findViewById(R.id.back_button).performClick();
		assertTrue(c.isFinishing());
	}
}
