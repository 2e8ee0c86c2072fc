/*
 * Shows a web page full screen, loaded from the "urlBase" extra, with the speaker's picture and
 * name and a title taken from other extras above it. Colors come from the shared preferences for
 * the current event. The header's close button finishes the activity, and tapping the header
 * toggles the filler view. onPause swaps the page for a blank one and sets a flag; onResume
 * reloads the page only while that flag is set.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

public class AttoCartaceoActivity extends Activity  implements View.OnClickListener, View.OnTouchListener{
	private WebView web;
	private String idEvento;
	/**
	 * Event tint used for the close button and the action bar title.
	 */
	private int colorePrincipale;
	private SharedPreferences prefs;
	/** True once onPause has replaced the page, until onResume loads it again. */
	private boolean paginaTolta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atto_player_webview);
		getActionBar().hide();
		prefs = getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		 // Lookup order is the event's own key, then the appMULTI key, then the light background
		 // color; for event "7" the first key is "com.pellaTia.apptc20.PRINCIPALE7".
		 colorePrincipale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		 
		try{
			// A missing header view throws here, goes to ContainerActivity.handleException and
			// setup continues; tags 0 and 1 pick the branch in onClick.
			TextView v=((TextView)findViewById(R.id.player_control_header).findViewById(R.id.player_close_btn));
			v.setTextColor(colorePrincipale);
			v.setOnClickListener(this);
			v.setTag(0);
			LinearLayout l=(LinearLayout)findViewById(R.id.player_control_header);
			l.setTag(1);
			l.setOnClickListener(this);
			getActionBar().hide();
		}catch (NullPointerException e){
			ContainerActivity.handleException(e);
		}
		displayInfo();
		startVideo(savedInstanceState);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are only logged; returning false leaves scrolling and zooming to the web view.
		if (v.getId()==R.id.player){
			int action = event.getAction();
			if ( action == MotionEvent.ACTION_DOWN){
				Log.i("WEBVIEW", "TOUCH");
			}
		}
		return false;
	}

	/**
	 * Setup the web view and load the url passed in the intent
	 */
	private void startVideo(Bundle savedInstanceState) {
		 web=(WebView) findViewById(R.id.player);   
		 WebSettings webSettings = web.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		// Wide viewport plus overview mode scales the page to the screen width.
		webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Pinch zoom works, but no zoom buttons are drawn.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // A plain WebViewClient keeps followed links inside this view rather than opening a
        // browser.
        web.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("urlBase");
		   web.loadUrl(url);
		   web.setOnTouchListener(this);
	}
	
	/**
	 * Display additionals info on top of controls 
	 */
	private void displayInfo(){
		// Each extra is optional; a missing one leaves its view untouched.
		String imgUrl=getIntent().getStringExtra("urlFotoRel");
		String path=getIntent().getStringExtra("pathFotoRel");
		String relatore=getIntent().getStringExtra("relatore");
		String titolo=getIntent().getStringExtra("titolo");
		
		if (imgUrl!=null){
			// scarica l'immagine del relatore
			FileFinder ff =new FileFinder(this){
				@Override
				protected void onPostExecute(java.io.File result) {
					super.onPostExecute(result);
					Log.i(getClass().toString(), "Inserimento immagine relatore");
					// A null result, meaning no file, leaves the image view as it was.
					if (result!=null){
						ImageView relatoreImg=(ImageView)findViewById(R.id.player_speaker_img);
						Bitmap myBitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
						relatoreImg.setImageBitmap(myBitmap);
					}
						
				};
			};
			ff.execute(path,imgUrl);
		}
		if (relatore!=null)
			((TextView)findViewById(R.id.player_speaker_nome)).setText(Html.fromHtml(relatore).toString());
		if (titolo!=null)
			((TextView)findViewById(R.id.player_title)).setText(Html.fromHtml(titolo).toString());
	}
	
	@Override 
	protected void onPause() { 
	    super.onPause(); 
       // Set the action bar title color
       int titleId = getResources().getIdentifier("action_bar_title", "id","android"); 
	TextView abTitle = (TextView) findViewById(titleId); 
	    abTitle.setTextColor(colorePrincipale);
	    // Replacing the page with about:blank stops anything still playing while the activity is
	    // not in the foreground; onResume loads the page again.
	    web.loadUrl("about:blank");
	    paginaTolta = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag stops the first onResume after onCreate from loading the page a second time.
		if (paginaTolta) {
			paginaTolta = false;
			web.loadUrl(getIntent().getStringExtra("urlBase"));
		}
	}

	@Override
	public void onClick(View v) {
		// Tags are set in onCreate: 0 on the close button, 1 on the header.
		int tag=(Integer)v.getTag();
		switch (tag){
			case 0://go back
				finish();
				break;
			case 1://show/Hide controls
				showHideControl();
				break;
		}
	}
		
	private void showHideControl(){
		// Only switches between VISIBLE and INVISIBLE, so the filler keeps its space; any other
		// state becomes VISIBLE.
		if (findViewById(R.id.filler).getVisibility()==View.VISIBLE)
			findViewById(R.id.filler).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.filler).setVisibility(View.VISIBLE);
	}
}
