package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AppActivity;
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

/** Push: the device's token reaches the server, and a message received while the app is open shows its information. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@BeforeClass
	public static void avvia() throws Exception {
		AppTestSupport.server();
	}

	@Test
	public void refreshedTokenIsRegisteredOnTheServer() throws Exception {
		Robolectric.buildService(GcmIDListenerService.class).create().startCommand(0, 1);
		final String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken(
				RuntimeEnvironment.getApplication().getString(R.string.project_number), "GCM", null);
		aspetta(() -> AppTestSupport.server.registrazioni.stream().anyMatch(r -> r.contains("_TOKEN=" + token)));
	}

	@Test
	public void messageWhileTheAppIsOpenShowsItsInformation() throws Exception {
		final AppActivity a = AppActivityTest.avviaApp();
		Intent msg = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class)
				.putExtra("messaggio", "Nuovo orario").putExtra("idInfo", "502").putExtra("idCategoria", "c1");
		Robolectric.buildService(GcmIntentService.class, msg).create().startCommand(0, 1);
		aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof InformazioniDettaglioFragment
				&& "Al piano terra.".equals(((TextView) a.findViewById(R.id.scheda_contenuto)).getText().toString()));
		assertTrue(a.getSharedPreferences("com.pellaTia.apptc20", 0)
				.getStringSet("com.pellaTia.apptc20.ELENCO_INFO_LETTE", null).contains("502"));
	}
}
