package com.pellaTia.apptc20.notifiche_push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pellaTia.apptc20.commons.R;

/**
 * Class to send notification started from a GCM ( google cloud messages) server
 * @see GestoreSottoscrizioni GestoreSottoscrizioni
 */
public class GcmIntentService extends GcmListenerService {

	@Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    
	/**
	 * Empty payloads are ignored. A non-empty payload is expected to carry "messaggio", because
	 * contains is called on it directly.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		GoogleCloudMessaging.getInstance(GcmIntentService.this);
		Log.i("PUSH","on Message received");
		if (!data.isEmpty()){
			Log.i("PUSH","Data Not empty");
			String msg = data.getString("messaggio");
			// This fixed server text is replaced with the localized push_informazione string.
			if (msg.contains("ti ha inviato una nuova informazione"))
				msg=this.getResources().getString(R.string.push_informazione);
			String idCat=data.getString("idCategoria");
			String idInfo=data.getString("idInfo");
			String idEvento=data.getString("idEvento");
			String idSurvey=data.getString("idSurvey");
			String idMsg=data.getString("idMsg");
			inviaNotifica(msg,idCat,idInfo,idEvento,idSurvey,idMsg);
		}
		Log.i("PUSH","end");
	}

	/**
	 * send an ordered broadcast with details about a notification
	 */
	private void inviaNotifica(String messaggio,String idCat,String idInfo,String idEvento,String idSurvey,String idMsg) {
		Log.i("PUSH","invia notifica");
		// The action is scoped by package, e.g. "<package>.GOT_PUSH", and the broadcast reaches only
		// this app's receivers.
		Intent responseIntent = new Intent(getApplication().getPackageName()+".GOT_PUSH").setPackage(getPackageName());
		responseIntent.putExtra("messaggio", messaggio);
		responseIntent.putExtra("idEvento", idEvento);
		responseIntent.putExtra("idCat", idCat);
		// idEvento and idCat are always put, even when null. The other three ids are put only when
		// present, so receivers can test hasExtra for them.
		if (idInfo!=null)
			responseIntent.putExtra("idInfo", idInfo);
		if (idSurvey!=null)
			responseIntent.putExtra("idSurvey", idSurvey);
		if (idMsg!=null)
			responseIntent.putExtra("idMsg", idMsg);
		Log.i("PUSH","To send broadcast");
		// Ordered delivery lets higher-priority receivers handle the push first and abort it.
		sendOrderedBroadcast(responseIntent, null);
	}
}
