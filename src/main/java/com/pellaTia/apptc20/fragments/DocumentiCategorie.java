/*
 * Lists the DOCUMENTI items, narrowed to one session when the idSessione argument is given. A tap
 * downloads the item's PDF into the cache folder pdf and passes it to an app that views
 * application/pdf.
 */
package com.pellaTia.apptc20.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;

/**
 * The event's documents (file DOCUMENTI; with argument idSessione only that session's, by
 * _ID_SESSIONE): a tap downloads the PDF Src to the cache and hands it to a viewer.
 */
public class DocumentiCategorie extends SectionFragment {

	@Override
	protected String getSegnaposto() {
		return "DOCUMENTI";
	}

	@Override
	protected void mostraLista(WauXMLDomParser parser) {
		String idSessione = getArguments() == null ? null : getArguments().getString("idSessione");
		try {
			super.mostraLista(idSessione == null ? parser : filtra(parser, "_ID_SESSIONE", idSessione));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	@Override
	protected void onItemScelto(WauXMLDomParser p, Node n, int position) {
		String src = Html.fromHtml(testo(p, n, "Src")).toString();
		new HttpToFileTask(getActivity().getCacheDir().getAbsolutePath() + File.separator + "pdf",
				"doc_" + p.getItemId(n) + ".pdf", getActivity(), false) {
			@Override
			protected void doWithFile(File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ContainerActivity.handleException(e);
				}
			}
		}.execute(src.startsWith("http") ? src : getResources().getString(R.string.indirizzo) + src);
	}
}
