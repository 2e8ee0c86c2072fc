/*
 * Builds the main multi-event screen from downloaded files. onCreate picks a layout from the last
 * saved flag. It then starts two independent downloads: the settings file, which applies colours,
 * flags and images, and the ads file, which either opens AdsActivity first or builds the menu
 * directly. The menu is either a list fragment or a sliding bottom panel, and fragment selections
 * are routed into whichever containers the current layout has. The SharedPreferences file
 * "com.pellaTia.apptc20" is shared state that settings write and later starts read. Push
 * broadcasts and the data-change notifier are only listened to between onResume and onPause.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.bottomPanel.BottomPanel;
import com.pellaTia.apptc20.bottomPanel.BottomPanelApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.MenuListaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlanFragment;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TabbedFragmentInterface;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelSlideListener;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel.PanelState;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Receives row selections, banner visibility calls, section-change events and the home "dati"
 * press, so fragments and the data-change notifier drive navigation through these callbacks.
 */
@SuppressWarnings("deprecation")
public class AppActivity extends Activity implements OnRowSelectedListener,BannerActivity,SezioneCambiataListener,HomeFragment.OnDatiPressedListener{
	//dati

	private String codApp;
	/**
	 * Absolute path under the files directory where the header image for this device is expected;
	 * set by riempiImmagini and read from other classes through the static field.
	 */
	public static String bannerLocation;
	/**
	 * Absolute path for the poster image, set only when the layout has a second fragment
	 * container.
	 */
	public static String locandinaLocation;

	/**
	 * These three panel fields are assigned only in creaPannelloDalBasso, so they stay null in the
	 * list-menu layout; getSlidingUpPanel then returns null.
	 */
	private BottomPanel bottomPanel;
	private SlidingUpPanel mLayout;
	private ImageView iconaSezione;

	/**
	 * Header image view, looked up in riempiImmagini; used by setSponsorVisibility and
	 * getSponsorVisibility.
	 */
	private ImageView banner;
	private ImageView sponsor;
	/**
	 * Handler and runnable that rotate sponsor images; posted in onResume and removed in onPause
	 * so the rotation stops while the activity is in the background.
	 */
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;

	// BroadcastReceiver per ricevere i notification push arrivati durante l'esecuzione dell'App
	final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {

		// A bundle with no "idEvento" is shown inside this activity; a bundle with one is
		// forwarded to PreLoginActivity.
		@Override
		public void lanciaFragment(Bundle b) {
			if(b.getString("idEvento")==null)
				mostraNotificadaPrimary(b);
			else
				mandaNotificaAEvento(b);
		}

		@Override
		public boolean controllaNonEssereInChat() {
			return true;
		}
	};

	/**
	 * Colours parsed from the settings file; both are 0 until applicaImpostazioni runs, and they
	 * are saved to preferences for later starts.
	 */
	private int coloreSfondo;
	private int coloreTesti;
	private GestoreClickListaMultiEvento gestore;

	/**
	 * Sponsor bitmaps in the order their downloads complete; start is the index of the next one to
	 * show, always kept below the list size by the modulo in the timer.
	 */
	private ArrayList<Bitmap> sponsorList=new ArrayList<Bitmap>();
	private int start=0;
	/**
	 * True when the bottom-button layout is in use; applicaImpostazioni can flip it and swap the
	 * content view.
	 */
	boolean fMenuBottoni=false;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Converts the display size to dp; for example, 2560x1600 pixels at density 2 gives
		// 1280x800 dp.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaleFactor = metrics.density;
		float heightDp = metrics.heightPixels / scaleFactor;
		float widthDp = metrics.widthPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);
		// Only an exact 1280x800 dp screen, in either orientation, is locked to landscape.
		if(heightDp==1280&&widthDp==800||widthDp==1280&&heightDp==800)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The layout comes from the flag saved by the previous settings download, because the new
		// settings are not downloaded yet at this point.
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		fMenuBottoni=prefs.getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);
		if(fMenuBottoni){
			setContentView(R.layout.activity_container_bottomnav);
		}else{
			setContentView(R.layout.app_activity);
		}
		// The data-change notifier gets the stored login email, or "NO_LOGIN" when none is saved.
		CentraleNotificheDatiCambiati.getInstance(this).setEmail(getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.EMAILappMULTI", "NO_LOGIN"));
		// Settings and ads are fetched asynchronously; the menu is built only after the ads step
		// finishes (directly or via onActivityResult).
		scaricaImpostazioni();
		downloadAds();
		//Timer Pubblicità
		timerSponsorHandler = new Handler();
		// Each tick shows sponsorList[start], matches the sponsor height to the banner and
		// advances start; with 3 sponsors and start 2 it shows the third and wraps start to 0. It
		// reposts itself every 10 s, even when the list is empty.
		timerSponsorRunnable=new Runnable(){
			public void run() {
				int numSponsor=sponsorList.size();
				if(numSponsor!=0){
					sponsor.setImageBitmap(sponsorList.get(start));
					RelativeLayout.LayoutParams par=(RelativeLayout.LayoutParams) sponsor.getLayoutParams();
					par.height=banner.getHeight();
					sponsor.setLayoutParams(par);
					start=(start+1)%(numSponsor);
				}
				timerSponsorHandler.postDelayed(this,10000);
			}
		};
		// Possibly shows the protected-apps dialog once per start until the user opts out.
		ifHuaweiAlert();
	}

/**
 * <b>mostraNotifica</b><br>
 * <body>metodo che permette la visualizzazione della notifica push cliccata dall'utente. </body>
 */
	public void mostraNotifica(){
		// Opens the detail fragment for a push the user tapped, using the launching intent's
		// extras; the "url" extra becomes the fragment's "nomeFile" argument.
		InformazioniDettaglioFragment fragment=new InformazioniDettaglioFragment();  
		Bundle chosen_extras=new Bundle();
		chosen_extras.putString("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
		chosen_extras.putString("idInfo", getIntent().getStringExtra("idInfo"));
		chosen_extras.putCharSequence(
				"titolo_actionbar", 
				getIntent().getStringExtra("titolo_actionbar")
				);
		chosen_extras.putString("nomeFile", getIntent().getStringExtra("url"));
		fragment.setArguments(chosen_extras);
		InformazioniCategorieFragment catInfoFrag = new InformazioniCategorieFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// If the deviceName resource does not contain "PHONE", a two-pane layout is assumed: the
		// category list goes in the main container and the detail in the second. Otherwise the
		// detail replaces the main container alone.
		if(!getResources().getString(R.string.deviceName).contains("PHONE")){
			ft.replace(R.id.fragment_container,catInfoFrag);
			ft.replace(R.id.fragment_container2,fragment);
		}else
			ft.replace(R.id.fragment_container, fragment);
		// The back-stack entry is named after the category fragment class in both branches.
		ft.addToBackStack(catInfoFrag.getClass().getName()).commit();
		// Polls on the main looper every 100 ms until the detail fragment is resumed, then unlocks
		// and collapses the sliding panel. That only happens in the bottom-panel layout, where
		// getSlidingUpPanel is non-null.
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable runnable=new Runnable(){
			public void run(){
				if(fragment.isResumed()){
					if (getSlidingUpPanel()!=null) {
						SlidingUpPanel mLayout =getSlidingUpPanel();
						// Chiude lo sliding panel
						mLayout.canChangePosition(true);

						//Se l'utente sta cliccando sullo sliding layout alla chiusura annulla il dragging per evitare di finire nello stato expanded o hidden
						if(mLayout.getPanelState()==PanelState.DRAGGING)
							mLayout.setPanelStateInternal(PanelState.HIDDEN);
						mLayout.setPanelState(PanelState.COLLAPSED);
						Log.i("PANEL","collapsed");
					}
				}else
					handler.postDelayed(this, 100);}
		};
		handler.postDelayed(runnable, 0);
	}
/**
 * <b>mostraNotificadaPrimary</b><br>
 * <body>metodo che permette la visualizzazione della notifica push cliccata dall'utente quando è presente la versione Primary.</body>
 */
	private void mostraNotificadaPrimary(Bundle b){//prende tutti i dati da una bundle e mostra il fragment con il contenuto
		// Same flow as mostraNotifica, but the broadcast bundle is passed unchanged as the detail
		// fragment's arguments.
		InformazioniDettaglioFragment fragment=new InformazioniDettaglioFragment();  
		fragment.setArguments(b);
		InformazioniCategorieFragment catInfoFrag = new InformazioniCategorieFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(!getResources().getString(R.string.deviceName).contains("PHONE")){
			ft.replace(R.id.fragment_container,catInfoFrag);
			ft.replace(R.id.fragment_container2,fragment);
		}else
			ft.replace(R.id.fragment_container, fragment);
		ft.addToBackStack(catInfoFrag.getClass().getName()).commit();
		final Handler handler = new Handler(Looper.getMainLooper());
		final Runnable runnable=new Runnable(){
			public void run(){
				if(fragment.isResumed()){
					if (getSlidingUpPanel()!=null) {
						SlidingUpPanel mLayout =getSlidingUpPanel();
						// Chiude lo sliding panel
						mLayout.canChangePosition(true);

						//Se l'utente sta cliccando sullo sliding layout alla chiusura annulla il dragging per evitare di finire nello stato expanded o hidden
						if(mLayout.getPanelState()==PanelState.DRAGGING)
							mLayout.setPanelStateInternal(PanelState.HIDDEN);
						mLayout.setPanelState(PanelState.COLLAPSED);
						Log.i("PANEL","collapsed");
					}
				}else
					handler.postDelayed(this, 100);}
		};
		handler.postDelayed(runnable, 0);
	}
/**
 * <b>mandaNotificaAEvento</b><br>
 * <body>metodo per l'invio della notifica push cliccata dall'utente agli eventi.</body>
 */
	private void mandaNotificaAEvento(Bundle b) {
		// Hands an event-related push to PreLoginActivity. With "idInfo", the detail fields are
		// copied and "nomeFile" is renamed to "imgUrl"; without it, only the optional sender email
		// is added.
		Intent myIntent = new Intent(this, PreLoginActivity.class);
		myIntent.putExtra("idEvento", b.getString("idEvento"));
		if(b.containsKey("idInfo")){
			myIntent.putExtra("ids", b.getStringArray("ids"));
			myIntent.putExtra("titolo_actionbar", b.getString("titolo_actionbar"));
			myIntent.putExtra("_V_CORPO", b.getString("_V_CORPO"));
			myIntent.putExtra("idInfo", b.getString("idInfo"));
			myIntent.putExtra("imgUrl", b.getString("nomeFile"));
		}else{//se è una chat privata non c'è l'id info quindi stiamo creando la activity di pre login con il parametro per la mail aggiuntivo
			if(b.containsKey("mailMittente"))
				myIntent.putExtra("mailMittente", b.getString("mailMittente"));
		}
		AppActivity.this.startActivity(myIntent);
	}

	/**<b>onPause</b><br>
	 * <body>ferma il receiver delle notifiche, il listener dei dati cambiati e il timer degli sponsor</body>
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes exactly what onResume registered: the receiver, the notifier listener and the
		// sponsor timer.
		unregisterReceiver(mBroadcastReceiver);
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
		timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
	}

	/**<b>onResume</b><br>
	 * <body>le foreground activities sono riprese dopo l'interruzione. Qui faccio partire il listener per l'aggiornamento automatico</body>
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The action is the package name plus ".GOT_PUSH", so only this app's push broadcasts
		// match.
		IntentFilter i=new IntentFilter(getApplication().getPackageName()+ ".GOT_PUSH");
		i.setPriority(2);
		// Registered only while resumed, with priority 2, for this app's broadcasts alone. Every
		// register must be matched by the unregister in onPause.
		registerReceiver(mBroadcastReceiver, i, Context.RECEIVER_NOT_EXPORTED);
		CentraleNotificheDatiCambiati.getInstance(this).resume();
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
		SharedPreferences prefs=getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// Marks "appMULTI" as the current event in shared preferences each time this screen is
		// resumed.
		editor.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		editor.commit();
		// Rotation restarts from the first sponsor. The first timer tick 10 s later shows index 0
		// again, so the first sponsor stays up about 20 s before the second appears.
		start=0;
		if(sponsorList.size()!=0)
			sponsor.setImageBitmap(sponsorList.get(start));
		timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);

	}

	/**
	 * <b>scaricaImpostazioni</b><br>
	 * <body>Classe per il download delle impostazioni (menu,colori,sfondi...) multieventi</body>
	 */
	private void scaricaImpostazioni(){
		// Looks up the "MULTIApp" settings file; a null result changes nothing. Parse or apply
		// errors, including an unparsable colour, go to ContainerActivity.handleException. Also
		// re-run when the DATI_APP section changes.
		new FileFinder(this){
			@Override
			protected void onPostExecute(File result){
				super.onPostExecute(result);
				if(result!=null){
					try {
						WauXMLDomParser wxdp = new WauXMLDomParser(new FileInputStream(result));
						applicaImpostazioni(wxdp);
						riempiImmagini(wxdp);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}

				}
			}
		}.execute("MULTIApp");
	}

	/**
	 * Applies downloaded settings to the views and saves them to preferences. It must run before
	 * riempiImmagini, because it can replace the content view those lookups depend on.
	 */
	private void applicaImpostazioni(WauXMLDomParser wxdp) {
		SharedPreferences prefs=getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// onCreate chose the layout from the flag saved last time (none at the first start).
		Node bottoni = wxdp.getDirectChild("_F_MENU_BOTTONI");
		// Swaps the layout only when the downloaded "_F_MENU_BOTTONI" disagrees with the one in
		// use. For example, saved false and XML "1" flips the flag to true and loads
		// activity_container_bottomnav.
		if (fMenuBottoni != (bottoni != null && "1".equals(bottoni.getTextContent())))
			setContentView((fMenuBottoni = !fMenuBottoni) ? R.layout.activity_container_bottomnav : R.layout.app_activity);
		// HAHELP is learned from "_F_HELP" only while it is still false. After that, the help
		// shows on each start until VISTOHELPAPP is saved as true.
		Boolean vistoHelp=prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false);
		if(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){//permette la visualizzazione dell'help solo dopo aver scaricato per la prima volta i dati relativi alla sezione
			if(!prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false))
				vistoHelp=mostraHelpApp("0");
		}else{
			Node n;
			if((n=wxdp.getDirectChild("_F_HELP"))!=null){
				String help = n.getTextContent();
				editor.putBoolean("com.pellaTia.apptc20.HAHELP", "1".equalsIgnoreCase(help));
				if("1".equals(help))
					vistoHelp=mostraHelpApp("0");
			}
		}

		// Missing colour nodes keep the previous field values (0 at first start).
		Node n;
		if((n=wxdp.getDirectChild("_COLORE_PRINCIPALE"))!=null){
			coloreTesti = Color.parseColor(n.getTextContent());
		}
		if((n=wxdp.getDirectChild("_COLORE_SECONDARIO"))!=null){
			coloreSfondo = Color.parseColor(n.getTextContent());
		}
        // This local lookup shadows the field; the home icon is tinted with the text colour only
        // if the current layout has it.
        ImageView iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
        if (iconaSezione != null) {
            // A new drawable from the resource's constant state is tinted, rather than the
            // instance returned by getDrawable.
            Drawable iconaHome = getResources().getDrawable(R.drawable.home).getConstantState().newDrawable();
            iconaHome.setColorFilter(this.coloreTesti, PorterDuff.Mode.SRC_IN);
            iconaSezione.setImageDrawable(iconaHome);
        }

        ImageView barra = (ImageView) findViewById(R.id.bar_iv);
        if (barra != null) {
            barra.setBackgroundColor(this.coloreSfondo);
        }

        ImageView semicerchio = (ImageView) findViewById(R.id.semicircle_iv);
        if(semicerchio!=null){
			Drawable bgShape = semicerchio.getBackground();
			bgShape.setColorFilter(this.coloreSfondo, PorterDuff.Mode.SRC_ATOP);
		}
		// The app code is read without a null check, so settings lacking "_COD_APP" end in the
		// caller's exception handler before anything is saved.
		codApp = wxdp.getDirectChild("_COD_APP").getTextContent();
		// Each listed XML flag is saved as true only when its node exists with text "1";
		// fMenuAppBottoni saved here drives the next onCreate and riempiLista.
		for (String[] f : new String[][]{{"_F_MENU_BOTTONI","fMenuAppBottoni"},{"_F_NASCONDI_DATI_PERSONALI","appMULTI.nascondiDatiPersonali"},{"_F_PROPAGA_UTENTI","appMULTI.propagaUtenti"}})
			editor.putBoolean("com.pellaTia.apptc20."+f[1], (n=wxdp.getDirectChild(f[0]))!=null && "1".equals(n.getTextContent()));
		editor.putString("com.pellaTia.apptc20.COD_APP", codApp);
		editor.putInt("com.pellaTia.apptc20.SFONDOappMULTI",this.coloreSfondo);
		editor.putInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",this.coloreTesti);
		editor.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP",vistoHelp);
		editor.commit();

		// Colours the action bar and its title by finding the platform "action_bar_title" view by
		// identifier.
		String titolo = getResources().getString(R.string.app_name);
		ColorDrawable color = new ColorDrawable(coloreSfondo);
		getActionBar().setBackgroundDrawable(color);
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTitle = (TextView) findViewById(titleId);
		abTitle.setTextColor(coloreTesti);
		getActionBar().setTitle(titolo);

	}

	/**
	 * Always returns true, so the caller records the help as seen once the dialog has been
	 * requested.
	 */
	private boolean mostraHelpApp(String idEvento) {//possibilità di ritornare valore in caso di help appena aperto 
		GestoreHelp.creaDialogHelp(idEvento, this, "START_APP", "1");
		return true;
	}

	/**
	 * Starts one download per matching resource id in the "Resources" section. One id can match
	 * several branches below, and every image is set only when its download returns.
	 */
	private void riempiImmagini(WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException {
		banner=(ImageView) findViewById(R.id.header);
		banner.setBackgroundColor(coloreSfondo);
		FrameLayout fCont2=(FrameLayout) findViewById(R.id.fragment_container2);
		WauXMLDomParser parserRisorse=new WauXMLDomParser(parser.getDirectChildChildNodes("Resources"),null,null,null);
		// Settings read again replace the sponsors read before.
		sponsorList.clear();
		start=0;
		for(int i=0;i<parserRisorse.getItemsLength();i++){
			final String idRisorsa=parserRisorse.getItemIdByIndex(i);
			String url ;
			// Poster images are loaded only when a second container exists. Html.fromHtml turns
			// entities in the Src text into plain characters, for example "&amp;" into "&".
			if (idRisorsa.contains("LOCANDINA") && fCont2!=null) {
                url= Html.fromHtml(parserRisorse.getChildWithName(parserRisorse.getItem(idRisorsa),"Src").getTextContent()).toString();

                locandinaLocation = getFilesDir().getAbsolutePath() + File.separator + "appMULTI" + File.separator + url;

				new FileFinder(this){
					@Override
					@SuppressLint("NewApi")
					protected void onPostExecute(File result){
						super.onPostExecute(result);
						if(result!=null){
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							((ImageView)findViewById(R.id.fragment_container2_img)).setImageBitmap(myBitmap);}
						}
				}.execute(url);
			}
			// A header matches either device-name resource, but ids containing "SPONSOR" are
			// excluded here and handled below.
			if((idRisorsa.contains(getResources().getString(R.string.deviceName))||idRisorsa.contains(getResources().getString(R.string.deviceName2))) && !idRisorsa.contains("SPONSOR")){//se è identificativo del dispositivo sul quale si sta lavorando
				if(idRisorsa.contains("HEADER")){//se è l'header metto l'immagine nella nuova view
                    url= Html.fromHtml(parserRisorse.getChildWithName(parserRisorse.getItem(idRisorsa),"Src").getTextContent()).toString();

					bannerLocation=getFilesDir()
							.getAbsolutePath() + File.separator + "appMULTI" + File.separator + url;
					new FileFinder(this){	
						@Override
						protected void onPostExecute(File result){
							super.onPostExecute(result);
							if(result!=null){
								Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
								banner.setImageBitmap(myBitmap);
							}
						}
					}.execute(url);
				}				
			}
			// Sponsors match only the first device-name resource; each decoded bitmap is appended
			// when its download ends, so the rotation order follows completion order.
			if(idRisorsa.contains(getResources().getString(R.string.deviceName))&&idRisorsa.contains("SPONSOR")){//se è identificativo del dispositivo sul quale si sta lavorando
                url= Html.fromHtml(parserRisorse.getChildWithName(parserRisorse.getItem(idRisorsa),"Src").getTextContent()).toString();
				new FileFinder(this){
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if(result!=null){
							Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
							sponsorList.add(myBitmap);
						}

					}
				}.execute(url);
			}
				// Background images apply only in the bottom-button layout; a missing Src node
				// gives an empty lookup key.
				if (fMenuBottoni&&idRisorsa.contains(getResources().getString(R.string.deviceName))&&idRisorsa.contains("SFONDO")) {//METTO LO SFONDO
					Log.i("SFONDO","sono nell'if");
					Log.i("SFONDO",idRisorsa);
					Node n = parserRisorse.getChildWithName(parserRisorse.getItem(idRisorsa), "Src");
					url = "";
					if (n != null)
                        url= Html.fromHtml(n.getTextContent()).toString();
					Log.i("SFONDO",url);
					new FileFinder(this){
						@Override
						protected void onPostExecute(File result){
							super.onPostExecute(result);
							if(result!=null){
								Log.i("SFONDO","metto il bitmap");
								Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
								// Sets the view height to keep the image's aspect ratio at the
								// view's width. For example, width 1080 and a 720x240 image give
								// ratio 0.333 and height 360.
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									Log.i("SFONDO","set background");
									ImageView imageView = (ImageView) ((Activity) context).findViewById(R.id.bottomPanelBackgroundImage);
									float wSchermo = imageView.getWidth();
									float wImg = myBitmap.getWidth();
									float hImg = myBitmap.getHeight();
									float propImg = hImg/wImg;
									float hSchermo = wSchermo*propImg;
									imageView.getLayoutParams().height = Math.round(hSchermo);
									imageView.setImageBitmap(myBitmap);
								}
							}
					}}.execute(url);
				}
			}
			
					// The sponsor view is looked up after the loop, so setSponsorVisibility skips
					// its work until the settings have been applied at least once.
					sponsor=(ImageView) findViewById(R.id.sponsor);
		}

	/**
	 * Reads the layout flag from preferences rather than the field; applicaImpostazioni saves it,
	 * so both agree once the settings are applied.
	 */
	private void riempiLista(){
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		boolean fMenuBottoni=prefs.getBoolean("com.pellaTia.apptc20.fMenuAppBottoni", false);
		if(fMenuBottoni){
			creaPannelloDalBasso();
		}else {
			// In the list layout, the menu is built from the "MULTIMenu" file and installed with
			// oldId null, which replaces the main container without a back-stack entry.
			final ListFragment menuList = new MenuListaFragment();
			new FileFinder(this) {

				@Override
				@SuppressLint("UseSparseArrays")
				protected void onPostExecute(File result) {
					super.onPostExecute(result);

					try {
						WauXMLDomParser menuParser = new WauXMLDomParser(new FileInputStream(result));
						// Maps the item title view to the "Titolo" field for MenuAdapter.
						HashMap<Integer, String> map = new HashMap<Integer, String>();//mappa di un nuovo elemento lista perchè è cambiato il modo in cui definisco il titolo
						map.put(R.id.menu_multi_list_item_title, "Titolo");
						MenuAdapter menuAdapter = new MenuAdapter(AppActivity.this, R.layout.menu_multi_list_item, map, menuParser, false);
						menuList.setListAdapter(menuAdapter);
						onFragmentItemSelected(menuList, null);
						//gestisco le notifiche push se l'app è già aperta
						String[] ids = getIntent().getStringArrayExtra("ids");
						if (ids!=null)
							mostraNotifica();
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}

			}.execute("MULTIMenu");
		}

	}
	/**
	 * Sets up the bottom panel. Panel movement stays locked until mostraNotifica or
	 * mostraNotificadaPrimary unlocks it.
	 */
	private void creaPannelloDalBasso() {
		//Instantiate the bottom panel
		bottomPanel=new BottomPanelApp();
		iconaSezione = (ImageView) findViewById(R.id.icona_sezione);
		mLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
		
		mLayout.canChangePosition(false);
		final View bar = findViewById(R.id.bottom_bar);
		mLayout.addPanelSlideListener(new PanelSlideListener() {
			private boolean avevaTabs=false;
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Hides the bottom bar once the panel covers all but the bar's share of the
				// layout. For example, a 120 px bar in a 1920 px layout gives a threshold offset
				// of 0.9375.
				if(slideOffset>1-(((float)bar.getHeight())/mLayout.getHeight()))
					findViewById(R.id.bottom_bar).setVisibility(View.GONE);
				else
					findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			}

			@Override
			public void onPanelStateChanged(View view, PanelState previous, PanelState newState) {
				// On expand, the panel view is reloaded if its button container is empty, and the
				// current fragment's tabs are hidden. The fragment is taken from container0 when
				// present, else the main container.
				if(newState.equals(PanelState.EXPANDED)){
					findViewById(R.id.bottom_bar).setVisibility(View.GONE);
					ScrollView sv = (ScrollView) view.findViewById(R.id.button_container);
					if(sv.getChildCount()==0)
						bottomPanel.ricaricaVista();
					Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
					if (f==null){
						f=getFragmentManager().findFragmentById(R.id.fragment_container);					
					}
					if(f!=null){
						if(f.isResumed() && f instanceof TabbedFragmentInterface){
									((TabbedFragmentInterface)f).hideTabs();
						}	
					}

				}
				// On collapse or hide, a PhotoPager2 in container0 hides its banner, and a resumed
				// tabbed fragment shows its tabs again.
				if(newState.equals(PanelState.COLLAPSED)||newState.equals(PanelState.HIDDEN)){
					Fragment f = getFragmentManager().findFragmentById(R.id.fragment_container0);
					if(f instanceof PhotoPager2)
						((PhotoPager2)f).hideBanner();
					if (f==null){
						f=getFragmentManager().findFragmentById(R.id.fragment_container);
					}
						if(f!=null){
							if(f.isResumed() && f instanceof TabbedFragmentInterface)							
								((TabbedFragmentInterface)f).showTabs();
						}

					}

			}
		});
		// The pushed-notification check is repeated here because this branch of riempiLista does
		// not load the list menu.
		getFragmentManager().beginTransaction().replace(R.id.container_frag, bottomPanel).commit();
		String[] ids = getIntent().getStringArrayExtra("ids");
		if (ids!=null)
			mostraNotifica();
	}
	/**
	 * Requires creaGestoreClick to have run first, since gestore is set only there; it clears the
	 * waiting flag and then repeats the pending click.
	 */
	public void activityResultDopoClick(){
		gestore.setAspettaUtente(false);
		try {
			gestore.faiClick();
		} catch (ParserConfigurationException e) {
			ContainerActivity.handleException(e);
		} catch (SAXException e) {
			ContainerActivity.handleException(e);
		} catch (IOException e) {
			ContainerActivity.handleException(e);
		}		
	}

	public SlidingUpPanel getSlidingUpPanel(){
		return mLayout;
	}


	/**
	 * Builds the click handler for fragment f and keeps it in gestore. Its fragment choices come
	 * back through onFragmentItemSelected with oldId set to the main container.
	 */
	public GestoreClickListaMultiEvento creaGestoreClick(Fragment f){
		MenuDinamicoSceltaSelezionata sceltoFrag = new MenuDinamicoSceltaSelezionata(){

			@Override
			public void onSceltoFrammento(Fragment fragment) {
				onFragmentItemSelected(fragment, R.id.fragment_container);
			}};	
			//devo crearmi un oggetto che fa tutta la magia per me
			gestore= new GestoreClickListaMultiEvento(sceltoFrag,this,f);
			return gestore;
	}
    /**
     * Reagisco all'evento per mostrare il pezzo di layout nel position data, quello
     * indicato nell'intent
     * Dato che pure i pezzi possono fare qualcosa quando non risuscono a fare la loro parte
     * notificano l'activity attraverso questo contesto, affinchè la cosa venga trattata con essa.
     */
    @Override
    @SuppressLint("UseValueOf")
	public void onFragmentItemSelected(Fragment fragment,
			Integer oldId) {
    	if (oldId !=null){
    		getFragmentManager().findFragmentById(oldId);
    	}
    	// Banner-type fragments go to container0 when the layout has one, otherwise to the main
    	// container, always with a back-stack entry.
    	if(fragment.getClass().equals(HomeFragment.class)||fragment.getClass().equals(PhotoPager2.class)||fragment.getClass().equals(PlayerFragment.class)){//se è un fragment banner
    		if(findViewById(R.id.fragment_container0)!=null){
    			getFragmentManager().beginTransaction().replace(R.id.fragment_container0, fragment).addToBackStack(fragment.getClass().getName()).commit();
    		}else
    			getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
    	}else if(new Integer(R.id.fragment_container).equals(oldId)){//se proviene dal layout principale
    		if(findViewById(R.id.fragment_container2)!=null){//se è un dispositivo tablet-landscape
    			Fragment oldFrag = getFragmentManager()
    					.findFragmentById(R.id.fragment_container2);//vedo cosa c'è nel secondo frammento
    			if(oldFrag==null){
    				getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName()).commit();
    			}
    			else
    				getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).commit();
    		}else//se è dispositivo piccolo, cellulare-portrait, va in primo livello
    			getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
    	}else if(new Integer(R.id.fragment_container2).equals(oldId)){//se proviene dal layout solo secondario
    		Fragment oldFrag = getFragmentManager()
        			.findFragmentById(R.id.fragment_container2);
    		if(oldFrag.getClass().equals(LuoghiMappaFragment.class) || oldFrag.getClass().equals(PlanFragment.class)||oldFrag.getClass().equals(LuoghiSpecificaFragment.class))
    			getFragmentManager().beginTransaction()
    			.replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName())
    			.commit();
    		else{
                Fragment.SavedState savedState = getFragmentManager()
                        .saveFragmentInstanceState(oldFrag);
    			
                Fragment oldCopy;
				try {
					oldCopy = oldFrag.getClass().newInstance();
					oldCopy.setInitialSavedState(savedState);
					Bundle b= oldFrag.getArguments();
					oldCopy.setArguments(b);
					// Only a direct BasicFragment or SectionFragment superclass gets its parser
					// copied; deeper subclasses get only state and arguments.
					if(oldFrag.getClass().getSuperclass()==BasicFragment.class){
						((BasicFragment)oldCopy).setDomParser(((BasicFragment)oldFrag).getDomParser());				
					}else if(oldFrag.getClass().getSuperclass()==SectionFragment.class){
						((SectionFragment)oldCopy).setDomParser(((SectionFragment)oldFrag).getDomParser());
					}
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft= fm.beginTransaction();
					ft.replace(R.id.fragment_container2, fragment);
					ft.replace(R.id.fragment_container, oldCopy);
                	ft.addToBackStack(fragment.getClass().getName());
                	ft.commit();		
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}            
			}
    	}
		else if(oldId == null){//se oldId è null ed entro nell'else è perchè ho già il fragment impostazioni nel framment container
    		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    	}

	}

	@Override
	public void setSponsorVisibility(int visibility) {
		// No sponsor view before the settings are read (a photo page made again from saved state).
		if (sponsor == null)
			return;
		// The banner and the sponsor are always shown or hidden together, so getSponsorVisibility
		// can read the banner alone.
		sponsor.setVisibility(visibility);
		banner.setVisibility(visibility);

	}

	@Override
	public void setDrawerVisibility(int visibility) {

	}

	@Override
	public int getSponsorVisibility() {
		return banner.getVisibility();
	}

	@Override
	public void onSezioneCambiata(TipoSezione tipo) {
		// DATI_APP re-downloads the settings and MENU_APP rebuilds the menu; any other section
		// type is ignored.
		if(TipoSezione.DATI_APP == tipo){
			scaricaImpostazioni();
		}
		if(TipoSezione.MENU_APP == tipo){
			riempiLista();
		}
	}

	@Override
	public void onDatiPressed(Boolean apriActivity) {
		//mostro l'Alert dialog
		AlertDialog dialog = new AlertDialogBuilder(this, true, codApp,apriActivity,null).create();
		// The dialog is created with the app code from the settings and opens with the soft
		// keyboard visible.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles any request code: the ads activity returning OK builds the menu, CANCELED closes
		// this screen, and other result codes do nothing.
		if(resultCode==RESULT_OK){
			riempiLista();
		}else if(resultCode==RESULT_CANCELED){
			finish();
		}
	}

	/**
	 * Fetches the "ADVERTISING_APP" file and filters its items with filterTwoDates on the start
	 * and end fields. If any item remains, AdsActivity runs first and the menu waits for
	 * onActivityResult; otherwise the menu is built at once.
	 */
	private void downloadAds(){
		OnlineFinder of = new OnlineFinder(this){
			@Override
			protected void onPostExecute(File result){
				super.onPostExecute(result);
				if(result!=null){
					WauXMLDomParser adPar;
					try {
						adPar=new WauXMLDomParser(new FileInputStream(result));
						adPar.filterTwoDates("_D_INIZIO","_D_FINE", "_ID_ITEM", "-1");
						if(adPar.getItemsLength() > 0){
							Intent adIntent = new Intent(AppActivity.this, AdsActivity.class);
							adIntent.putExtra("item", "-1");
							adIntent.putExtra("tipo", "ADVERTISING_APP");
							startActivityForResult(adIntent, 0);
						}else
							riempiLista();
					} catch (Exception e) {
						// The downloaded file is deleted before the parse error is reported.
						result.delete();
						ContainerActivity.handleException(e);
					}
				}
				else{
					// With no ads file at all, an error popup is shown, and its button closes the
					// activity.
					AlertDialog popup = new AlertDialog.Builder(AppActivity.this)
					.setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setMessage(getString(R.string.errore_download))
					.create();
					popup.show();
				}
			}
		};
		of.execute("ADVERTISING_APP");
	}
	
	// Huawei protected apps
	private void ifHuaweiAlert() {
	    // The opt-out is kept in a separate "ProtectedApps" preference file. The dialog appears
	    // only when the vendor protect-apps screen named by the intent resolves; otherwise the
	    // opt-out is stored so the check is not repeated. Cancel stores nothing, so the dialog
	    // returns on the next start.
	    final SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
	    final String saveIfSkip = "skipProtectedAppsMessage";
	    boolean skipMessage = settings.getBoolean(saveIfSkip, false);
	    if (!skipMessage) {
	        final SharedPreferences.Editor editor = settings.edit();
	        Intent intent = new Intent();
	        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
	        if (isCallable(intent)) {
	             android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setTitle("Huawei Protected Apps")
	                    .setMessage(R.string.huawei_message)
	                    .setPositiveButton(R.string.huawei_protected, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            huaweiProtectedApps();
	                        }
	                    })
	                    .setNegativeButton(R.string.huawei_nomore, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            editor.putBoolean(saveIfSkip, true);
	                            editor.apply();
	                        }
	                    })
	                    .setNeutralButton(android.R.string.cancel, null)
	                    .show();
	        } else {
	            editor.putBoolean(saveIfSkip, true);
	            editor.apply();
	        }
	    }
	}

	/**
	 * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
	 */
	private boolean isCallable(Intent intent) {
	    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

	private void huaweiProtectedApps() {
	    Intent protectIntent = new Intent();
	    protectIntent.setComponent(new ComponentName("com.huawei.systemmanager","com.huawei.systemmanager.optimize.process.ProtectActivity"));
	    startActivity(protectIntent);
	}

	/**
	 * Uses reflection to get the current user's serial number from the "user" system service. It
	 * returns an empty string when the service is missing, the serial is null or any reflective
	 * call fails.
	 */
	private String getUserSerial() {
	    //noinspection ResourceType
	    Object userManager = getSystemService("user");
	    if (null == userManager)
	        return "";

	    try {
	        Method myUserHandleMethod = android.os.Process.class
	                .getMethod("myUserHandle", (Class<?>[]) null);
	        Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
	        Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
	        Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
	        if (userSerial != null) {
	            return String.valueOf(userSerial);
	        } else {
	            return "";
	        }
	    } catch (NoSuchMethodException e) {
	    } catch (IllegalArgumentException e) {
	    } catch (InvocationTargetException e) {
	    } catch (IllegalAccessException e) {
	    }
	    return "";
	} 

}
