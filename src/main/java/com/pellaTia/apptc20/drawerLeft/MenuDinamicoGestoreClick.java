/*
 * Handles taps on a dynamic drawer menu. Each row's view carries a Sezione in its tag, and the
 * section type picks which fragment to build and which arguments go into its Bundle. Web sections
 * first fill placeholders in their URL with app, event and user data, may check the URL in the
 * background, then open either a browser or a WebPageFragment. preparaAperturaFragment stores the
 * chosen fragment in finalFragment and, for sections listed as having ads, fetches an ads file
 * that may launch AdsActivity instead of delivering. faiIlCLick passes the pending fragment to the
 * listener and clears it, so each prepared fragment is delivered at most once.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

public class MenuDinamicoGestoreClick implements AdapterView.OnItemClickListener {

    /**
     * Starts true and is set false just before each direct call to faiIlCLick in
     * preparaAperturaFragment; it is left unchanged when AdsActivity is launched instead.
     */
    private boolean aspettaUtente = true;
    private Activity activity;
    /**
     * Receives the fragment in faiIlCLick; when it is null the pending fragment is discarded
     * without being shown.
     */
    private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
    private int ultimoIndiceCliccato;
    /**
     * Host used for startActivityForResult with request code 0, so the AdsActivity result returns
     * to this fragment rather than to the activity.
     */
    private Fragment menuFragment;
    /**
     * Set on every call to preparaAperturaFragment, even when no fragment is built, and read by
     * faiIlCLick for the analytics label and the title.
     */
    private Sezione sezioneSelezionata;
    /**
     * Fragment prepared but not yet delivered; it stays set while the ads path is running or has
     * failed.
     */
    private Fragment finalFragment;
    private SharedPreferences prefs;
    /**
     * Both values are read once in the constructor, default to an empty string, and do not follow
     * later changes to the preferences.
     */
    private String idEvento;
    private String codApp;

    public MenuDinamicoGestoreClick(Activity activity, Fragment menuFragment) {
        this.activity = activity;
        this.menuFragment = menuFragment;
        prefs = activity.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");
    }

    public MenuDinamicoSceltaSelezionata getOnSceltaSelezionata() {
        return onSceltaSelezionata;
    }

    public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
        this.onSceltaSelezionata = onSceltaSelezionata;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The key is the ads key with the event id appended; a null set means the event has no
        // ads, and preparaAperturaFragment delivers directly.
        Set<String> setAds = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, null);
        // The row's tag must be a Sezione. The position is recorded before any branch, so INDIETRO
        // and unknown types also update the last clicked index.
        final Sezione s = (Sezione) view.getTag();
        setUltimoIndiceCliccato(position);
        final String id_sezione = s.getIdSezione();
        // One-element array so the anonymous AsyncTask of the WEB branch can assign the fragment
        // that a final local must hold.
        final Fragment[] fragment = new Fragment[1];
        final Bundle b = new Bundle();
        // Every fragment built here receives the section name under titolo_actionbar.
        b.putString("titolo_actionbar", s.getNomeSezione());

        if (s.getTipoSezione() == Sezione.TipoSezione.HOME) {
            fragment[0] = new HomeFragment();
            ((HomeFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(s.getF_help()));
        } else if (s.getTipoSezione() == Sezione.TipoSezione.INDIETRO) {
            // Finishes the activity and leaves the fragment null, so preparaAperturaFragment only
            // records the selection.
            tornaApp();
            fragment[0] = null;
        } else if (s.getTipoSezione() == Sezione.TipoSezione.INFORMAZIONI) {
            fragment[0] = new MULTIListaFragment();
            ((MULTIListaFragment) fragment[0]).setInfoEvento(true);
        } else if (s.getTipoSezione() == Sezione.TipoSezione.DOCUMENTI) {
            // param2 holds '#'-separated flags. For "1#0", haAtti is true and haPoster false; a
            // single value such as "1" gives length 1, so both flags are false.
            String[] valori = s.getParam2().split("#");
            b.putString("tipoDoc", s.getUrl());
            b.putBoolean("haAtti", valori.length > 1 && "1".equals(valori[0]));
            b.putBoolean("haPoster", valori.length > 1 && "1".equals(valori[1]));
            fragment[0] = new DocumentiCategorie();
        } else if (s.getTipoSezione() == Sezione.TipoSezione.PROGRAMMA) {
            fragment[0] = new ProgrammaFragment();
            ((ProgrammaFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(s.getF_help()));
        } else if (s.getTipoSezione() == Sezione.TipoSezione.ESPOSITORI) {
            fragment[0] = new EspositoriListaFragment();
            b.putBoolean("f_collassabili", "1".equals(s.getF_collass()));
            b.putString("tipo", s.getUrl());
        } else if (s.getTipoSezione() == Sezione.TipoSezione.LUOGHI) {
            fragment[0] = new LuoghiListaFragment();
            b.putBoolean("f_collassabili", "1".equals(s.getF_collass()));
        } else if (s.getTipoSezione() == Sezione.TipoSezione.EPOSTER) {
            fragment[0] = new EposterTopicsFragment();
        } else if (s.getTipoSezione() == Sezione.TipoSezione.WEB) {
            final String fLinkEsterni = s.getF_link_esterni();
            String urlString = s.getUrl();
            final String fCheckUrl = s.getF_check_url();
            final String url;

            try {
                // Placeholders are replaced with URL-encoded values. URLEncoder turns a space into
                // '+', so a code "a b" becomes "a+b".
                urlString = urlString.replace("[COD_APP]", URLEncoder.encode(codApp, "utf-8"));
                urlString = urlString.replace("[ID_EVENTO]", URLEncoder.encode(idEvento, "utf-8"));

                File f = null;
                try {
                    // User data lives at filesDir/<idEvento>/dati_utente.xml.
                    f = new File(activity.getFilesDir().getAbsolutePath() + File.separator + idEvento, "dati_utente.xml");
                } catch (NullPointerException e) {

                }
                final WauXMLDomParser datiParser;
                Node nodoItem;

                // Uses the first item of the user file. _COGNOME, _NOME and _EMAIL are
                // HTML-decoded, then encoded into [COGNOME], [NOME] and [USERNAME]. An exception
                // stops the remaining replacements, so later placeholders stay in the URL.
                if (f != null && f.exists()) {
                    try {
                        datiParser = new WauXMLDomParser(new FileInputStream(f));
                        nodoItem = datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME");
                        String ris = Html.fromHtml(nodoItem.getTextContent()).toString();
                        urlString = urlString.replace("[COGNOME]", URLEncoder.encode(ris, "utf-8"));
                        nodoItem = datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME");
                        ris = Html.fromHtml(nodoItem.getTextContent()).toString();
                        urlString = urlString.replace("[NOME]", URLEncoder.encode(ris, "utf-8"));
                        nodoItem = datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_EMAIL");
                        ris = Html.fromHtml(nodoItem.getTextContent()).toString();
                        urlString = urlString.replace("[USERNAME]", URLEncoder.encode(ris, "utf-8"));
                    } catch (Exception e) {
                        ContainerActivity.handleException(e);
                    }
                } else {

                    // Without a user file, the name placeholders become empty and the username
                    // becomes NO_LOGIN.
                    urlString = urlString.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
                    urlString = urlString.replace("[NOME]", URLEncoder.encode("", "utf-8"));
                    urlString = urlString.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
                }

            } catch (UnsupportedEncodingException e) {
                ContainerActivity.handleException(e);
            }

            if (!urlString.toLowerCase().startsWith("http"))
                urlString = "http://" + urlString;
            url = urlString;

            // Runs the optional reachability check off the UI thread. The result is handled in
            // onPostExecute on the UI thread, after onItemClick has already returned.
            new AsyncTask<Object, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    boolean canIGoToUrl = true;

                    // The network check runs only when f_check_url is exactly "1"; otherwise
                    // navigation is allowed without any request.
                    if (fCheckUrl != null && "1".equals(fCheckUrl)) {
                        try {
                            URL url_to_check = new URL(url);

                            HttpURLConnection urlConn = (HttpURLConnection) url_to_check.openConnection();
                            urlConn.setConnectTimeout(2000); //2 seconds
                            urlConn.connect();

                            // Any status other than 200, a malformed URL, or an IOException
                            // (including the 2-second connect timeout) blocks navigation.
                            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK)
                                canIGoToUrl = false;
                            urlConn.disconnect();

                        } catch (MalformedURLException e1) {
                            canIGoToUrl = false;
                        } catch (IOException e) {
                            canIGoToUrl = false;
                        }
                    }
                    return canIGoToUrl;
                }

                @Override
                protected void onPostExecute(Boolean canIGoToUrl) {
                    if (canIGoToUrl) {

                        // A flag that is non-null, non-empty and not "0" opens the URL in an
                        // external viewer. That path skips the ads check and does not mark the
                        // list row as checked.
                        if (fLinkEsterni != null && !"".equals(fLinkEsterni) && !"0".equals(fLinkEsterni)) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(browserIntent);
                        } else {
                            fragment[0] = new WebPageFragment(url);
                            // Second call for this click. The first call, at the end of
                            // onItemClick, passed a null fragment and only recorded the section.
                            preparaAperturaFragment((ListView) parent, position, setAds, s, id_sezione, fragment[0], b);
                        }
                    } else {
                        // Shows the section's own error message with HTML removed. This local
                        // Builder named b hides the Bundle b.
                        String messaggio = Html.fromHtml(s.getError_message()).toString();

                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        b.setMessage(messaggio);
                        b.setNeutralButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button only dismisses the dialog, and no fragment is
                                // opened.
                                if (dialog != null)
                                    dialog.cancel();
                            }
                        });

                        b.create().show();
                    }
                }
            }.execute();
        } else if (s.getTipoSezione() == Sezione.TipoSezione.LIVE) {
            fragment[0] = new LiveFragment();
            ((LiveFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(s.getF_help()));
        } else if (s.getTipoSezione() == Sezione.TipoSezione.CHAT) {
            fragment[0] = new ContattiFragment();
            ((ContattiFragment) fragment[0]).setMostraHelp("1".equalsIgnoreCase(s.getF_help()));
        } else if (s.getTipoSezione() == Sezione.TipoSezione.FOTO_MANAGER) {
            fragment[0] = new RollListFragment();
        } else if (s.getTipoSezione() == Sezione.TipoSezione.TELEVOTER) {
            fragment[0] = new TelevoterSessioneFragment();
        } else if (s.getTipoSezione() == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
            fragment[0] = new MenuProgrammaFragment();
            ((MenuProgrammaFragment) fragment[0]).setColoriBottoni(s.getColoriBottoni());
            ((MenuProgrammaFragment) fragment[0]).setPulsanti(s.getPulsanti());
            b.putString("tag1", s.getUrl());
            b.putBoolean("hahelp", "1".equalsIgnoreCase(s.getF_help()));
        } else {
            // Unknown types return before preparaAperturaFragment, so sezioneSelezionata keeps its
            // previous value.
            return;
        }
        // For WEB and INDIETRO the fragment is still null here, so this call only stores the
        // section.
        preparaAperturaFragment((ListView) parent, position, setAds, s, id_sezione, fragment[0], b);
    }

    /**
     * Always records the section. When a fragment exists, it attaches the arguments, stores the
     * fragment as pending and checks the list row, then either runs the ads path or delivers at
     * once.
     */
    private void preparaAperturaFragment(ListView parent, int position, Set<String> setAds, final Sezione s, final String id_sezione, Fragment fragment, Bundle b) {
        sezioneSelezionata = s;
        if (fragment != null) {
            fragment.setArguments(b);
            finalFragment = fragment;

            parent.setItemChecked(position, true);

            // Ads apply only when the section id is in the event's ads set.
            if (setAds != null && setAds.contains(id_sezione)) {
                // The OnlineFinder task is started with "ADVERTISING_EVENTO" and hands its File
                // result to onPostExecute; a null result leads to the download-error dialog.
                new OnlineFinder(activity) {
                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            FileInputStream is;
                            try {
                                is = new FileInputStream(result);
                                WauXMLDomParser ads = new WauXMLDomParser(is);
                                // Filters the ads items on the _D_INIZIO and _D_FINE fields and on
                                // _ID_ITEM matching this section; only a non-empty result launches
                                // AdsActivity.
                                ads.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", id_sezione);
                                if (ads.getItemsLength() > 0) {
                                    // context is the OnlineFinder's own field. faiIlCLick is not
                                    // called on this path, so finalFragment stays pending.
                                    Intent in = new Intent(context, AdsActivity.class);
                                    in.putExtra("item", id_sezione);
                                    in.putExtra("tipo", "ADVERTISING_EVENTO");
                                    menuFragment.startActivityForResult(in, 0);
                                } else {
                                    setAspettaUtente(false);
                                    faiIlCLick();
                                }
                            } catch (Exception e) {
                                // On a read or parse failure the downloaded file is deleted before
                                // the error is reported, and the fragment is not delivered.
                                result.delete();
                                ContainerActivity.handleException(e);
                            }
                        } else {
                            // The OK button does nothing beyond closing the dialog, and
                            // finalFragment remains pending.
                            AlertDialog popup = new AlertDialog.Builder(context)
                                    .setNeutralButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setMessage(context.getString(R.string.errore_download))
                                    .create();
                            popup.show();

                        }
                    }
                }.execute("ADVERTISING_EVENTO");
            } else {
                setAspettaUtente(false);
                faiIlCLick();
            }
        }
    }

    /**
     * Public so it can be called from outside as well as from preparaAperturaFragment; it does
     * nothing when no fragment is pending.
     */
    public void faiIlCLick() {
        if (finalFragment != null) {
            if (onSceltaSelezionata != null) {
                try {
                    // Sends the event id as the category, "MENU" as the action, the section id as
                    // the label and a value of 1. Any failure, such as an application that is not
                    // a GoogleAnalyticsApp, is caught and does not block navigation.
                    Tracker t = ((GoogleAnalyticsApp) activity.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                    String cat = idEvento;
                    String action = "MENU";
                    t.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(sezioneSelezionata.getIdSezione()).setValue(1).build());
                } catch (Exception e) {
                    ContainerActivity.handleException(e);
                }

                // The listener gets the fragment before the title is set.
                onSceltaSelezionata.onSceltoFrammento(finalFragment);

                if (sezioneSelezionata != null) {
                    // Fragments that are not SectionFragment cause a ClassCastException, which is
                    // swallowed, so only the action bar title changes for them.
                    activity.getActionBar().setTitle(sezioneSelezionata.getNomeSezione());
                    try {
                        ((SectionFragment) finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());

                    } catch (Exception e) {

                    }

                }
            }
            // Cleared even when no listener was set, so a later call does not deliver a stale
            // fragment.
            finalFragment = null;
        }
    }

    /**
     * Ends the hosting activity; used by the INDIETRO section.
     */
    private void tornaApp() {
        activity.finish();
    }

    public boolean isAspettaUtente() {
        return aspettaUtente;
    }

    public void setAspettaUtente(boolean aspettaUtente) {
        this.aspettaUtente = aspettaUtente;
    }

    public int getUltimoIndiceCliccato() {
        return ultimoIndiceCliccato;
    }

    public void setUltimoIndiceCliccato(int ultimoIndiceCliccato) {
        this.ultimoIndiceCliccato = ultimoIndiceCliccato;
    }
}
