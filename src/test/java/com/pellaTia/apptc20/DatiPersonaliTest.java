/*
 * Drives the personal-data dialog of AppActivity under Robolectric and checks where its values end
 * up. It types a name, surname and email, confirms, and checks that the email is saved in shared
 * preferences and that the first app-menu item loads a web page whose URL carries all three
 * values, URL-encoded. A second round empties the email, then checks that its preference key is
 * removed and that the URL's user parameter is left empty.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.WebPageFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The personal data saved in their dialog fill the placeholders of a web item's URL. */
@RunWith(RobolectricTestRunner.class)
public class DatiPersonaliTest {

	/**
	 * Runs once before the class's tests; the URL asserted below points at a local host and port.
	 */
	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	@Test
	public void savedPersonalDataReachTheWebItemsUrl() throws Exception {
		final AppActivity a = AppActivityTest.avviaApp();
		// onDatiPressed shows the dialog, which ShadowAlertDialog then returns as the latest
		// dialog shown.
		a.onDatiPressed(true);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dati_nome)).setText("Anna Maria");
		((EditText) d.findViewById(R.id.dati_cognome)).setText("Rossi");
		((EditText) d.findViewById(R.id.dati_email)).setText("anna@example.org");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click left queued on the main thread, before
		// the preference is read.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("anna@example.org", a.getSharedPreferences("com.pellaTia.apptc20", 0).getString("com.pellaTia.apptc20.EMAILappMULTI", ""));
		ListView l = AppActivityTest.menu(a);
		// Position 0 of the menu adapter is the web item; its row view is built afresh from the
		// adapter for the click.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebPageFragment);
		// The expected query shows the encoding: the space in the first name becomes '+', and the
		// '@' in the email becomes '%40'.
		assertEquals("http://127.0.0.1:18642/web/index.html?app=TC20&nome=Anna+Maria&cognome=Rossi&user=anna%40example.org",
				org.robolectric.Shadows.shadowOf((android.webkit.WebView) a.getFragmentManager().findFragmentById(R.id.fragment_container).getView()).getLastLoadedUrl());
		// Saved again with the email emptied: the dialog shows what was saved, the email is forgotten.
		a.onDatiPressed(true);
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Anna Maria", ((EditText) d.findViewById(R.id.dati_nome)).getText().toString());
		((EditText) d.findViewById(R.id.dati_email)).setText(" ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(a.getSharedPreferences("com.pellaTia.apptc20", 0).contains("com.pellaTia.apptc20.EMAILappMULTI"));
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		// With no saved email, the user parameter is still appended, with nothing after its '='.
		aspetta(() -> org.robolectric.Shadows.shadowOf((android.webkit.WebView) a.getFragmentManager().findFragmentById(R.id.fragment_container).getView()).getLastLoadedUrl().endsWith("user="));
	}
}
