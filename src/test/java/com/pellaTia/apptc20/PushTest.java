/*
 * Checks the push flow under Robolectric. GcmIDListenerService sends the device's token to the
 * server for each event, together with the email saved in preferences. GcmIntentService, with the
 * app open, shows the pushed information in AppActivity and marks it read. A message for an event
 * posts one notification whose tap intents reopen AppActivity and then lead through
 * PreLoginActivity to ContainerActivity on that information.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.notifiche_push.GcmIDListenerService;
import com.pellaTia.apptc20.notifiche_push.GcmIntentService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.iid.InstanceID;

import java.util.List;

/**
 * Push: the device's token reaches the server, a message received while the app is open shows its information,
 * and the notice of an event's message, tapped, opens the event on that information.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	@Test
	public void refreshedTokenIsRegisteredOnTheServerForEachEventWithTheSavedEmail() throws Exception {
		AppActivityTest.avviaApp();
		// As the personal data save it in the app menu.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", 0).edit()
				.putString("com.pellaTia.apptc20.EMAILappMULTI", "push+tc@example.org").commit();
		// Creates the token-refresh service and sends it one start command.
		Robolectric.buildService(GcmIDListenerService.class).create().startCommand(0, 1);
		// The expected token is read back from InstanceID with the project number and the GCM
		// scope, so the test does not rest on any fixed value.
		final String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken(
				RuntimeEnvironment.getApplication().getString(R.string.project_number), "GCM", null);
		// The app's settings propagate the user, so every event's registration carries the email, as the server decodes it.
		for (final String evento : new String[] { "0", "101", "102", "103" })
			aspetta(() -> AppTestSupport.server.registrazioni.stream().anyMatch(r -> java.net.URLDecoder.decode(r).contains(
					"_ID_EVENTO=" + evento + "&_TOKEN=" + token + "&_EMAIL=push+tc@example.org&")));
	}

	@Test
	public void messageWhileTheAppIsOpenShowsItsInformation() throws Exception {
		final AppActivity a = AppActivityTest.avviaApp();
		// Carries no idEvento, unlike the message in the notice test, and is shown in the
		// AppActivity already open.
		Intent msg = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class)
				.putExtra("messaggio", "Nuovo orario").putExtra("idInfo", "502").putExtra("idCategoria", "c1");
		Robolectric.buildService(GcmIntentService.class, msg).create().startCommand(0, 1);
		aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof InformazioniDettaglioFragment
				&& "Al piano terra.".equals(((TextView) a.findViewById(R.id.scheda_contenuto)).getText().toString()));
		// The push goes to this app's receivers alone.
		assertEquals(a.getPackageName(), shadowOf(a.getApplication()).getBroadcastIntents().get(0).getPackage());
		// Showing the information also adds its id to the stored set of read information.
		assertTrue(a.getSharedPreferences("com.pellaTia.apptc20", 0)
				.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null).contains("502"));
	}

	@Test
	public void tappedNoticeOfAnEventMessageOpensTheEventOnItsInformation() throws Exception {
		Intent msg = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class)
				.putExtra("messaggio", "Wi-Fi").putExtra("idEvento", "101").putExtra("idInfo", "503");
		Robolectric.buildService(GcmIntentService.class, msg).create().startCommand(0, 1);
		// Idling the main looper lets the notification be posted before the manager's list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> notifiche = shadowOf(RuntimeEnvironment.getApplication()
				.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, notifiche.size());
		// The content intent holds several intents: the first must reopen AppActivity, and the
		// second is handed to PreLoginActivity, which then starts the event.
		Intent[] tocco = shadowOf(notifiche.get(0).contentIntent).getSavedIntents();
		assertEquals(AppActivity.class.getName(), tocco[0].getComponent().getClassName());
		Robolectric.buildActivity(PreLoginActivity.class, tocco[1]).setup();
		// Read from the application's shadow, since the started intent is looked up there and not
		// on a kept activity.
		Intent evento = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final ContainerActivity c = Robolectric.buildActivity(ContainerActivity.class, evento).setup().get();
		aspetta(() -> c.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof InformazioniDettaglioFragment
				&& "Rete: ospiti, password: congresso.".equals(((TextView) c.findViewById(R.id.scheda_contenuto)).getText().toString()));
	}
}
