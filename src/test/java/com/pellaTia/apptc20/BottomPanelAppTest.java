package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app menu as bottom buttons (fMenuAppBottoni): an item with an ad opens after the ad. */
@RunWith(RobolectricTestRunner.class)
public class BottomPanelAppTest {

	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	private static View bottone(ViewGroup g, Object tag) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (tag.equals(v.getTag()))
				return v;
			if (v instanceof ViewGroup && bottone((ViewGroup) v, tag) != null)
				return bottone((ViewGroup) v, tag);
		}
		return null;
	}

	/** First start: no flag saved yet; the settings already on the device (FileFinder's local copy) ask for the bottom buttons. */
	private static ActivityController<AppActivity> avviaConBottoni() throws Exception {
		java.io.File locale = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "appMULTI/MULTIApp.xml");
		locale.getParentFile().mkdirs();
		String xml = new String(java.nio.file.Files.readAllBytes(new java.io.File(System.getProperty("stub.data", "stubs/data"),
				"appMULTI/MULTIApp.xml").toPath()), "UTF-8");
		java.nio.file.Files.write(locale.toPath(), xml.replace("<_F_MENU_BOTTONI>0", "<_F_MENU_BOTTONI>1").getBytes("UTF-8"));
		ActivityController<AppActivity> avvio = Robolectric.buildActivity(AppActivity.class).setup();
		final AppActivity a = avvio.get();
		aspetta(() -> a.findViewById(R.id.button_container) != null
				&& ((ViewGroup) a.findViewById(R.id.button_container)).getChildCount() > 0);
		return avvio;
	}

	/** Taps the item with an ad; returns the ad's item. */
	private static String toccaConPubblicita(final AppActivity a) throws Exception {
		bottone((ViewGroup) a.findViewById(R.id.button_container), 1).performClick();
		aspetta(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("item");
	}

	@Test
	public void bottomButtonWithAnAdOpensItsItemAfterTheAd() throws Exception {
		ActivityController<AppActivity> avvio = avviaConBottoni();
		final AppActivity a = avvio.get();
		assertEquals("2", toccaConPubblicita(a));
		Fragment pannello = a.getFragmentManager().findFragmentById(R.id.container_frag);
		pannello.onActivityResult(0, Activity.RESULT_OK, null);
		aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MULTISchedaFragment);
		// Chosen again under the ad, and the app closed before it came back: nothing is left waiting for the item to show.
		toccaConPubblicita(a);
		avvio.pause().stop();
		pannello.onActivityResult(0, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		avvio.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void adResultReachingAPanelStillLoadingItsButtonsIsLeft() throws Exception {
		ActivityController<AppActivity> avvio = avviaConBottoni();
		toccaConPubblicita(avvio.get());
		// The app is made again while the ad shows (say, the screen turned), and its buttons have not loaded yet.
		ShadowPausedAsyncTask.overrideExecutor(compito -> {});
		avvio.recreate();
		avvio.get().getFragmentManager().findFragmentById(R.id.container_frag).onActivityResult(0, Activity.RESULT_OK, null);
		assertTrue(avvio.get().getFragmentManager().findFragmentById(R.id.fragment_container) == null);
	}
}
