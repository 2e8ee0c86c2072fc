/*
 * Robolectric tests that start AppActivity against the shared stub server. They check the menu
 * read from it, that server changes reach an open app and a later start, that a hidden menu button
 * stays hidden, and that an item with an ad opens after the ad. The menu and startup helpers are
 * shared with the other test classes, and every wait goes through aspetta.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@BeforeClass
	public static void avvia() throws Exception {
		// The server starts once; later calls return the one already running.
		AppTestSupport.server();
	}

	static ListView menu(Activity a) {
		Fragment f = a.getFragmentManager().findFragmentById(R.id.fragment_container);
		// Null until the container holds a ListFragment with its adapter set, so waiting on a
		// non-null result waits for the loaded menu.
		return f instanceof ListFragment && ((ListFragment) f).getListAdapter() != null ? ((ListFragment) f).getListView() : null;
	}

	static AppActivity avviaApp() throws Exception {
		return avvioApp().get();
	}

	/** The app started, with the controller that takes it through its lifecycle. */
	static org.robolectric.android.controller.ActivityController<AppActivity> avvioApp() throws Exception {
		final org.robolectric.android.controller.ActivityController<AppActivity> avvio = Robolectric.buildActivity(AppActivity.class).setup();
		// setup takes the activity through create, start and resume, but the menu fills later, so
		// the wait is for at least one row.
		aspetta(() -> menu(avvio.get()) != null && menu(avvio.get()).getAdapter().getCount() > 0);
		return avvio;
	}

	@Test
	public void startListsTheAppMenuFromTheServer() throws Exception {
		AppActivity a = avviaApp();
		ListView l = menu(a);
		// The stub menu has eight items, and the title of row 0 must match.
		assertEquals(8, l.getAdapter().getCount());
		assertEquals("Sito dell'app", ((android.widget.TextView) l.getAdapter().getView(0, null, l)
				.findViewById(R.id.menu_multi_list_item_title)).getText().toString());
		// The app code read from the server must be saved in the shared preferences.
		assertEquals("TC20", a.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.COD_APP", ""));
	}

	@Test
	public void changesOnTheServerReachTheOpenMenuAndTheNextStart() throws Exception {
		// Clears the watcher singleton so the new one is bound to this test's application.
		AppTestSupport.nuovaCentrale();
		org.robolectric.android.controller.ActivityController<AppActivity> avvio = Robolectric.buildActivity(AppActivity.class).setup();
		final AppActivity a = avvio.get();
		// The local copy of AGGIORNAMENTI.xml marks the first fetch as done, so the edits below
		// come after it.
		aspetta(() -> menu(a) != null && new java.io.File(a.getFilesDir(), "appMULTI/AGGIORNAMENTI.xml").isFile());
		// Inserted before the closing root tag, this makes a ninth item.
		String voce = "<item><Id>9</Id><_ID_ITEM>9</_ID_ITEM><Titolo>Novità</Titolo><_TIPO>WEB</_TIPO></item>\n</root>";
		// Each cambia returns the file as it was, which the finally block writes back.
		String menu = AppTestSupport.cambia("appMULTI/MULTIMenu.xml", "</root>", voce);
		String app = AppTestSupport.cambia("appMULTI/MULTIApp.xml", "#1565C0", "#C62828");
		String versioni = AppTestSupport.cambia("appMULTI/AGGIORNAMENTI.xml", "<_VERSIONE>1", "<_VERSIONE>2");
		try {
			// Moves the main looper clock forward by the watcher's interval so its next check
			// runs.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
					com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati.INTERVALLO));
			// The open menu must reach nine rows, and the new background colour must be stored.
			aspetta(() -> menu(a) != null && menu(a).getAdapter().getCount() == 9 && android.graphics.Color.parseColor("#C62828")
					== a.getSharedPreferences("com.pellaTia.apptc20", 0).getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0));
			// Changed while the app is closed: the next start shows it.
			avvio.pause().stop().destroy();
			// These edits happen with no activity alive, giving a tenth item and a higher version.
			AppTestSupport.cambia("appMULTI/MULTIMenu.xml", "</root>", voce.replace(">9<", ">10<"));
			AppTestSupport.cambia("appMULTI/AGGIORNAMENTI.xml", "<_VERSIONE>2</_VERSIONE></item>\n</root>", "<_VERSIONE>3</_VERSIONE></item>\n</root>");
			AppTestSupport.nuovaCentrale();
			final AppActivity b = Robolectric.buildActivity(AppActivity.class).setup().get();
			aspetta(() -> menu(b) != null && menu(b).getAdapter().getCount() == 10);
		} finally {
			// Restores the shared server data so other tests see the original files.
			AppTestSupport.rimetti("appMULTI/MULTIMenu.xml", menu);
			AppTestSupport.rimetti("appMULTI/MULTIApp.xml", app);
			AppTestSupport.rimetti("appMULTI/AGGIORNAMENTI.xml", versioni);
		}
	}

	@Test
	public void hiddenPersonalDataButtonDoesNotShow() throws Exception {
		// Writes the device's local settings with the hide flag set to 1 before the app starts.
		java.io.File locale = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "appMULTI/MULTIApp.xml");
		locale.getParentFile().mkdirs();
		String xml = new String(java.nio.file.Files.readAllBytes(new java.io.File(AppTestSupport.dati, "appMULTI/MULTIApp.xml").toPath()), "UTF-8");
		java.nio.file.Files.write(locale.toPath(), xml.replace("<_F_NASCONDI_DATI_PERSONALI>0", "<_F_NASCONDI_DATI_PERSONALI>1").getBytes("UTF-8"));
		AppActivity a = avviaApp();
		android.view.Menu barra = new org.robolectric.fakes.RoboMenu(a);
		// Builds the options menu into a RoboMenu the way the framework would.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, barra);
		assertTrue(!barra.findItem(R.id.btn_section).isVisible());
	}

	@Test
	public void itemWithAnAdOpensAfterTheAd() throws Exception {
		final AppActivity a = avviaApp();
		ListView l = menu(a);
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
		aspetta(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// Row 1 must start the ad for a result, carrying item "2".
		Intent ad = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AdsActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("2", ad.getStringExtra("item"));
		Fragment lista = a.getFragmentManager().findFragmentById(R.id.fragment_container);
		// Passing RESULT_OK to the list fragment acts as the end of the ad, after which the item's
		// screen must show content that contains "congressi".
		lista.onActivityResult(0, Activity.RESULT_OK, null);
		aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MULTISchedaFragment);
		assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getString("Contenuto").contains("congressi"));
	}
}
