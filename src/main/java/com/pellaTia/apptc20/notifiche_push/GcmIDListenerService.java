package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.pellaTia.apptc20.commons.R;

import java.io.IOException;

/**
 * Runs when the instance ID token is refreshed: it stores the new token and registers it with the
 * server again.
 */
public class GcmIDListenerService extends InstanceIDListenerService {
	private final static String ID_PUSH_KEY="ID_PUSH";

	@Override
	public void onTokenRefresh() {
		//Richiede un nuovo id all' avvenuto refresh. 
		Log.i("PUSH","on Token");
		InstanceID instanceID = InstanceID.getInstance(this.getApplicationContext());
		// This is the same preferences file that GestoreSottoscrizioni reads, so getIdPush finds
		// the token stored here.
		SharedPreferences prefsSottoscrizioni= getApplicationContext().getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
		try {
			String idPush =instanceID.getToken(getApplicationContext().getResources().getString(R.string.project_number), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			
			//registra l'idpush per utilizzi successivi
			SharedPreferences.Editor ed= prefsSottoscrizioni.edit();
			ed.putString(ID_PUSH_KEY, idPush);
			ed.commit();
			
			// passa l'id al server in quanto potrebbe essere nuovo
			GestoreSottoscrizioni gestore = new GestoreSottoscrizioni(getApplicationContext());
			// The event and its email are read where the app writes them, the email under the
			// event's own key (appMULTI in the app menu). registraIdPush treats "0" like
			// "appMULTI", so the multi-event path still runs.
			SharedPreferences prefsApp= getApplicationContext().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
			String idEvento= prefsApp.getString("com.pellaTia.apptc20.ID_EVENTO", "");
			String mail= prefsApp.getString("com.pellaTia.apptc20.EMAIL"+idEvento, "");
			if (idEvento.equals("appMULTI"))
				idEvento="0";
			gestore.registraIdPush(idEvento,mail);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
