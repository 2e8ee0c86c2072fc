/*
 * Builds, but does not show, the personal-data dialog. The constructor resolves the file and the
 * email preference key from isApp and idEvento, fills the four fields from the file when it
 * exists, and sets Save to rewrite the whole file and the preference. The arrays campi and tag are
 * paired by index, and the email is at index 3.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The personal-data dialog (layout dati_personali): name, surname, username and email, saved as
 * the single item of dati_utente.xml, in filesDir for the app menu or in filesDir/idEvento for an
 * event, where the web links read them. The email is also kept in the EMAIL preference of the app
 * (appMULTI) or of the event. With annullabile the dialog has a cancel button.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {
	/**
	 * The app's file sits directly in filesDir, an event's in filesDir/idEvento; both are named
	 * dati_utente.xml.
	 */
	private final File file;
	/**
	 * For event 12 this is com.pellaTia.apptc20.EMAIL12, for the app
	 * com.pellaTia.apptc20.EMAILappMULTI.
	 */
	private final String chiaveEmail;

	public AlertDialogBuilder(final Context context, boolean isApp, String codApp, Boolean annullabile, String idEvento) {
		super(context);
		// A null idEvento falls back to the current event, or to appMULTI when none is set; with
		// isApp the id is not used for the path.
		if (idEvento == null)
			idEvento = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
					.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		file = isApp ? new File(context.getFilesDir(), "dati_utente.xml")
				: new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "dati_utente.xml");
		chiaveEmail = "com.pellaTia.apptc20.EMAIL" + (isApp ? "appMULTI" : idEvento);
		final View view = LayoutInflater.from(context).inflate(R.layout.dati_personali, null);
		final int[] campi = { R.id.dati_nome, R.id.dati_cognome, R.id.dati_username, R.id.dati_email };
		final String[] tag = { "_NOME", "_COGNOME", "_USERNAME", "_EMAIL" };
		if (file.exists()) {
			try {
				WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(file));
				// Only the first item is read, the one Save writes.
				Node item = p.getItems().item(0);
				for (int i = 0; i < campi.length; i++) {
					Node n = p.getChildWithName(item, tag[i]);
					if (n != null)
						((EditText) view.findViewById(campi[i])).setText(Html.fromHtml(n.getTextContent()).toString());
				}
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}
		}
		setTitle(R.string.dati_personali);
		setView(view);
		setPositiveButton(R.string.salva, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The whole file is rebuilt on each save with a fixed Id of 1, never merged with
				// what was there.
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><item><Id>1</Id>");
				String email = "";
				for (int i = 0; i < campi.length; i++) {
					String valore = ((EditText) view.findViewById(campi[i])).getText().toString().trim();
					if (i == 3)
						email = valore;
					// htmlEncode escapes characters such as <, > and &, so typed text cannot break
					// the XML.
					xml.append('<').append(tag[i]).append('>').append(TextUtils.htmlEncode(valore))
							.append("</").append(tag[i]).append('>');
				}
				xml.append("</item></root>");
				try {
					// The event's folder may not exist yet before its first download or save.
					file.getParentFile().mkdirs();
					Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					w.write(xml.toString());
					w.close();
					SharedPreferences.Editor ed = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit();
					// An empty email removes the key, so the key is only ever present with a
					// non-empty value.
					if (email.isEmpty())
						ed.remove(chiaveEmail);
					else
						ed.putString(chiaveEmail, email);
					ed.commit();
				} catch (Exception e) {
					// A failed write or preference save is reported, and the dialog closes anyway,
					// as the positive button does by default.
					ContainerActivity.handleException(e);
				}
			}
		});
		// The parameter is a Boolean object, so null is treated as false and gives no cancel
		// button.
		if (annullabile != null && annullabile)
			setNegativeButton(android.R.string.cancel, null);
	}
}
