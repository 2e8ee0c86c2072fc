package com.pellaTia.apptc20.notifiche_push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.PreLoginActivity;
import com.pellaTia.apptc20.commons.R;

/**
 * Receives the push broadcast of GcmIntentService (action <package>.GOT_PUSH) and turns its extras
 * (messaggio, idEvento, idCat, idInfo, idSurvey, idMsg) into the bundle that AppActivity reads:
 * "ids" {idCat, idInfo}, idEvento, idInfo, titolo_actionbar. Registered in the manifest, it shows
 * a notification that opens AppActivity (and the event, for an event's push); AppActivity's own
 * receiver, of higher priority, shows the push at once instead and stops the broadcast.
 */
public class PrimaryBroadcastReceiver extends BroadcastReceiver {
	static final String CANALE = "push";
	protected Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Bundle b = new Bundle();
		b.putString("titolo_actionbar", intent.getStringExtra("messaggio"));
		b.putString("idEvento", intent.getStringExtra("idEvento"));
		b.putStringArray("ids", new String[] { intent.getStringExtra("idCat"), intent.getStringExtra("idInfo") });
		for (String k : new String[] { "idInfo", "idSurvey", "idMsg" })
			if (intent.hasExtra(k))
				b.putString(k, intent.getStringExtra(k));
		if (controllaNonEssereInChat()) {
			lanciaFragment(b);
			if (isOrderedBroadcast())
				abortBroadcast();
		}
	}

	/** False while the chat the message belongs to is on screen. */
	public boolean controllaNonEssereInChat() {
		return true;
	}

	/** Shows the push as a notification whose tap opens it. */
	public void lanciaFragment(Bundle b) {
		Intent app = new Intent(context, AppActivity.class).putExtras(b);
		TaskStackBuilder stack = TaskStackBuilder.create(context).addNextIntent(app);
		if (b.getString("idEvento") != null)
			stack.addNextIntent(new Intent(context, PreLoginActivity.class).putExtras(b));
		PendingIntent pi = stack.getPendingIntent((int) System.currentTimeMillis(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CANALE, context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_DEFAULT));
		Notification n = new Notification.Builder(context, CANALE).setSmallIcon(R.drawable.informazioni)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(b.getString("titolo_actionbar")).setContentIntent(pi).setAutoCancel(true).build();
		nm.notify((int) System.currentTimeMillis(), n);
	}
}
