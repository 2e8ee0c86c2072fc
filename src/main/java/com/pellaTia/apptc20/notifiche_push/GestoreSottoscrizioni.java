/*
 * Gets this device's push token and records it on the server. getIdPush reads the token cached in
 * private preferences named after this class, asks the instance ID service only when that cache is
 * empty, and stores what it gets. registraIdPush sends an "upd" request to androidtoken.do
 * carrying event, token, email, package name and ANDROID_ID. For the multi-event ids "appMULTI"
 * and "0" it also searches for the EVENTI file and sends one extra request for each _ID_EVENTO
 * listed there. Both methods do nothing unless the instance was built with a context.
 */
package com.pellaTia.apptc20.notifiche_push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpInsertTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Various methods to registry the device for push notification
 */
public class GestoreSottoscrizioni {
	/**
	 * Sender id passed to getToken: the project number resource when built with a context,
	 * otherwise the placeholder constant, unless setSenderId replaces it.
	 */
	private String mSenderId;
	/**
	 * Null after the no-argument constructor, in which case getIdPush returns "" and
	 * registraIdPush returns without sending.
	 */
	private Context mContext;

	/**
	 * Same file and key that GcmIDListenerService writes on token refresh, so a refreshed token
	 * replaces the one read here.
	 */
	private static final String ID_PUSH_KEY="ID_PUSH";
	private final static String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GestoreSottoscrizioni(){
		mContext=null;
		mSenderId=DEFAULT_SENDER_ID;
	}
	
	public GestoreSottoscrizioni(Context context){
		mContext = context;
		mSenderId=context.getResources().getString(R.string.project_number);
	}

	public void setSenderId(String value){
		mSenderId=value;
	}
	
	/**
	 * get gcm id for instantiated sender
	 */
	public String getIdPush(){
		// Stays "" when there is no context or when getToken throws.
		String toReturn="";
		if (mContext!=null){
			SharedPreferences prefsSottoscrizioni= mContext.getSharedPreferences(GestoreSottoscrizioni.class.getName(), Context.MODE_PRIVATE);
			toReturn=prefsSottoscrizioni.getString(ID_PUSH_KEY, "");
			// Only an empty cache leads to getToken, which blocks on the network.
			if (toReturn.isEmpty()){
				//lo recupera direttamente da google
				try {
		            InstanceID instanceID = InstanceID.getInstance(mContext);
		            toReturn =instanceID.getToken(mSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		            SharedPreferences.Editor ed= prefsSottoscrizioni.edit();
		            ed.putString(ID_PUSH_KEY, toReturn);
		            ed.commit();
				} catch (IOException e) {
					Log.e(GestoreSottoscrizioni.class.getName(), e.getMessage(),e);
				}
			}
			Log.i(GestoreSottoscrizioni.class.getName(), "Il mio id push e' "+toReturn);
		}
		return toReturn;
	}
	
	/**
	 *  passes the push id to the server to record it
	 */
	public void registraIdPush(String idEvento,String mail){
		if (mContext!=null){
			if (mail==null)
				mail="";
			// Encoded so that a '+', '&' or space reaches the server as part of the email.
			final String mailF=Uri.encode(mail);
			final String idPush= getIdPush();
			// Without a token (it could not be had) nothing is registered; the next call asks again.
			if (idPush.isEmpty())
				return;
			// Both spellings of the multi-event id end up as "0" for the request sent at the end
			// of this method.
			if (idEvento.equals("appMULTI") || idEvento.equals("0")){
				idEvento="0";
				FileFinder ff = new FileFinder(mContext){
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if (result!=null){
							try{
								// Off by default; when off, the per-event requests send "NO_LOGIN"
								// in place of the email.
								boolean propaga=mContext.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getBoolean("com.pellaTia.apptc20.appMULTI.propagaUtenti", false);								
								WauXMLDomParser pr= new WauXMLDomParser(new FileInputStream(result));
								// One id per "item" element's _ID_EVENTO value; an empty list
								// sends nothing.
								ArrayList<String> ids=  pr.getAllChildsWithNameTagValue("item", "_ID_EVENTO");
								for (String id:ids){
									HttpInsertTask networkTask = new HttpInsertTask(mContext) {
										
										@Override
										public void checkRisultato(String risultato) {
											Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtenyo idPush ="+risultato);
										}
									};
									// For id "12", token "T" and email "a+b@x", this gives
									// "_ID_EVENTO=12&_TOKEN=T&_EMAIL=a%2Bb%40x" when propaga is
									// on.
									String url=mContext.getResources().getString(R.string.indirizzo)+"androidtoken.do?fun=upd&_ID_EVENTO="+id+"&_TOKEN="+idPush+
											"&_EMAIL="+(propaga?mailF:"NO_LOGIN")+
											"&_ID_ANDROID="+mContext.getApplicationContext().getPackageName()+
											"&!nativeeditor_status=inserted"+
											"&IdDevice="+Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
									networkTask.execute(url);
								}
							}catch(FileNotFoundException e){
								e.printStackTrace();
							} catch (ParserConfigurationException e) {
								e.printStackTrace();
							} catch (SAXException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
				ff.execute("EVENTI");
			}
			
			// Sent in every case that gets this far, for the given event or for "0", always with
			// the real encoded email.
			HttpInsertTask networkTask = new HttpInsertTask(mContext) {
				
				@Override
				public void checkRisultato(String risultato) {
					Log.i(GestoreSottoscrizioni.class.getName(), "Inserimtento idPush ="+risultato);
				}
			};
				String url=mContext.getResources().getString(R.string.indirizzo)+"androidtoken.do?fun=upd&_ID_EVENTO="+idEvento+"&_TOKEN="+idPush+
						"&_EMAIL="+mailF+
						"&_ID_ANDROID="+mContext.getApplicationContext().getPackageName()+
						"&!nativeeditor_status=inserted"+
						"&IdDevice="+Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				networkTask.execute(url);
		}
	}
}
