/*
 * Handles a tap on a menu item described by an XML node, first checking for an advertisement and
 * then opening the item. invoke stores the parser, context, callback and chosen node in fields,
 * then downloads the advertising feed through OnlineFinder and filters it by the two date fields
 * and the item id. If any advert remains it starts AdsActivity from the given fragment; otherwise
 * it clears the aspettaUtente flag and calls clicca. clicca dispatches on the _TIPO value, either
 * building a fragment for the MenuDinamicoSceltaSelezionata callback or opening a player, viewer
 * or browser through the private helpers. Because the helpers and clicca read the fields set by
 * invoke, invoke must run first, and clicca does nothing while aspettaUtente is still true.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class ClickAppMultiExecutor {
	private Context context;
	/**
	 * Gate for clicca: it starts true, so clicca does nothing until setAspettaUtente(false) is
	 * called, which invoke does itself only when no advert matches.
	 */
	private boolean aspettaUtente=true;
	private WauXMLDomParser itemParser;
	private MenuDinamicoSceltaSelezionata onSceltoElemento;
	/**
	 * Node whose "item" children become the list shown for the LISTA type.
	 */
	private Node scelto;
	
	/**
	 * The original fragment starts AdsActivity for a result, so the result comes back to that
	 * fragment rather than to the context. Any exception from reading the item id or starting the
	 * download is passed to ContainerActivity.handleException.
	 */
	public void invoke(WauXMLDomParser itemParser, Context context, Fragment original, MenuDinamicoSceltaSelezionata onScelto,Node scelto){
		this.context=context;
		this.itemParser=itemParser;
		this.onSceltoElemento=onScelto;
		this.scelto=scelto;
		try{
			// Read once and made final so the anonymous task can filter adverts by this item id
			// after the download ends.
			final String item =itemParser.getDirectChild("_ID_ITEM").getTextContent();
	    	OnlineFinder of=new OnlineFinder(context){
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result!=null){
							try {
								InputStream is=new FileInputStream(result);
								WauXMLDomParser adsParser=new WauXMLDomParser(is);
								// Narrows the feed to adverts whose _ID_ITEM equals this item and
								// that pass the check on the _D_INIZIO and _D_FINE dates; only the
								// remaining count decides whether an advert is shown.
								adsParser.filterTwoDates("_D_INIZIO","_D_FINE","_ID_ITEM", item);
								if (adsParser.getItemsLength()>0){
									Intent i=new Intent(context,AdsActivity.class);
									i.putExtra("item", item);
									i.putExtra("tipo","ADVERTISING_APP");
									// Request code 0; the item itself is not opened on this path.
									original.startActivityForResult(i, 0);
								}
								else{
									// The flag must be cleared before clicca, otherwise clicca
									// would return at once and the item would never open.
									setAspettaUtente(false);
									clicca();
								}
							} catch (Exception e1) {
								// The downloaded file is deleted when it cannot be read, parsed or
								// filtered, and the error is reported; the item is not opened.
								result.delete();
								ContainerActivity.handleException(e1);
							}
						}
						else{
							// A null download result only shows an error popup whose OK button
							// does nothing; clicca is not called, so the item stays closed.
							AlertDialog popup = new AlertDialog.Builder(context)
							.setNeutralButton(
									context.getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {

										}
									})
							.setMessage(context.getString(R.string.errore_download))
							.create();
							popup.show();
						}
					}
	    	};
	    	// The "ADVERTISING_APP" string is the single argument that OnlineFinder receives for
	    	// this download.
	    	of.execute(new String[]{"ADVERTISING_APP"});
        } catch (Exception e) {
        	ContainerActivity.handleException(e);
        }
	}
	
	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}
	
	/**
	 * Reads _TIPO and Id from the item and builds the matching screen. A type that matches no
	 * branch leaves newFrag null and nothing happens. VIDEO, FOTO and PDF hand off to helpers that
	 * deliver their own result, so newFrag stays null for them too.
	 */
	public void clicca() throws IOException, SAXException, ParserConfigurationException{
		if (!isAspettaUtente()){
			String tipo = itemParser.getDirectChild("_TIPO").getTextContent();
	
			String id = itemParser.getDirectChild("Id").getTextContent();
			Fragment newFrag=null;
			Bundle args = new Bundle();
			// The item id goes into the arguments of every fragment built below, under
			// ID_QUESTO_ITEM.
			args.putString("ID_QUESTO_ITEM", id);
			
			if (tipo.equals("LUOGHI")){
				newFrag=new LuoghiListaFragment();
			}
			else if (tipo.equals("VIDEO")){
				String youtube = itemParser.getDirectChild("TipoCaricamento").getTextContent();
				// A TipoCaricamento of "0" plays a file addressed relative to the server; any
				// other value opens Src as a web page.
				if ("0".equals(youtube)) {
					startVideo(itemParser);
				}
				else{
					startYouTubeVideo(itemParser,args);
				}
			}
			else if (tipo.equals("EVENTI")){
				newFrag=new EventiMultiFragment();
				args.putString("idCat", itemParser.getDirectChild("_CONTENUTO").getTextContent());
				// For events, _F_LINK_ESTERNI carries the ordering value instead of the
				// external-link flag.
				args.putString("ordinamento", itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent());
			}
			else if (tipo.equals("WEB")) {
				// Html.fromHtml decodes HTML entities stored in the XML, so the URL and the flag
				// are used as plain text.
				String urlString = Html.fromHtml(itemParser.getDirectChild("_CONTENUTO").getTextContent()).toString();
				String fLinkEsterni=Html.fromHtml(itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent()).toString();
				try {
					SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					String codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");
					// Placeholders are replaced with URL-encoded values; for example a code "A B"
					// becomes "A+B", because URLEncoder turns spaces into plus signs.
					urlString = urlString.replace("[COD_APP]", URLEncoder.encode(codApp,"utf-8"));
					String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
					// The event id "appMULTI" is treated as no event and substituted as blank. The
					// same blank value also picks the folder of the user data file below.
					if ("appMULTI".equals(idEvento)) idEvento="";
					urlString = urlString.replace("[ID_EVENTO]", URLEncoder.encode(idEvento,"utf-8"));
					File dati=null;
					try{
						// User data is looked up per event, as dati_utente.xml inside a folder
						// named after the event id under the app's files directory.
						dati=new File(context.getFilesDir().getAbsolutePath()+File.separator+idEvento, "dati_utente.xml");
					}
					catch(NullPointerException e){}
					if (dati!=null&&dati.exists()){
						try {
							InputStream is=new FileInputStream(dati);
							WauXMLDomParser datiParser = new WauXMLDomParser(is);
							// Surname, first name and email all come from the first item of the
							// user data file; the email fills the [USERNAME] placeholder.
							String temp=datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent();
							String cognome = Html.fromHtml(temp).toString();
							urlString = urlString.replace("[COGNOME]", URLEncoder.encode(cognome,"utf-8"));
							temp=datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME").getTextContent();
							String nome = Html.fromHtml(temp).toString();
							urlString = urlString.replace("[NOME]", URLEncoder.encode(nome,"utf-8"));
							temp=datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_EMAIL").getTextContent();
							String email = Html.fromHtml(temp).toString();
							urlString = urlString.replace("[USERNAME]", URLEncoder.encode(email,"utf-8"));
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					}
					else{
						// Without a user file, the name placeholders become empty and [USERNAME]
						// becomes NO_LOGIN.
						urlString = urlString.replace("[COGNOME]", URLEncoder.encode("","utf-8"));
						urlString = urlString.replace("[NOME]", URLEncoder.encode("","utf-8"));
						urlString = urlString.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN","utf-8"));
					}
				} catch (UnsupportedEncodingException e1) {
					ContainerActivity.handleException(e1);
				}
				
				// Any flag value other than "0" opens the URL in an external viewer and returns.
				// This skips both the analytics event and the callback.
				if (!"0".equals(fLinkEsterni)) {
					final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
					context.startActivity(intent);
					return;
				}
				else{
					newFrag=new WebPageFragment(urlString);
				}
			}
			else if (tipo.equals("FOTO")) {
				apriSlideFoto(itemParser);
			}
			else if (tipo.equals("PDF")) {
				showPdf(itemParser);
			}
			else if (tipo.equals("LISTA")) {
				NodeList listaItems= itemParser.getAllChildsWithName(scelto,"item");
				// Wraps only the chosen node's item children in a new parser, so the list fragment
				// never sees the rest of itemParser.
				WauXMLDomParser listaItemsParser=new WauXMLDomParser(listaItems,null,null,null);
				newFrag = new MULTIListaFragment();
				((MULTIListaFragment)newFrag).setDomParser(listaItemsParser);
			}
			else if (tipo.equals("SCHEDA")) {
				newFrag = new MULTISchedaFragment();
				args.putString("Titolo", itemParser.getDirectChild("_TITOLO").getTextContent());
				args.putString("Contenuto", itemParser.getDirectChild("_CONTENUTO").getTextContent());
				args.putString("url", itemParser.getDirectChild("FotoURL").getTextContent());
			}
			else if (tipo.equals("INFORMAZIONI")) {
				newFrag = new InformazioniCategorieFragment();
			}
			
			if (newFrag!=null){
				if (args!=null){
					newFrag.setArguments(args);
				}
				
				// Every fragment type except LISTA sends an analytics event labelled with the item
				// Id. Category and action depend on the exact class of the context: AppActivity
				// gives APP and MENU, ContainerActivity gives the stored event id and INFO, and
				// any other class, including subclasses, gives "cat" and "action".
				if (!tipo.equals("LISTA")){
					SharedPreferences prefs;
				    prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
				    String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "noIdEvento");
				    
					String cat="";
					if (context.getClass().equals(com.pellaTia.apptc20.activities.AppActivity.class))
						cat="APP";
					else
						if (context.getClass().equals(com.pellaTia.apptc20.activities.ContainerActivity.class))
							cat=idEvento;
						else 
							cat="cat";
					String action="";
					if (context.getClass().equals(com.pellaTia.apptc20.activities.AppActivity.class))
						action="MENU";
					else
						if (context.getClass().equals(com.pellaTia.apptc20.activities.ContainerActivity.class))
							action="INFO";
						else
							action="action";
					try{
					    // Assumes the context is an Activity whose Application is
					    // GoogleAnalyticsApp. Any failure while sending is only reported, so
					    // navigation still goes ahead.
					    Tracker t = ((GoogleAnalyticsApp) ((Activity)context).getApplication()).getTracker(
					        GoogleAnalyticsApp.TrackerName.APP_TRACKER);

					    t.send(new HitBuilders.EventBuilder()
					        .setCategory(cat)
					        .setAction(action)
					        .setLabel(id)
					        .setValue(1)
					        .build());
					}
					catch (Exception e){
						ContainerActivity.handleException(e);
					}
				}
		        
    			// Reached only when newFrag was built; the callback decides how the fragment is
    			// shown.
    			onSceltoElemento.onSceltoFrammento(newFrag);
			}
		}		
	
	}
	
	/**
	 * Fetches the photo list from the server address plus FotoURL. processResponse parses the body
	 * into the parser for a PhotoPager2 that starts at position 0. The pager also gets the URL
	 * prefix it uses to request single images by id. The method returns null, and the task result
	 * is not used here.
	 */
	private void apriSlideFoto(WauXMLDomParser itemParser){
    	String url=context.getResources().getString(R.string.indirizzo)+Html.fromHtml(itemParser.getDirectChild("FotoURL").getTextContent()).toString();

		HttpConnectionTask<String> httpTask = new HttpConnectionTask<String>(context){
			@Override
			protected String processResponse(HttpResponse res) {
	            try{
	                InputStream is= res.getEntity().getContent();
	                WauXMLDomParser fotoParser=new WauXMLDomParser(is);
	                PhotoPager2 pager = new PhotoPager2();
	                pager.setParser(fotoParser);
	                Bundle bundle=new Bundle();
	                bundle.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
	                bundle.putInt("position", 0);
	                pager.setArguments(bundle);
	                onSceltoElemento.onSceltoFrammento(pager);
	            } catch (Exception e)      {
                	ContainerActivity.handleException(e);
	            }
	            return null;
			}
		};
		httpTask.execute(new String[] {url });
	}

	private void startVideo(WauXMLDomParser itemParser){
        PlayerFragment player=new PlayerFragment();
        // Src is relative, so the server address from resources is prefixed before the player
        // receives it.
        String url=context.getResources().getString(R.string.indirizzo)+Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
        Bundle bundle=new Bundle();
        bundle.putString("indirizzo", url);
        player.setArguments(bundle);
        onSceltoElemento.onSceltoFrammento(player);
	}
	
	private void startYouTubeVideo(WauXMLDomParser itemParser,Bundle args){
        // Unlike startVideo, Src is used as a full URL without the server prefix, and the fragment
        // receives the arguments that carry the item id.
        String url=Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
        WebPageFragment frag=new WebPageFragment(url);
        frag.setArguments(args);
        onSceltoElemento.onSceltoFrammento(frag);
	}
	
	 /**
	  * Downloads the PDF to a pdf folder in the external cache, named by item id: for example id
	  * 42 gives pdf_42.pdf. An indeterminate progress dialog is shown before the download and
	  * dismissed in doWithFile before the viewer is launched.
	  */
	 private void showPdf(WauXMLDomParser itemParser) {
	        final String idPdf =itemParser.getDirectChild("_ID_ITEM").getTextContent();
	        String path=context.getResources().getString(R.string.indirizzo)+Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
	        final ProgressDialog dialog = new ProgressDialog(context);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        HttpToFileTask httpTask = new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath()+File.separator+"pdf",
	                "pdf_"+idPdf+".pdf",context, false) {
	            @Override
	            protected void doWithFile(File file) throws Exception {
	                Uri path = Uri.fromFile(file);
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setDataAndType(path, "application/pdf");
	                // setFlags replaces any flags already on the intent with
	                // FLAG_ACTIVITY_CLEAR_TOP alone.
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                dialog.dismiss();
	                try {
	                	context.startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                    // When no installed app handles application/pdf, a short toast is the only
	                    // feedback.
	                    Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
	                }
	            }
	        };
	        httpTask.execute(new String[] { path });
	    }
}
