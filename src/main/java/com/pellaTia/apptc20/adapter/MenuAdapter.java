/*
 * Binds menu items parsed from XML to list rows, adding an optional thumbnail to each row and,
 * when isInfo is set, a count badge. getView lets the parent adapter build the row and starts a
 * background load of the item's ThumbSrc image. It then counts the leaf items under the node with
 * countInfo. The count and their read state decide the badge's text and style, drawn in a main
 * color read once from shared preferences in the constructor.
 */
package com.pellaTia.apptc20.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuAdapter extends WauXMLAdapter {

	/**
	 * When left null, countInfo loads the read ids from shared preferences the first time it
	 * checks a leaf.
	 */
	public void setInfoLette(Set<String> infoLette) {
		this.infoLette = infoLette;
	}

	Set<String> infoLette;
	boolean isInfo;
	private int colorePrincipale;

	public MenuAdapter(Context context, int resource, HashMap<Integer, String> hashMap,
			WauXMLDomParser domParser, boolean isInfo) {
		super(context, resource, hashMap, domParser);
		this.isInfo = isInfo;
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20",
				Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");

		// The key uses the stored event id, which defaults to appMULTI. If that key is absent it
		// falls back to the app-wide background value, then to the system light background.
		colorePrincipale = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						context.getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		View view = super.getView(pos, v, parent);
		final Node node = getItem(pos);

		Node img = domParser.getChildWithName(node, "ThumbSrc");
		if (img != null) {
			final String url = Html.fromHtml(img.getTextContent()).toString();
			final ImageView iv = (ImageView) view.findViewById(R.id.menu_multi_list_item_img);

			FileFinder foto = new FileFinder(context) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					if (result != null) {
						Bitmap bmp = BitmapFactory.decodeFile(result.getAbsolutePath());
						iv.setImageBitmap(bmp);
						iv.setVisibility(View.VISIBLE);
					}
				}
			};
			// Passes the local cache path first and the remote address second, both ending in the
			// HTML-unescaped thumbnail name. On a null result the ImageView is left as it was.
			foto.execute(context.getFilesDir().getAbsolutePath() + File.separator + "appMULTI"
					+ File.separator + "immaginiMenu" + File.separator + url,
					context.getResources().getString(R.string.indirizzo) + url);
		}

		TextView tv = (TextView) view.findViewById(R.id.menu_multi_list_item_title);

		ArrayList<String> infoDentro = new ArrayList<String>();
		boolean daLeggere = countInfo(infoDentro, node, false, false);
		if (infoDentro.size() > 0 && isInfo) {
			TextView sqr = (TextView) view.findViewById(R.id.informazioni_list_item_sqr);
			sqr.setVisibility(View.VISIBLE);
			sqr.setText(Integer.toString(infoDentro.size()));
			sqr.setBackgroundResource(R.drawable.rounded_corners);

			// mutate keeps this badge's color and stroke from leaking into other views that share
			// the same drawable.
			GradientDrawable drawable = (GradientDrawable) sqr.getBackground().mutate();
			// Any unread leaf gives a filled badge with grigino text. When all are read it gets a
			// 1-pixel outline, a transparent fill and main-color text.
			if (daLeggere) {
				drawable.setColor(colorePrincipale);
				sqr.setTextColor(getContext().getResources().getColor(R.color.grigino));
			} else {
				drawable.setStroke(1, colorePrincipale);
				drawable.setColor(getContext().getResources().getColor(
						android.R.color.transparent));
				sqr.setTextColor(colorePrincipale);
			}
		}
		return view;
	}

	/**
	 * Threads toReturn through a depth-first walk, so it ends as an OR over the leaves: true if
	 * any leaf id is absent from the read set, or if no set is stored. The root itself is never
	 * counted, so a root with no item children gives an empty list and false. Each counted leaf is
	 * expected to have an Id child. Example: a root holding leaf 1 and a branch with leaf 2, with
	 * read set {1}, gives list [1, 2] and result true.
	 */
	private boolean countInfo(ArrayList<String> listaId, Node node, boolean countThis,
			boolean toReturn) {
		NodeList list = domParser.getAllChildsWithName(node, "item");
		if (list.getLength() == 0) {
			if (countThis) {
				String id = domParser.getChildWithName(node, "Id").getTextContent();
				listaId.add(id);
				if (infoLette == null) {
					infoLette = context.getSharedPreferences("com.pellaTia.apptc20",
							Context.MODE_PRIVATE).getStringSet(
							"com.pellaTia.apptc20.ELENCO_INFO_LETTE", null);
				}
				if (infoLette != null) {
					if (toReturn == true || !infoLette.contains(id)) {
						toReturn = true;
					} else
						toReturn = false;
				} else {
					toReturn = true;
				}

			}
		} else {
			for (int i = 0; i < list.getLength(); i++)
				toReturn = countInfo(listaId, list.item(i), true, toReturn);
		}
		return toReturn;
	}

}
