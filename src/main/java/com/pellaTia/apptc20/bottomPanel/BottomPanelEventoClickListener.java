/*
 * Opens the screen for a tapped event section in the bottom panel. cliccaView reads the Sezione
 * stored in the view's tag and builds the matching fragment with its arguments. It then calls
 * preparaAperturaFragment, which stores the fragment in finalFragment and, when the section is
 * listed for ads, first downloads the ad list and may show AdsActivity. faiIlCLick then sends an
 * analytics event, hands the fragment to the MenuDinamicoSceltaSelezionata callback, sets the
 * action bar title and clears finalFragment. Web sections first fill in URL placeholders, may
 * check the URL off the main thread, then open it either in a browser or in a WebPageFragment.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

public class BottomPanelEventoClickListener extends BottomPanelClickListener {

	/**
	 * Callback that receives the finished fragment in faiIlCLick; if it is null the fragment is
	 * dropped without being shown.
	 */
	MenuDinamicoSceltaSelezionata onSceltaSelezionata;
	/**
	 * Last section passed to preparaAperturaFragment; faiIlCLick reads it for the analytics label
	 * and the action bar title.
	 */
	Sezione sezioneSelezionata=null;

	public BottomPanelEventoClickListener(Activity ac, Fragment panel, MenuDinamicoSceltaSelezionata onScelta) {
		super(ac, panel);
		this.onSceltaSelezionata = onScelta;
	}

	/**
	 * Picks the fragment from the section's type. Types not handled here return at once, so
	 * nothing is recorded. INDIETRO finishes the activity and WEB leaves fragment[0] null, so for
	 * both the final call only records the section. The web fragment is opened later, from the
	 * AsyncTask.
	 */
	@Override
	public void cliccaView(View view) {
		// Section ids that have ads for this event; a null set means no section looks for ads.
		final Set<String> setAds = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS"+idEvento, null);

		final Sezione selected=(Sezione) view.getTag();
		final String idSezione=selected.getIdSezione();
		// A one-element array, so the anonymous AsyncTask below can assign the fragment even
		// though the local is final.
		final Fragment[] fragment=new Fragment[1];
		final Bundle args=new Bundle();
		args.putString("titolo_actionbar", selected.getNomeSezione());
		if (selected.getTipoSezione()==Sezione.TipoSezione.HOME) {
			fragment[0]=new HomeFragment();
			((HomeFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.INDIETRO){
			tornaApp();
			fragment[0]=null;
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.INFORMAZIONI)
		{
			fragment[0]= new MULTIListaFragment();
			((MULTIListaFragment) fragment[0]).setInfoEvento(true);
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.DOCUMENTI){
			// param2 holds flags separated by '#': "1#0" gives haAtti true and haPoster false. A
			// single value such as "1" gives length 1, so both flags are false.
			String[] valori=selected.getParam2().split("#");
			args.putString("tipoDoc", selected.getUrl());
			args.putBoolean("haAtti", valori.length>1 && "1".equals(valori[0]));
			args.putBoolean("haPoster", valori.length>1 && "1".equals(valori[1]));
			fragment[0]=new DocumentiCategorie();
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA)
		{
			fragment[0]=new ProgrammaFragment();
			((ProgrammaFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.ESPOSITORI)
		{
			fragment[0]=new EspositoriListaFragment();
			args.putBoolean("f_collassabili", "1".equals(selected.getF_collass()));
			args.putString("tipo", selected.getUrl());
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.LUOGHI)
		{
			fragment[0]=new LuoghiListaFragment();
			args.putBoolean("f_collassabili", "1".equals(selected.getF_collass()));
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.EPOSTER)
		{
			fragment[0]=new EposterTopicsFragment();
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.WEB) {

			final String fLinkEsterni = selected.getF_link_esterni();
			String urlString = selected.getUrl();
			final String fCheckUrl = selected.getF_check_url();
										// Sostituisce i segnaposto dell'URL con i dati dell'evento e dell'utente
										try {
											urlString=urlString.replace("[COD_APP]",URLEncoder.encode(this.codApp, "utf-8"));
											urlString=urlString.replace("[ID_EVENTO]",URLEncoder.encode(this.idEvento, "utf-8"));

											File dati=null;
											try {
												// User data is read from a per-event folder in app
												// storage, e.g. filesDir/<idEvento>/dati_utente.xml.
												dati= new File(activity.getFilesDir().getAbsolutePath()+File.separator+idEvento,"dati_utente.xml");
											} catch (NullPointerException e) {
											}
											if (dati!=null && dati.exists())
											{
												try {
													// Name, surname and email come from the first item
													// of the file, with HTML markup removed. If any
													// lookup throws, the exception is reported and the
													// placeholders not yet replaced stay in the URL.
													WauXMLDomParser datiParser=new WauXMLDomParser(new FileInputStream(dati));
													String cognome= Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString();
													urlString=urlString.replace("[COGNOME]",URLEncoder.encode(cognome, "utf-8"));
													String nome=Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString();
													urlString=urlString.replace("[NOME]",URLEncoder.encode(nome, "utf-8"));
													String email=Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_EMAIL").getTextContent()).toString();
													urlString=urlString.replace("[USERNAME]",URLEncoder.encode(email, "utf-8"));
												} catch (Exception e) {
													ContainerActivity.handleException(e);
												}
											}
											else {
												// Without a user file the name placeholders become
												// empty and [USERNAME] becomes NO_LOGIN.
												urlString=urlString.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
												urlString=urlString.replace("[NOME]",URLEncoder.encode("", "utf-8"));
												urlString=urlString.replace("[USERNAME]",URLEncoder.encode("NO_LOGIN", "utf-8"));

											}
										} catch (UnsupportedEncodingException e) {
											ContainerActivity.handleException(e);
										}

										if (!urlString.toLowerCase().startsWith("http")) {
											urlString = "http://" + urlString;
										}
										final String url=urlString;
								// The network check cannot run on the main thread, so it runs in
								// doInBackground. All decisions that follow the check are made in
								// onPostExecute.
								new AsyncTask<Object, Object, Boolean>() {
									
									@Override
									protected Boolean doInBackground(Object... params) {
                                        boolean canIGoToUrl=true;
                                        // The URL is only probed when f_check_url is "1";
                                        // otherwise it is always treated as reachable.
                                        if (fCheckUrl!=null && "1".equals(fCheckUrl))
                                        {
										try {
											HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
											// A connect timeout of 2000 ms; a slower or refused
											// connection throws IOException and blocks the link.
											urlConn.setConnectTimeout(2000);
											urlConn.connect();
	
											// Only code 200 passes, so redirects and errors such
											// as 301 or 404 also show the error dialog.
											if (!(urlConn.getResponseCode() == HttpURLConnection.HTTP_OK))
                                            {
                                                canIGoToUrl=false;
                                            }
											urlConn.disconnect();
	
										} catch (MalformedURLException e) {
											canIGoToUrl=false;
										} catch (IOException e) {
                                            canIGoToUrl=false;
										}
                                  }
										return canIGoToUrl;
									}

									@Override
									protected void onPostExecute(Boolean canIGoToUrl) {
                                         if (canIGoToUrl) {
                                             // Any f_link_esterni value other than null, empty or
                                             // "0" opens the URL in an outside app through
                                             // ACTION_VIEW. This path bypasses ads, analytics and
                                             // the title change.
                                             if (fLinkEsterni!=null && !"".equals(fLinkEsterni) && !"0".equals(fLinkEsterni))
                                             {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                 activity.startActivity(intent);
                                             }
                                             else {
                                             	fragment[0] = new WebPageFragment(url);
                                             	// Opening inside the app goes through the same ad
                                             	// check and fragment path as the other section
                                             	// types.
                                             	preparaAperturaFragment(setAds!=null && setAds.contains(idSezione), selected, idSezione, fragment[0], args);                                           }
                                         } else {
                                             // The message shown is the section's own
                                             // error_message, with HTML markup removed.
                                             String messaggio=Html.fromHtml(selected.getError_message()).toString();
                                             AlertDialog.Builder b=new AlertDialog.Builder(activity);
                                             b.setMessage(messaggio);
                                             b.setNeutralButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     if (dialog!=null)
                                                     {
                                                         dialog.cancel();
                                                     }
                                                 }
                                             });
                                             b.create().show();
                                         }
									}

								}.execute();
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.LIVE)
		{
			fragment[0]=new LiveFragment();
			((LiveFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.CHAT)
		{
			fragment[0]=new ContattiFragment();
			((ContattiFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(selected.getF_help()));
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.FOTO_MANAGER)
		{
			fragment[0]=new RollListFragment();
		}
		else if (selected.getTipoSezione()==Sezione.TipoSezione.TELEVOTER)
		{
			fragment[0]=new TelevoterSessioneFragment();
		} else if (selected.getTipoSezione()==Sezione.TipoSezione.PROGRAMMA_CARTACEO)
		{
			fragment[0]=new MenuProgrammaFragment();
			((MenuProgrammaFragment) fragment[0]).setColoriBottoni(selected.getColoriBottoni());
			((MenuProgrammaFragment) fragment[0]).setPulsanti(selected.getPulsanti());
			args.putString("tag1", selected.getUrl());
			args.putBoolean("hahelp", "1".equalsIgnoreCase(selected.getF_help()));
		} else
		{
			return;
		}
		// Reached by every handled type. For INDIETRO and WEB the fragment is null here, so only
		// sezioneSelezionata changes.
		preparaAperturaFragment(setAds!=null && setAds.contains(idSezione), selected, idSezione, fragment[0], args);
	}
	


	/**
	 * cercaAds says whether to look for an ad first. The section is recorded even when the fragment is
	 * null, so the analytics label and title refer to the last section tapped.
	 */
	private void preparaAperturaFragment(boolean cercaAds, final Sezione selected, final String idSezione, Fragment fragment, Bundle args) {
        // Set before the null check, so it changes even when no fragment is opened.
        sezioneSelezionata=selected;
		if (fragment!=null)
		{
			fragment.setArguments(args);
			// finalFragment stays set until faiIlCLick runs. If the ad download fails it is left
			// in place and nothing is shown.
			finalFragment=fragment;
			if (cercaAds) {

				// Downloads the event's ad list, identified by the ADVERTISING_EVENTO key;
				// onPostExecute receives the file, or null when the download failed.
				new OnlineFinder(activity) {

					@Override
					protected void onPostExecute(File result) {					
						super.onPostExecute(result);
						if (result!=null)
						{
							try {
								WauXMLDomParser adsParser=new WauXMLDomParser(new FileInputStream(result));
								// Keeps only ads for this section that fall within their
								// _D_INIZIO/_D_FINE range. If any are left, AdsActivity is started
								// for a result from the panel fragment and faiIlCLick is not
								// called here.
								adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", idSezione);
								if (adsParser.getItemsLength()>0)
								{
									Intent adsIntent=new Intent(context, AdsActivity.class);
									adsIntent.putExtra("item", idSezione);
									adsIntent.putExtra("tipo", "ADVERTISING_EVENTO");
									panelFragment.startActivityForResult(adsIntent, 0);
								}
								else {
									faiIlCLick();				
								}
							} catch (Exception e) {
								// If the file cannot be parsed it is deleted and the error is
								// reported. The fragment is not opened on this path.
								result.delete();
								ContainerActivity.handleException(e);
							}
						}
						else {
							// The download failed: the user only sees an error message, and the OK
							// button just closes the dialog.
							AlertDialog popup=new AlertDialog.Builder(context)
							.setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).setMessage(context.getString(R.string.errore_download))
							.create();
							popup.show();
						}
					}
					
				}.execute(new String[]{"ADVERTISING_EVENTO"});
			}
			else {
				faiIlCLick();				
			}

		}
	}
	
	/**
	 * Completes navigation for the pending fragment. Does nothing when finalFragment is null, so a
	 * repeated call cannot open the same fragment twice.
	 */
	@Override
	public void faiIlCLick() {
		if (this.finalFragment!=null)
		{
			if (onSceltaSelezionata!=null)
			{
				// The analytics event uses the event id as category, MENU as action, the section
				// id as label and a value of 1.
				String cat=idEvento;
				String action="MENU";

                try {
                    Tracker t = ((GoogleAnalyticsApp) activity.getApplication()).getTracker(
                            GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory(cat)
                            .setAction(action)
                            .setLabel(sezioneSelezionata.getIdSezione())
                            .setValue(1)
                            .build());
                } catch (Exception e)
                {
                    // Analytics failures are only reported, so navigation below still happens.
                    ContainerActivity.handleException(e);
                }


                onSceltaSelezionata.onSceltoFrammento(finalFragment);
                if (sezioneSelezionata!=null)
                {
					// The title is taken from the stored section, matching the titolo_actionbar
					// argument set in cliccaView.
					activity.getActionBar().setTitle(sezioneSelezionata.getNomeSezione());
                }
			}
			// Cleared even when the callback is null, which discards the fragment.
			finalFragment=null;
		}
	}


	/**
	 * INDIETRO sections close the whole container activity instead of opening a fragment.
	 */
	private void tornaApp() {
		activity.finish();
	}
}
