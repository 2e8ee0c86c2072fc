package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.robolectric.RuntimeEnvironment;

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

	@Test
	public void bottomButtonWithAnAdOpensItsItemAfterTheAd() throws Exception {
		// First start: no flag saved yet; the settings already on the device (FileFinder's local
		// copy) ask for the bottom buttons.
		java.io.File locale = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "appMULTI/MULTIApp.xml");
		locale.getParentFile().mkdirs();
		String xml = new String(java.nio.file.Files.readAllBytes(new java.io.File(System.getProperty("stub.data", "stubs/data"),
				"appMULTI/MULTIApp.xml").toPath()), "UTF-8");
		java.nio.file.Files.write(locale.toPath(), xml.replace("<_F_MENU_BOTTONI>0", "<_F_MENU_BOTTONI>1").getBytes("UTF-8"));
		final AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		aspetta(() -> a.findViewById(R.id.button_container) != null
				&& ((ViewGroup) a.findViewById(R.id.button_container)).getChildCount() > 0);
		ViewGroup g = (ViewGroup) a.findViewById(R.id.button_container);
		bottone(g, 1).performClick();
		aspetta(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		assertEquals("2", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("item"));
		Fragment pannello = a.getFragmentManager().findFragmentById(R.id.container_frag);
		pannello.onActivityResult(0, Activity.RESULT_OK, null);
		aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MULTISchedaFragment);
	}
}
