/*
 * Loads the ad list named by the "tipo" extra through FileFinder, so a copy already on disk is
 * used without asking the server. It keeps the ads that match the "item" extra and the two date
 * fields, then shows the first one's title. A second FileFinder fetches the image named by its
 * Src. If the list cannot be had or nothing matches, the screen keeps only its close button.
 */
package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;

/**
 * Shows the ad of the extras: the first ad of the list "tipo" (ADVERTISING_APP or
 * ADVERTISING_EVENTO) for the item "item" that is valid today, its title and image. Closing it
 * returns RESULT_OK, so the caller goes on; Back returns RESULT_CANCELED.
 */
public class AdsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheda_layout);
		// Final because the anonymous task below reads it after onCreate has returned.
		final String item = getIntent().getStringExtra("item");
		Button chiudi = new Button(this);
		chiudi.setText(R.string.chiudi);
		chiudi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		((android.view.ViewGroup) findViewById(R.id.scheda_pulsanti)).addView(chiudi);
		new FileFinder(this) {
			@Override
			protected void onPostExecute(File result) {
				if (result == null)
					return;
				try {
					WauXMLDomParser p = new WauXMLDomParser(new FileInputStream(result));
					// Filters by _D_INIZIO/_D_FINE and by _ID_ITEM equal to item; getItemsLength
					// and getItems below are read after this filter.
					p.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", item);
					if (p.getItemsLength() == 0)
						return;
					Node ad = p.getItems().item(0);
					Node titolo = p.getChildWithName(ad, "Titolo");
					if (titolo != null)
						((TextView) findViewById(R.id.scheda_titolo)).setText(Html.fromHtml(titolo.getTextContent()).toString());
					Node src = p.getChildWithName(ad, "Src");
					// The Src text is decoded the same way and resolved as OnlineFinder resolves
					// any single parameter, so a relative url is stored under filesDir/ID_EVENTO
					// and reused once present.
					if (src != null)
						new FileFinder(AdsActivity.this) {
							@Override
							protected void onPostExecute(File img) {
								if (img != null)
									((ImageView) findViewById(R.id.scheda_img)).setImageBitmap(BitmapFactory.decodeFile(img.getAbsolutePath()));
							}
						}.execute(Html.fromHtml(src.getTextContent()).toString());
				} catch (Exception e) {
					// A parse or file error becomes a toast and a log entry; the activity stays
					// open.
					ContainerActivity.handleException(e);
				}
			}
		}.execute(getIntent().getStringExtra("tipo"));
	}
}
