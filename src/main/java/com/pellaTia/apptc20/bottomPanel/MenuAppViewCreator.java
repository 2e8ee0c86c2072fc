/*
 * Supplies per-button values for the app menu to MenuBottoniViewCreator, read from child elements
 * of each button node. Phone or tablet variants are chosen by comparing the deviceName resource
 * with "PHONE". Colour fields accept "S" for the secondary colour, "P" for the principal colour,
 * or any string Color.parseColor accepts; an optional alpha element then overrides the colour's
 * opacity. The tag is the button's index in the parser as a string, and getTagForView turns it
 * back into an Integer.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuAppViewCreator extends MenuBottoniViewCreator {

	public MenuAppViewCreator(Context context, NodeList colori,
			int coloreP,int coloreS, ScrollView s, Boolean isProgrammaOrApp, Boolean isInMulti) {
		super(context, colori, coloreP, coloreS, s, isProgrammaOrApp, isInMulti);
	}

	@Override
	protected Object getTagForView(String tag, String contenuto) {
		// Converts the index string produced by getTag back to an Integer; contenuto is ignored,
		// and a non-numeric tag throws NumberFormatException.
		return Integer.parseInt(tag);
	}
	
	@Override
	protected String[] getStringheImmagine(WauXMLDomParser parserPulsanti,
			Node n) {
		// Returns a two-element array of text position and image reference.
		String[] immString;
		Node node;
		node = parserPulsanti.getChildWithName(n,"_POSIZIONE_TESTO");
		if (node!=null){
			String posizione= node.getTextContent();
			String immagine = null;
			node = parserPulsanti.getChildWithName(n,"ThumbSrc");
			if (node!=null) {
				String thumb = node.getTextContent();
				// Only thumbnails starting with menuapp.do get a local##remote pair. For example,
				// "menuapp.do?a" gives the path files/appMULTI/immaginiMenu/menuapp.do?a, then ##,
				// then the server address followed by menuapp.do?a. Any other thumbnail is passed
				// on unchanged.
				if (thumb!=null&&thumb.startsWith("menuapp.do")){
					// local cache path and remote URL, separated by "##"
					String locale=context.getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+"immaginiMenu"+File.separator+thumb;
					String remota=context.getResources().getString(R.string.indirizzo)+thumb;
					immagine=locale+"##"+remota;
				}
				else immagine=thumb;
			}
			immString= new String[]{posizione,immagine};
		}
		else{
			// Without _POSIZIONE_TESTO the position defaults to "T", and the thumbnail is always
			// prefixed with the server address, with no local path.
			String posizione= "T";
			String immagine = null;
			node = parserPulsanti.getChildWithName(n,"ThumbSrc");
			if (node!=null) {
				String thumb = node.getTextContent();
				immagine=context.getResources().getString(R.string.indirizzo)+thumb;
			}
			immString= new String[]{posizione,immagine};
		}
		return immString;
	}
	
	@Override
	protected Integer[] getPaddings(WauXMLDomParser parserPulsanti, Node n) {
		// Slots are top, left, bottom and right at indices 0 to 3, so right goes into index 3 and
		// bottom into index 2. A missing element leaves its slot null.
		Integer[] paddings = new Integer[4];
		Node node;
		node = parserPulsanti.getChildWithName(n,
				("PHONE".equals(context.getResources().getString(
						R.string.deviceName))?"_N_P_TOP_PHONE":"_N_P_TOP_TABLET"));
		if (node != null)
			paddings[0] = Integer.parseInt(node.getTextContent());
		node = parserPulsanti.getChildWithName(n,
				("PHONE".equals(context
						.getResources().getString(R.string.deviceName))? "_N_P_LEFT_PHONE":"_N_P_LEFT_TABLET"));
		if (node != null)
			paddings[1] = Integer.parseInt(node.getTextContent());
		node = parserPulsanti
				.getChildWithName(n,
						("PHONE".equals(context
								.getResources().getString(R.string.deviceName))? "_N_P_RIGHT_PHONE":"_N_P_RIGHT_TABLET"));
		if (node != null)
			paddings[3] = Integer.parseInt(node.getTextContent());
		node = parserPulsanti
				.getChildWithName(n, ("PHONE".equals(context
						.getResources().getString(R.string.deviceName))
						? "_N_P_BOTTOM_PHONE":"_N_P_BOTTOM_TABLET"));
		if (node != null)
			paddings[2] = Integer.parseInt(node.getTextContent());
		return paddings;
	}

	@Override
	protected Float[] getDimensioniPulsante(WauXMLDomParser parserPulsanti,
			Node n) {
		// Height, width and corner radius, in that order. Height and width are read without a null
		// check, while a missing radius element leaves index 2 null.
		Float[] dimensioni = new Float[3];
		Node raggio;
		if ("PHONE".equals(context
				.getResources().getString(R.string.deviceName))){
			dimensioni[0] = Float.parseFloat(parserPulsanti.getChildWithName(n,
					"_N_ALTEZZA_PHONE").getTextContent());
			dimensioni[1] = Float.parseFloat(parserPulsanti.getChildWithName(n,
					"_N_LARGHEZZA_PHONE").getTextContent());
			raggio= parserPulsanti.getChildWithName(n,
					"_N_RAGGIO_PHONE");
			if (raggio!=null){
				dimensioni[2]=Float.parseFloat(raggio.getTextContent());
			}
		}
		else{
			dimensioni[0] = Float.parseFloat(parserPulsanti.getChildWithName(n,
					"_N_ALTEZZA_TABLET").getTextContent());
			dimensioni[1] = Float.parseFloat(parserPulsanti.getChildWithName(n,
					"_N_LARGHEZZA_TABLET").getTextContent());
			raggio= parserPulsanti.getChildWithName(n,
					"_N_RAGGIO_TABLET");
			if (raggio!=null){
				dimensioni[2]=Float.parseFloat(raggio.getTextContent());
			}
		}
		return dimensioni;
	}

	@Override
	protected int getColoreTesti(WauXMLDomParser parserPulsanti, Node n, int colorePulsante, boolean coloreTestoAuto) {
		int coloreTesti;
		// In automatic mode the text colour is derived from the button colour by getTextColor.
		// Otherwise it uses _COLORE_TESTO, defaulting to the principal colour when that element is
		// absent.
		if (coloreTestoAuto){
			coloreTesti=getTextColor(colorePulsante);
		}
		else{
			coloreTesti=colorePrincipale;
        	Node node=parserPulsanti.getChildWithName(n,
                  "_COLORE_TESTO");
        	if (node!=null){
        		String colore=node.getTextContent();
	          if ("S".equals(colore))coloreTesti=coloreSecondario;
	          else if ("P".equals(colore))coloreTesti=colorePrincipale;
	          else coloreTesti=Color.parseColor(node.getTextContent());
        	}
		}
      	Node node=parserPulsanti.getChildWithName(n,
                "_N_ALPHA_TESTO");
      	if (node!=null){
      		float alpha=1f;
      		if (node.getTextContent()!=null){
      			alpha=Float.parseFloat(node.getTextContent());
      		}
      		// Alpha is a fraction scaled to 0–255: 0.5 gives round(127.5) = 128. It replaces the
      		// colour's own alpha and keeps its red, green and blue values.
      		coloreTesti=Color.argb(Math.round(alpha*255), Color.red(coloreTesti), Color.green(coloreTesti), Color.blue(coloreTesti));
      	}
		return coloreTesti;
	}

	@Override
	protected boolean isColoreTestoAuto(WauXMLDomParser parserPulsanti, Node n) {
		return false;
	}

	@Override
	protected int getColoreBordi(WauXMLDomParser parserPulsanti, Node n) {
		Node node;
		node=parserPulsanti.getChildWithName(n,
	              "_COLORE_BORDO");
		// Borders default to the principal colour when _COLORE_BORDO is absent, with the same
		// S/P/parsed rules and alpha override as the text.
		int coloreBordi = colorePrincipale;
		if (node!=null){
		  String colore=node.getTextContent();
	      if ("S".equals(colore))coloreBordi=coloreSecondario;
	      else if ("P".equals(colore))coloreBordi=colorePrincipale;
	      else coloreBordi=Color.parseColor(colore);
	    }
      	node=parserPulsanti.getChildWithName(n,
                "_N_ALPHA_BORDO");
      	if (node!=null){
      		float alpha=1f;
      		if (node.getTextContent()!=null){
      			alpha=Float.parseFloat(node.getTextContent());
      		}
      		coloreBordi=Color.argb(Math.round(alpha*255), Color.red(coloreBordi), Color.green(coloreBordi), Color.blue(coloreBordi));
      	}
		return coloreBordi;
	}

	@Override
	protected int getColorePulsante(WauXMLDomParser parserPulsanti, Node n) {
		Node node;
        node=parserPulsanti.getChildWithName(n,
                "_COLORE_PULSANTE");
        // Unlike text and borders, the button body defaults to the secondary colour.
        int colorePulsante = coloreSecondario;
        if (node!=null){
            String colore=node.getTextContent();
            if ("S".equals(colore))colorePulsante=coloreSecondario;
            else if ("P".equals(colore))colorePulsante=colorePrincipale;
            else colorePulsante=Color.parseColor(colore);
        }
      	node=parserPulsanti.getChildWithName(n,
                "_N_ALPHA_PULSANTE");
      	if (node!=null){
      		float alpha=1f;
      		if (node.getTextContent()!=null){
      			alpha=Float.parseFloat(node.getTextContent());
      		}
      		colorePulsante=Color.argb(Math.round(alpha*255), Color.red(colorePulsante), Color.green(colorePulsante), Color.blue(colorePulsante));
      	}
		return colorePulsante;
	}

	@Override
	protected String getTag(WauXMLDomParser parserPulsanti, Node n) {
		// Looks up the node's item id and returns that item's index in the parser as a string,
		// which getTagForView later parses back.
		return Integer.toString(parserPulsanti.getItemIndexById(parserPulsanti.getItemId(n)));
	}

	@Override
	protected String getTitolo(WauXMLDomParser parserPulsanti, Node n) {
        String testo = "";
        // The title is empty when the button has no Titolo element.
        Node node= parserPulsanti.getChildWithName(n, "Titolo");
        if (node!=null)
        	testo = node.getTextContent();
        return testo;
	}

}
