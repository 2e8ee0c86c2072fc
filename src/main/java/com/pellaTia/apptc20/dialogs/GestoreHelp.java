/*
 * Finds the HELP.xml of an event folder, given its local path and its server address, and shows
 * one screen's help texts in a dialog. Items whose _COD_SEZIONE equals codSezione are counted in
 * file order, and from the pagina-th match on each one's _TESTO is appended as HTML followed by
 * <br/>. The dialog shows only when some text was collected.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;

/**
 * Shows the help of a screen: the items of the HELP file (of the event, or of the app for event
 * "0") whose _COD_SEZIONE is the screen's code, from page pagina on (1 is the first).
 */
public class GestoreHelp {

	public static void creaDialogHelp(String idEvento, final Context context, final String codSezione, final String pagina) {
		// Event "0" reads the app folder appMULTI, and any other id is itself the folder name,
		// e.g. "12" gives files/12/HELP.xml and indirizzo + "12/HELP.xml".
		String cartella = "0".equals(idEvento) ? "appMULTI" : idEvento;
		new FileFinder(context) {
			@Override
			protected void onPostExecute(File result) {
				if (result == null)
					return;
				try {
					WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(result));
					StringBuilder testo = new StringBuilder();
					int trovati = 0;
					for (int i = 0; i < p.getItemsLength(); i++) {
						Node n = p.getItems().item(i);
						Node cod = p.getChildWithName(n, "_COD_SEZIONE");
						// trovati grows only on a matching item, since && stops before ++. With
						// pagina "2" the first match (trovati 1) is skipped and the second and all
						// later ones are kept.
						if (cod != null && codSezione.equals(cod.getTextContent())
								&& ++trovati >= Integer.parseInt(pagina))
							testo.append(p.getChildWithName(n, "_TESTO").getTextContent()).append("<br/>");
					}
					if (testo.length() > 0)
						new AlertDialog.Builder(context).setTitle(R.string.help)
								.setMessage(Html.fromHtml(testo.toString()))
								.setNeutralButton(R.string.dialog_ok, null).show();
				} catch (Exception e) {
					// Any failure here, including a pagina that is not a number, shows no dialog.
					ContainerActivity.handleException(e);
				}
			}
		}.execute(context.getFilesDir().getAbsolutePath() + File.separator + cartella + File.separator + "HELP.xml",
				context.getResources().getString(R.string.indirizzo) + cartella + "/HELP.xml");
	}
}
