/*
 * Starts a fresh app before each test, taps a menu row by position and checks the screen or intent
 * that follows. Rows 0 to 7 are the stub menu's web, ad, events, list, information, places, video
 * and photo items. tocca waits for the rows, taps one, then waits for the expected fragment and
 * for its adapter if it is a list. avviata waits for the next activity the app starts and takes
 * it.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Each type of app-menu item, tapped in AppActivity's menu, opens its screen (ClickAppMultiExecutor.clicca). */
@RunWith(RobolectricTestRunner.class)
public class AppMenuItemsTest {
	private AppActivity a;
	/**
	 * Kept so a test can pause, resume or recreate the activity.
	 */
	private ActivityController<AppActivity> avvio;

	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	@Before
	public void app() throws Exception {
		// Returns only once the menu has rows.
		avvio = AppActivityTest.avvioApp();
		a = avvio.get();
	}

	private Fragment corrente() {
		return a.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps row i of the list on screen and waits for the screen of the given class. */
	private <T> T tocca(int i, final Class<T> atteso) throws Exception {
		// The current screen must be a ListFragment, or this cast throws.
		ListView l = ((ListFragment) corrente()).getListView();
		// The adapter may fill after the screen appears, so row i is awaited before it is tapped.
		aspetta(() -> l.getAdapter() != null && l.getAdapter().getCount() > i);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		aspetta(() -> atteso.isInstance(corrente()));
		// If the new screen is a list, this waits for its adapter so a following tocca can tap a
		// row.
		aspetta(() -> !(corrente() instanceof ListFragment) || ((ListFragment) corrente()).getListAdapter() != null);
		return atteso.cast(corrente());
	}

	private Intent avviata() throws Exception {
		// peek leaves the intent in place; get removes it, so a later call sees the next one.
		aspetta(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void webItemOpensItsPageWithThePlaceholdersFilled() throws Exception {
		String url = shadowOf((android.webkit.WebView) tocca(0, WebPageFragment.class).getView()).getLastLoadedUrl();
		// The app code fills its placeholder, the names are empty and the user is NO_LOGIN, as no
		// one has logged in.
		assertEquals("http://127.0.0.1:18642/web/index.html?app=TC20&nome=&cognome=&user=NO_LOGIN", url);
	}

	@Test
	public void eventsItemListsTheEventsOfItsCategoryAndOpensOne() throws Exception {
		// The events item lists two events, and the second must open PreLoginActivity with
		// idEvento 102.
		EventiMultiFragment f = tocca(2, EventiMultiFragment.class);
		assertEquals(2, f.getListAdapter().getCount());
		f.getListView().performItemClick(f.getListAdapter().getView(1, null, f.getListView()), 1, 1);
		Intent i = avviata();
		assertEquals(PreLoginActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("102", i.getStringExtra("idEvento"));
	}

	@Test
	public void listItemShowsItsChildrenWhichOpenAsMenuItems() throws Exception {
		// Child 1 of the list item must open the web address outside the app through ACTION_VIEW.
		MULTIListaFragment f = tocca(3, MULTIListaFragment.class);
		assertEquals(2, f.getListAdapter().getCount());
		f.getListView().performItemClick(f.getListAdapter().getView(1, null, f.getListView()), 1, 1);
		Intent i = avviata();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1:18642/web/index.html", i.getDataString());
	}

	@Test
	public void pdfItemIsDownloadedAndHandedToAViewer() throws Exception {
		MULTIListaFragment f = tocca(3, MULTIListaFragment.class);
		// Child 0 is the PDF, whose downloaded file must be non-empty.
		f.getListView().performItemClick(f.getListAdapter().getView(0, null, f.getListView()), 0, 0);
		Intent i = avviata();
		assertEquals("application/pdf", i.getType());
		assertTrue(new java.io.File(i.getData().getPath()).length() > 0);
	}

	@Test
	public void informationItemLeadsFromCategoryToDetail() throws Exception {
		tocca(4, InformazioniCategorieFragment.class);
		// Category 0 has two entries; entry 1 opens its detail, whose title becomes the action bar
		// title.
		MULTIListaFragment cat = tocca(0, MULTIListaFragment.class);
		assertEquals(2, cat.getListAdapter().getCount());
		InformazioniDettaglioFragment d = tocca(1, InformazioniDettaglioFragment.class);
		assertEquals("Al piano terra.", d.getArguments().getString("_V_CORPO"));
		aspetta(() -> "Guardaroba".equals(a.getActionBar().getTitle().toString()));
		// Back as Activity.onBackPressed does it (Robolectric's shadow of it only finishes).
		a.getFragmentManager().popBackStackImmediate();
		// Going back must show the same category fragment and put its title back.
		aspetta(() -> corrente() == cat && "Orari".equals(a.getActionBar().getTitle().toString()));
	}

	@Test
	public void placesItemOpensAPlaceWithItsMapAndPlan() throws Exception {
		tocca(5, LuoghiListaFragment.class);
		LuoghiSpecificaFragment f = tocca(0, LuoghiSpecificaFragment.class);
		assertEquals("45.46", f.getArguments().getString("lat"));
		android.view.ViewGroup pulsanti = (android.view.ViewGroup) f.getView().findViewById(R.id.scheda_pulsanti);
		// The place screen has two buttons, and the first opens the map.
		assertEquals(2, pulsanti.getChildCount());
		pulsanti.getChildAt(0).performClick();
		aspetta(() -> corrente() instanceof LuoghiMappaFragment);
		android.view.View mappa = corrente().getView();
		assertEquals("Sede", ((android.widget.TextView) mappa.findViewById(R.id.scheda_titolo)).getText().toString());
		assertEquals("geo:45.46,9.19", ((android.widget.TextView) mappa.findViewById(R.id.scheda_contenuto)).getText().toString());
		// Tapping the map view must start an activity on the same geo address.
		mappa.performClick();
		assertEquals("geo:45.46,9.19", avviata().getDataString());
	}

	@Test
	public void videoItemPlaysTheServersFile() throws Exception {
		PlayerFragment p = tocca(6, PlayerFragment.class);
		assertEquals("http://127.0.0.1:18642/video/saluti.mp4", p.getArguments().getString("indirizzo"));
	}

	private boolean fotoMostrata() {
		// True once the image view holds a BitmapDrawable with a bitmap, that is, once the photo
		// has loaded.
		android.graphics.drawable.Drawable d = ((ImageView) corrente().getView().findViewById(R.id.SingleView)).getDrawable();
		return d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void photoItemOpensThePagerOnItsPhotos() throws Exception {
		tocca(7, PhotoPager2.class);
		// The title shows the position as "1 di 3".
		aspetta(() -> a.getActionBar().getTitle().toString().equals("1 di 3"));
		aspetta(this::fotoMostrata);
		// Back from another app, the photo shows again.
		avvio.pause().resume();
		aspetta(this::fotoMostrata);
		// Made again from its saved state (the screen turned), the pager keeps the app running.
		avvio.recreate();
		// recreate replaces the activity, so the check reads avvio.get() instead of the field a.
		assertTrue(avvio.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PhotoPager2);
	}

	private void condividi() {
		Menu barra = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, barra);
		((RoboMenuItem) barra.findItem(R.id.menu_item_share)).click();
	}

	@Test
	public void sharedPhotoGoesToAnotherAppUnlessThePagerWasLeft() throws Exception {
		// Left before the image is ready: nothing is shared.
		tocca(7, PhotoPager2.class);
		// Runs AsyncTask work on the calling thread until the executor is reset with null.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		condividi();
		a.getFragmentManager().popBackStackImmediate();
		// Runs whatever the pop left on the main looper; no activity may start.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(a).getNextStartedActivity() == null);
		ShadowPausedAsyncTask.overrideExecutor(null);
		tocca(7, PhotoPager2.class);
		// With the default executor, the share must send the photo as EXTRA_STREAM.
		condividi();
		Intent invio = avviata();
		assertEquals(Intent.ACTION_SEND, invio.getAction());
		assertTrue(invio.getParcelableExtra(Intent.EXTRA_STREAM) != null);
	}
}
