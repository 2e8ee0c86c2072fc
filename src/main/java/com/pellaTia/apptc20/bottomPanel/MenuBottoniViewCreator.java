/*
 * Turns a list of XML button nodes into a vertical panel of tappable buttons arranged in
 * horizontal rows. Subclasses read each button's title, colours, percent size, paddings and image
 * mode through the abstract hooks. creaLayout walks the top-level nodes, wraps rows once their
 * widths pass 100, and styles each button through personalizzaBottone. Sizes are percentages of
 * the parent FrameLayout's width and height, captured once in the constructor. Icons come from
 * bundled drawables or are downloaded and cached on disk in an AsyncTask. When isProgrammaOrApp is
 * false, section buttons get a Sezione as their tag.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoParser;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses supply every per-button attribute; this class owns the row layout, the styling and
 * the icon loading.
 */
public abstract class MenuBottoniViewCreator {
	protected Context context;

	/**
	 * When isProgrammaOrApp is false, buttons without a _COD_SEZIONE child are dropped and the
	 * remaining ones are tagged with a Sezione. When it is true, every top-level button is kept
	 * and no Sezione is built.
	 */
	private Boolean isProgrammaOrApp, isInMulti;
	protected int colorePrincipale,coloreSecondario;
	/**
	 * One percent of the parent FrameLayout's height and width in pixels. Every size, padding and
	 * corner radius read from the XML is multiplied by one of these.
	 */
	private final float conversioneH ;
	private final float conversioneL ; 
	/**
	 * Display density, used to turn dp values such as the 5dp default margin and the 1dp stroke
	 * into pixels.
	 */
	private final float mDensity ;

	/**
	 * Background of the outer vertical layout. It stays 0 if reading the colour throws in the
	 * constructor.
	 */
	private int coloreSfondo;

	public MenuBottoniViewCreator(Context context,NodeList colori,int colorePrincipale,int colorSecondario, ScrollView scrollView,Boolean isProgrammaOrApp,Boolean isInMulti  ) {
		this.isProgrammaOrApp = isProgrammaOrApp;
		this.isInMulti = isInMulti;

		this.context = context;

		mDensity = context.getResources().getDisplayMetrics().density;

		// getHeight and getWidth are read at construction time, so the parent must already be laid
		// out. Otherwise both factors are 0 and every button collapses. Example: a 1080x1920
		// parent gives conversioneL 10.8 and conversioneH 19.2.
		conversioneH = ((FrameLayout)scrollView.getParent()).getHeight()/100f;
		conversioneL = ((FrameLayout)scrollView.getParent()).getWidth()/100f;
		this.colorePrincipale=colorePrincipale;
		this.coloreSecondario=colorSecondario;
		String colore;
		try {
			if(colori!=null){
				// _COLORE_SFONDO is either a code or a colour string. "P" selects the primary
				// colour, "S" the secondary one, and anything else goes to Color.parseColor, for
				// example "#336699".
				colore = new WauXMLDomParser(colori, null, null, null).getDirectChild("_COLORE_SFONDO").getTextContent();
				if("P".equals(colore)){
					coloreSfondo=colorePrincipale;
				}else if("S".equals(colore)){
					coloreSfondo=colorSecondario;
				}else{
					coloreSfondo=Color.parseColor(colore);
				}
			}else
				coloreSfondo=context.getResources().getColor(android.R.color.transparent);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * Builds the whole panel in one pass: the returned vertical layout holds one horizontal row
	 * per group of buttons whose widths fit within 100 percent. The listener is passed to every
	 * button.
	 */
	public LinearLayout creaLayout(NodeList pulsanti, View.OnClickListener listener) throws ParserConfigurationException, SAXException, IOException {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(coloreSfondo);
		// The 10 here is raw pixels, not dp, unlike the button margin below.
		layout.setPadding(0, 0, 0, 10);

		Node n = null;
		WauXMLDomParser parserPulsanti = new WauXMLDomParser(pulsanti, null, null, null);
		float tot = 0;

		float hRiga = 0;

		// Default padding used when a side's padding is missing. For example, at density 2 it is
		// 10px.
		int margin = (int) (5*mDensity);

		// The row currently being filled. It is only attached to the layout when it overflows or
		// when the loop ends.
		LinearLayout riga = new LinearLayout(context);
		riga.setOrientation(LinearLayout.HORIZONTAL);

		for (int i = 0; i < parserPulsanti.items.getLength(); i++) {
			n = parserPulsanti.items.item(i);
			if(n == null) continue;

			// Only top-level buttons are placed: nodes with no _ID_PADRE child or with _ID_PADRE
			// "-1". Nodes with any other parent id are skipped entirely.
			if(parserPulsanti.getChildWithName(n, "_ID_PADRE") ==null || "-1".equals(parserPulsanti.getChildWithName(n, "_ID_PADRE").getTextContent())){
				Node codSezione = parserPulsanti.getChildWithName(n,"_COD_SEZIONE");
				if(!isProgrammaOrApp && codSezione==null)
					continue;

				String testo = getTitolo(parserPulsanti, n);

				String tag = getTag(parserPulsanti,n);

				int colorePulsante = getColorePulsante(parserPulsanti, n);
				int coloreBordi = getColoreBordi(parserPulsanti, n);
				boolean coloreTestoAuto = isColoreTestoAuto(parserPulsanti, n);
				// The text colour is derived after the button colour, because the subclass may
				// compute it from that colour when coloreTestoAuto is true, for example through
				// getTextColor.
				int coloreTesti = getColoreTesti(parserPulsanti, n, colorePulsante, coloreTestoAuto);

				// The _ID_TAG text becomes the contenuto passed to getTagForView. It is an empty
				// string when the child is missing.
				Node tagNode = parserPulsanti.getChildWithName(n,"_ID_TAG");
				String contenuto = "";
				if(tagNode!=null){
					contenuto = tagNode.getTextContent();
				}

				final float h,l,cornerRadius;
				// Expected as height percent, width percent and an optional corner radius. Height
				// and width are unboxed directly, so they must not be null; a null radius becomes
				// square corners.
				Float[] dimensioni = getDimensioniPulsante(parserPulsanti, n);
				h = dimensioni[0];
				l = dimensioni[1];
				if(dimensioni[2] == null){
					cornerRadius=0;
				}else{
					cornerRadius = dimensioni[2];
				}

				Integer[] paddings = getPaddings(parserPulsanti,n);
				final int pTop,pLeft,pBottom,pRight;
				// -1 marks a missing padding. personalizzaBottone replaces it with the dp margin
				// instead of scaling it.
				pTop = (paddings[0]==null)?-1:paddings[0];
				pLeft = (paddings[1]==null)?-1:paddings[1];
				pBottom = (paddings[2]==null)?-1:paddings[2];
				pRight = (paddings[3]==null)?-1:paddings[3];

				String[] immString = getStringheImmagine(parserPulsanti,n);


				// Widths accumulate until the sum passes 100, and then the finished row is
				// attached and a new one starts with this button. Example: widths 40, 40, 30 give
				// totals 40 and 80, then 110, so the first two share a row and the third opens a
				// new row with tot 30.
				tot+=l;
				if(tot>100){
					// The closed row's height is taken from hRiga, the height of its first button,
					// converted with conversioneH.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (conversioneH*hRiga));
					riga.setLayoutParams(params);
					layout.addView(riga);
					riga = new LinearLayout(context);
					tot = l;
					hRiga = h;
				}

				// A row's height is fixed by the first button placed in it.
				if(riga.getChildCount()==0)
					hRiga = h;

				final ButtonWithDrawable toAdd;

				// Mode "I" means image only and is the only case where the button is created with
				// the true flag.
				if(immString!=null && "I".equals(immString[0])){
					toAdd = new ButtonWithDrawable(context, listener, true);
				}else{
					toAdd = new ButtonWithDrawable(context,listener,false);    
				}

				// hRiga is passed instead of this button's own h, so every button in a row takes
				// the first button's height.
				personalizzaBottone(margin, toAdd, testo, tag, contenuto, l, hRiga, cornerRadius, pTop, pLeft, pRight, pBottom, colorePulsante, coloreTesti, coloreBordi,immString);

				// Se il pulsante apre una sezione, il tag del bottone diventa la Sezione corrispondente.
				if(!isProgrammaOrApp && codSezione != null){
					// getTipoSezione returns null for an unknown code, and the Sezione is then
					// built with a null type.
					Sezione.TipoSezione tipo = getTipoSezione(codSezione.getTextContent());

					Node node = parserPulsanti.getChildWithName(n,"_ID_SEZIONE_EVENTO");
					if(node!=null){
						String idSezione = node.getTextContent();
						String fHelp = "0";
						node = parserPulsanti.getChildWithName(n,"_F_HELP");
						if(node!=null)
							fHelp = node.getTextContent();

						String fCollass = "0";
						node = parserPulsanti.getChildWithName(n,"_F_CATEGORIE_COLLASSABILI");
						if(node!=null)
							fCollass = node.getTextContent();

						// The Sezione icon is resolved synchronously through getButtonIcon, which
						// only knows named bundled icons. A "local##remote" image string gives a
						// null icon here, even though the button itself shows the downloaded one.
						Sezione sez = new Sezione(testo, immString!=null && immString.length>1 ?getButtonIcon(immString[1],coloreTesti):null,tipo,idSezione,fHelp,fCollass);
						node = parserPulsanti.getChildWithName(n,"_URL");
						if(node!=null)
							sez.setUrl(node.getTextContent());

						node = parserPulsanti.getChildWithName(n,"_F_LINK_ESTERNI");
						if(node!=null)
							sez.setF_link_esterni(node.getTextContent());

						node = parserPulsanti.getChildWithName(n,"_F_CHECK_URL");
						if(node!=null)
							sez.setF_check_url(node.getTextContent());

						node = parserPulsanti.getChildWithName(n,"_MESSAGGIO_ERRORE");
						if(node!=null)
							sez.setError_message(node.getTextContent());

						// For document sections, param2 joins the online-acts flag and the
						// e-poster flag with '#'. For example, "1" and "0" give "1#0". It is set
						// only when _V_F_ATTIONLINE exists; a missing _V_F_EPOSTER leaves a
						// trailing "#".
						if (sez.getTipoSezione() == Sezione.TipoSezione.DOCUMENTI){
							node = parserPulsanti.getChildWithName(n,"_V_F_ATTIONLINE");
							if(node!=null){
								String par = "";
								par+= (node==null?"":node.getTextContent()+"#");
								node = parserPulsanti.getChildWithName(n,"_V_F_EPOSTER");
								par+= (node==null?"":node.getTextContent());
								sez.setParam2(par);
							}
						}

						// For the paper programme, the raw child node lists of Colori and
						// PulsantiProgramma travel with the Sezione. Each is null when its node is
						// absent.
						if (sez.getTipoSezione() == Sezione.TipoSezione.PROGRAMMA_CARTACEO){
							node = parserPulsanti.getChildWithName(n,"Colori");
							NodeList coloriBottoni = null;
							if (node!=null){
								coloriBottoni = node.getChildNodes();
							}
							node = parserPulsanti.getChildWithName(n,"PulsantiProgramma");
							NodeList pulsantiProgramma = null;
							if (node!=null){
								pulsantiProgramma = node.getChildNodes();
							}
							sez.setColoriBottoni(coloriBottoni);
							sez.setPulsanti(pulsantiProgramma);
						}

						// This replaces the tag already set by getTagForView inside
						// personalizzaBottone, so it must come after that call.
						toAdd.setTag(sez);
					}
				}


				// The row receives the wrapper view from getLayout, not the ButtonWithDrawable
				// object itself.
				riga.addView(toAdd.getLayout());

			}
		}

		// The last row is attached after the loop, even when it is empty. With no qualifying
		// buttons at all, hRiga is still 0 and the row gets zero height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (conversioneH*hRiga));
		riga.setLayoutParams(params);
		layout.addView(riga);

		return layout;
	}

	/**
	 * Applies a button's tag, rounded background, text and/or icon, size and paddings. Percent
	 * sizes are converted with the factors captured in the constructor.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void personalizzaBottone(int margin, final ButtonWithDrawable toAdd, String testo, String tag, String contenuto, final float l, final float h, final float cornerRadius, final int pTop, final int pLeft, final int pRight, final int pBottom,
			int colorePulsante ,int coloreTesti,int coloreBordi, String[] immString) {

		Object t = getTagForView(tag, contenuto);
		toAdd.setTag(t);

		// Width uses the width factor and height the height factor. Example: l 25 and h 10 on a
		// 1080x1920 parent give 270x192 px.
		int lFin = (int) (conversioneL*l);
		int hFin = (int) (conversioneH*h);
		float f = cornerRadius*conversioneL;


		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		// All eight radii, an x and a y for each corner, get the same value. The radius is scaled
		// by the width factor, so radius 2 on a 1080px-wide parent is 21.6px.
		shape.setCornerRadii(new float[] { f, f, f, f, f, f, f, f});
		// 1dp border in the border colour around the fill colour.
		shape.setStroke((int) (1*mDensity), coloreBordi);
		shape.setColor(colorePulsante);

		toAdd.setBackgroundResource(shape);

		if(immString!=null){
			if("T".equals(immString[0])){
				// e' testo
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(coloreTesti);
			}else if("I".equals(immString[0])){
				// e' solo un' immagine
				new ButtonIconGetter(immString[1], coloreTesti, hFin){
					@Override
					protected void onPostExecute(Drawable drawable) {
						toAdd.setImageDrawable(drawable);
					}
				}.execute();
			}else if("R".equals(immString[0])){
				// Posizione sin, Testo poi
				new ButtonIconGetter(immString[1], coloreTesti, hFin){
					@Override
					protected void onPostExecute(Drawable drawable) {
						toAdd.setCompoundDrawable(drawable, null, null, null);
					}
				}.execute();
				// The text is set right away, so the button shows its label before the
				// asynchronous icon arrives.
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(coloreTesti);
			}else if("L".equals(immString[0])){
				// Posizione a destra, Testo prima
				new ButtonIconGetter(immString[1], coloreTesti, hFin){
					@Override
					protected void onPostExecute(Drawable drawable) {						
						toAdd.setCompoundDrawable(null, null, drawable, null);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(coloreTesti);
			}else if("U".equals(immString[0])){
				// Posizione in basso, Testo sopra
				new ButtonIconGetter(immString[1], coloreTesti, hFin){
					@Override
					protected void onPostExecute(Drawable drawable) {						
						toAdd.setCompoundDrawable(null, null, null, drawable);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(coloreTesti);
			}else if("D".equals(immString[0])){
				// Posizione in alto, Testo sotto
				new ButtonIconGetter(immString[1], coloreTesti, hFin){
					@Override
					protected void onPostExecute(Drawable drawable) {						
						toAdd.setCompoundDrawable(null, drawable, null, null);
					}
				}.execute();
				toAdd.setText(Html.fromHtml(testo).toString());
				toAdd.setTextColor(coloreTesti);
			}
		}else{
			// e' solo testo.
			toAdd.setText(Html.fromHtml(testo).toString());
			toAdd.setTextColor(coloreTesti);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lFin, hFin);
		toAdd.setLayoutParams(lp);

		// Each side either falls back to the dp margin (-1) or is a percentage scaled by the
		// matching factor. Example: pLeft 3 on a 1080px width gives round(32.4) = 32px.
		toAdd.setPadding(pLeft==-1?margin:Math.round(pLeft*conversioneL), pTop==-1?margin:Math.round(pTop*conversioneH), pRight==-1?margin:Math.round(pRight*conversioneL), pBottom==-1?margin:Math.round(pBottom*conversioneH));

	}

	/**
	 * Maps an icon name, case-insensitively, to a bundled drawable tinted with the text colour.
	 * Unknown names are logged and give null. It is used synchronously for Sezione icons.
	 */
	private Drawable getButtonIcon(String immagine,int coloreTesti) {
		Drawable icona;
		if ("HOME".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.home);
		} else if ("BACK".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.back_pieno);
		} else if ("C2C".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.c2c);
		} else if ("CUFFIE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.cuffie);
		} else if ("DOCUMENTI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.documenti);
		} else if ("EPOSTER".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.eposter);
		} else if ("ESPOSITORI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.espositori);
		} else if ("INFORMAZIONI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.informazioni);
		} else if ("LIBRO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.libro);
		} else if ("LIVE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.live);
		} else if ("LUOGHI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.luoghi);
		} else if ("MICROFONO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.microfono);
		} else if ("OROLOGIO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.orologio);
		} else if ("PROGRAMMA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.programma);
		} else if ("STAND".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.stand);
		} else if ("STELLA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.stella);
		} else if ("TELECAMERA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.telecamera);
		} else if ("CHAT".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.chat);
		} else if ("HELP".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.help);
		} else if ("FOTOCAMERA".equalsIgnoreCase(immagine)|| "FOTO_MANAGER".equals(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.fotocamera);
		} else if ("UTENTE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.utente);			
		} else if ("ALLEGATO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.allegato);
		} else if ("CALENDARIO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.calendar);
		} else if ("CARRELLO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.carrello);
		} else if ("CONFERENZA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.conference);
		} else if ("EDITA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.document);
		} else if ("FORMAZIONE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.formazione);
		} else if ("INGRANAGGI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.gear);
		} else if ("GRAFFETTA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.graffetta);
		} else if ("IDEA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.idea);
		} else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.impostazioni);
		} else if ("INTERNET".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.internet);
		} else if ("WEB".equalsIgnoreCase(immagine)) {
			// WEB and INTERNET resolve to the same drawable.
			icona = context.getResources().getDrawable(R.drawable.internet);
		} else if ("LUCCHETTO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.lucchetto);
		} else if ("MEMBRO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.member);
		} else if ("MUSEO".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.musei);
		} else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.impostazioni);
		} else if ("GENTE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.people);
		} else if ("PRESENTAZIONE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.presentazione);
		} else if ("PIN".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.pushpin);
		} else if ("QRCODE".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.qrcode);
		} else if ("STRUMENTI".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.strumenti);
		} else if ("PELLICOLA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.video);
		} else if ("CIAK".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.video2);
		} else if ("BANDIERA".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.bandiera);
		} else if ("TELEVOTER".equalsIgnoreCase(immagine)) {
			icona = context.getResources().getDrawable(R.drawable.televoter);
		} else {
			Log.e(getClass().getName(), "Tipo icona non conosciuto: " + immagine);
			return null;
		}
		// mutate gives this drawable its own state, so the colour filter does not tint other users
		// of the same resource.
		icona = icona.mutate();
		// SRC_ATOP paints the text colour over the icon's opaque pixels only, keeping its shape.
		icona.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);
		return icona;
	}

	/**
	 * Maps a section code, case-insensitively, to its Sezione.TipoSezione. Unmatched codes are
	 * logged and give null.
	 */
	private Sezione.TipoSezione getTipoSezione(String codiceSezione){
		Sezione.TipoSezione sezione;
		if ("HOME".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.HOME;
		} else if ("DOCUMENTI".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.DOCUMENTI;
		} else if ("INFORMAZIONI".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.INFORMAZIONI;
		} else if ("LUOGHI".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.LUOGHI;
		} else if ("PROGRAMMA".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.PROGRAMMA;
		} else if ("ESPOSITORI".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.ESPOSITORI;
		} else if ("EPOSTER".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.EPOSTER;
		} else if ("LIVE".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.LIVE;
		} else if ("FOTO_MANAGER".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.FOTO_MANAGER;
		} else if ("CHAT".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.CHAT;
		} else if ("TELEVOTER".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.TELEVOTER;
		} else if ("WEB".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.WEB;
		} else if ("PROGRAMMA_CARTACEO".equalsIgnoreCase(codiceSezione)) {
			sezione = Sezione.TipoSezione.PROGRAMMA_CARTACEO;
		} else {
			// The log tag here is the MenuDinamicoParser class name, not this class.
			Log.e(MenuDinamicoParser.class.getName(), "Codice sezione non conosciuto: " + codiceSezione);
			sezione = null;
		}

		return sezione;
	}

	/**
	 * Picks black text on bright backgrounds and white text otherwise, using
	 * SessioneDettaglioAdapter.isBright. It is available to subclasses for automatic text colours.
	 */
	protected int getTextColor(int bColor) {
		return (SessioneDettaglioAdapter.isBright(bColor)) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Returns the image mode code at index 0 and, where an icon is used, the icon name or
	 * "local##remote" string at index 1. Null means text only.
	 */
	protected abstract String[] getStringheImmagine(WauXMLDomParser parserPulsanti,Node n);

	/**
	 * Returns four entries in the order top, left, bottom, right. A null entry means the default
	 * dp margin.
	 */
	protected abstract Integer[] getPaddings(WauXMLDomParser parserPulsanti, Node n);

	/**
	 * Returns height percent, width percent and optional corner radius, in that order.
	 */
	protected abstract Float[] getDimensioniPulsante(WauXMLDomParser parserPulsanti, Node n);

	/**
	 * The returned object becomes the view tag. For section buttons it is later replaced by a
	 * Sezione.
	 */
	protected abstract Object getTagForView(String tag, String contenuto);

	/**
	 * Receives the already computed button colour so the text colour can be derived from it.
	 */
	protected abstract int getColoreTesti(WauXMLDomParser parserPulsanti, Node n, int colorePulsante, boolean coloreTestoAuto);

	protected abstract boolean isColoreTestoAuto(WauXMLDomParser parserPulsanti, Node n);

	protected abstract int getColoreBordi(WauXMLDomParser parserPulsanti, Node n);

	protected abstract int getColorePulsante(WauXMLDomParser parserPulsanti, Node n);

	protected abstract String getTag(WauXMLDomParser parserPulsanti, Node n);

	protected abstract String getTitolo(WauXMLDomParser parserPulsanti,Node n);

	/**
	 * Loads one button icon in the background. A bundled name is tinted with the text colour; a
	 * "local##remote" string is read from a local file and downloaded first if the file is
	 * missing.
	 */
	private class ButtonIconGetter extends AsyncTask<String, Drawable, Drawable> {
		String immagine;
		int coloreTesti, hBottone;

		public ButtonIconGetter(String immagine,int coloreTesti,int hBottone) {
			this.immagine = immagine;
			this.coloreTesti = coloreTesti;
			this.hBottone = hBottone;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable icona;
			if ("HOME".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.home);
			} else if ("BACK".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.back_pieno);
			} else if ("C2C".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.c2c);
			} else if ("CUFFIE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.cuffie);
			} else if ("DOCUMENTI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.documenti);
			} else if ("EPOSTER".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.eposter);
			} else if ("ESPOSITORI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.espositori);
			} else if ("INFORMAZIONI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.informazioni);
			} else if ("LIBRO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.libro);
			} else if ("LIVE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.live);
			} else if ("LUOGHI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.luoghi);
			} else if ("MICROFONO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.microfono);
			} else if ("OROLOGIO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.orologio);
			} else if ("PROGRAMMA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.programma);
			} else if ("STAND".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.stand);
			} else if ("STELLA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.stella);
			} else if ("TELECAMERA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.telecamera);
			} else if ("CHAT".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.chat);
			} else if ("HELP".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.help);
			} else if ("FOTOCAMERA".equalsIgnoreCase(immagine)|| "FOTO_MANAGER".equals(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.fotocamera);
			} else if ("UTENTE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.utente);			
			} else if ("ALLEGATO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.allegato);
			} else if ("CALENDARIO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.calendar);
			} else if ("CARRELLO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.carrello);
			} else if ("CONFERENZA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.conference);
			} else if ("EDITA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.document);
			} else if ("FORMAZIONE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.formazione);
			} else if ("INGRANAGGI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.gear);
			} else if ("GRAFFETTA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.graffetta);
			} else if ("IDEA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.idea);
			} else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.impostazioni);
			} else if ("INTERNET".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.internet);
			} else if ("WEB".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.internet);
			} else if ("LUCCHETTO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.lucchetto);
			} else if ("MEMBRO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.member);
			} else if ("MUSEO".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.musei);
			} else if ("IMPOSTAZIONI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.impostazioni);
			} else if ("GENTE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.people);
			} else if ("PRESENTAZIONE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.presentazione);
			} else if ("PIN".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.pushpin);
			} else if ("QRCODE".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.qrcode);
			} else if ("STRUMENTI".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.strumenti);
			} else if ("PELLICOLA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.video);
			} else if ("CIAK".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.video2);
			} else if ("BANDIERA".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.bandiera);
			} else if ("TELEVOTER".equalsIgnoreCase(immagine)) {
				icona = context.getResources().getDrawable(R.drawable.televoter);
			} else {
				// formato "percorsoLocale##urlRemoto": l'icona viene scaricata se non presente in locale
				if(immagine != null && immagine.contains("##")){
					// The string splits into the local cache path and the remote URL.
					String[] splitted  = immagine.split("\\#\\#");
					String locale = splitted[0];
					String remota = splitted[1];
					// Decodes HTML entities in the URL, for example turning &amp; into &.
					remota  = Html.fromHtml(remota).toString();

					File file = new File(locale);
					// An existing file is treated as the cached icon and is never downloaded
					// again.
					if(!file.exists() ){
						HttpURLConnection connection = null;
						try {

							connection = (HttpURLConnection) new URL(remota).openConnection();
							connection.setRequestProperty("User-agent","Mozilla/4.0");
							connection.connect();

							// download the file
							file.getParentFile().mkdirs();
							// The parent directories are created before writing, and
							// try-with-resources closes both streams before finally disconnects.
							try (InputStream input = new BufferedInputStream(connection.getInputStream());
									OutputStream output = new FileOutputStream(file)) {

							byte data[] = new byte[1024];

							int count;
							// Copies the response in 1024-byte chunks until read returns -1.
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}
							}
						} catch (IOException e) {
							e.printStackTrace();
							// a partial file would count as downloaded at the next run
							file.delete();
						} finally{
							if(connection!=null)
								connection.disconnect();
						}
					}
					// decodeFile gives null when the file is missing or undecodable, for example
					// after a failed download, and the icon is then null.
					Bitmap bmp =  BitmapFactory.decodeFile(file.getAbsolutePath());
					if(bmp!=null){
						int pixelsImgs = context.getResources().getDimensionPixelSize(R.dimen.altezza_totale_menu);
						float px = context.getResources().getDimensionPixelSize(R.dimen.icona_menu_bottoni);

						// The bitmap is scaled to a square of icona_menu_bottoni pixels, while the
						// bounds below use altezza_totale_menu, so drawn size and bitmap size can
						// differ.
						Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, (int)px, (int)px, false);

						Drawable d = new BitmapDrawable(resizedBitmap);
						d.setBounds(0, 0, pixelsImgs, pixelsImgs);
						icona = d;
					}else
						icona = null;
				}else{
					Log.e(getClass().getName(), "Tipo icona non conosciuto: " + immagine);
					return null;
				}
			}
			// le icone scaricate mantengono i colori originali
			if(icona!=null){
				if(!immagine.contains("##")){
					icona = icona.mutate();
					icona.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_ATOP);

				}
			}else
				icona = null;
			// The result, possibly null, is delivered to the overriding onPostExecute in
			// personalizzaBottone.
			return icona;
		}

	}

}
