/*
 * Shows a title, an HTML body and an optional image. onViewCreated takes them from the arguments,
 * and subclasses call mostra with their own values. The image is fetched asynchronously with
 * FileFinder and set when the file arrives.
 */
package com.pellaTia.apptc20.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;

import java.io.File;

/**
 * A card (layout scheda_layout): the arguments Titolo, Contenuto (HTML) and url, an image
 * relative to the server.
 */
public class MULTISchedaFragment extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.scheda_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle b = getArguments() == null ? new Bundle() : getArguments();
		mostra(view, b.getString("Titolo"), b.getString("Contenuto"), b.getString("url"));
	}

	/** url: the image relative to the server, or its local path and its whole remote url. */
	protected void mostra(View view, String titolo, String contenuto, String... url) {
		((TextView) view.findViewById(R.id.scheda_titolo)).setText(titolo == null ? "" : Html.fromHtml(titolo).toString());
		((TextView) view.findViewById(R.id.scheda_contenuto)).setText(contenuto == null ? "" : Html.fromHtml(contenuto));
		final ImageView iv = (ImageView) view.findViewById(R.id.scheda_img);
		// Only the last value is checked, so mostra(view, t, c, (String) null) gives a one-element
		// array holding null and shows no image.
		String immagine = url[url.length - 1];
		if (immagine != null && !immagine.isEmpty())
			new FileFinder(getActivity()) {
				@Override
				protected void onPostExecute(File result) {
					// If no file is found, the layout's image stays as it is.
					if (result != null)
						iv.setImageBitmap(BitmapFactory.decodeFile(result.getAbsolutePath()));
				}
			}.execute(url.length > 1 ? url : new String[] { Html.fromHtml(immagine).toString() });
	}
}
