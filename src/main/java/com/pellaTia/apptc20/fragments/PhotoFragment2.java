/*
 * Shows one full-screen photo from the "url" argument, downloading it on a background AsyncTask
 * and decoding it with BitmapFactory while an indeterminate ProgressDialog may be shown. Tapping
 * the image toggles the action bar and, on a BannerActivity, the drawer. onPause clears the bitmap
 * and dismisses the dialog, setting fotoTolta so that onResume downloads the photo again. The
 * static getBitmapFromURL is also used by PhotoPager2 to fetch the photo it shares.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Questo è il fragment della foto
 *
 */
public class PhotoFragment2 extends BasicFragment {
    /**
     * Whether the action bar and drawer are shown; flipped on each tap of the image.
     */
    private boolean headershown=true;
    private String url;
	/**
	 * Image view from onCreateView, used by onPause and onResume.
	 */
	private ImageView iv;
	private ProgressDialog dialog;
	/** True once onPause has dropped the photo, until it is loaded again. */
	private boolean fotoTolta;
	
	public PhotoFragment2() {}
	
	public String getUrl()
	{
		return this.url;
	}
	
	/**
	 * Downloads the photo again on the calling thread and inserts it into MediaStore images,
	 * returning the Uri of the new entry.
	 */
	public Uri getSharePath() {
		Bitmap mBitmap=getBitmapFromURL(url);
		String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver() ,mBitmap, "Image Description", null);  
        Uri uri = Uri.parse(path);  
        return uri; 
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null; a null url is allowed and shows a progress drawable
		// instead of a photo.
		url=getArguments().getString("url");
		Log.d("PHOTOFRAGMENT2","creato fragment ");
	  }
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.photo_view, container, false);
	    // Hides the sponsor banner when the host is a BannerActivity; other hosts only log.
	    try
	    {
	      ((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
	    }
	    catch(ClassCastException e)
	    {
	      Log.i("PHOTO FRAGMENT","l'activity non ha banner");
	    }
	    	
	    iv = (ImageView)rootView.findViewById(R.id.SingleView); 
	    return rootView;
	  }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
	  ImageView iv = (ImageView) view.findViewById(R.id.SingleView);	  
	  
	  iv.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	      	// Activities that are not a BannerActivity have no drawer to hide.
	      	if(headershown){
	      	  if (getActivity() instanceof BannerActivity)
	      	    ((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);
	      	  getActivity().getActionBar().hide();
		}
	      	else{
	      	  if (getActivity() instanceof BannerActivity)
	      	    ((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);
	      	  getActivity().getActionBar().show();
		}
	      	headershown = !headershown;		
	    }
	  });
	  
	  // Without a url, a centred indeterminate progress drawable is shown and nothing is
	  // downloaded.
	  if (url!=null)
	  {
		  
		  caricaFoto(iv);
	  }
	  else
	  {
	    iv.setScaleType(ImageView.ScaleType.CENTER);
	    iv.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
	  }
	}
	
	//Scarica l'immagine dall'url e, quando l'immagine è pronta, la mostra nell'Imageview.
	private void caricaFoto(final ImageView imv) {
			// Cleared on each load, so onResume reloads only after a later onPause.
			fotoTolta = false;
			//ProgressDialog "globale" per poterla dismettere in onDestroy e onPause
			if(isVisible())
			{
				// A fragment that is not visible yet loads without a dialog, and dialog may stay
				// null.
				dialog = new ProgressDialog(getActivity());
				dialog.setIndeterminate(true);
				dialog.show();
			}
			
		    AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {	      
		      @Override
		      protected Bitmap doInBackground(Object... params) {	    	  
					// Runs off the UI thread; a null result leaves the view's current image in
					// place.
					Bitmap bmp = getBitmapFromURL(url);
		        return bmp;
		      }
		     
		      @Override
		      protected void onPostExecute(final Bitmap bmp) {
		        super.onPostExecute(bmp);	
					if(bmp!=null)
		        {            				
		        	imv.setImageBitmap(bmp);
		        }
				//dismettiamo la dialog se è ancora mostrata
		        if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		      }
		    };
		    task.execute();
	}

	/**
	 * Reads the whole response into memory through 8000-byte buffers and decodes it. Returns null
	 * when the URL cannot be opened or read, including a malformed URL (MalformedURLException is
	 * an IOException), or when BitmapFactory cannot decode the bytes. The input stream closes
	 * through try-with-resources.
	 */
	public static Bitmap getBitmapFromURL(String src) 
	{
	    Bitmap bitmap = null;
	    try (BufferedInputStream bis = new BufferedInputStream(new URL(src).openStream(), 8000)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 8000);
			copy(bis, bos);
			// Flushing moves the buffered bytes into baos before its array is read.
			bos.flush();

			bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
					baos.size());        	
	    } catch (IOException e) { }
	    return bitmap;
	}
	
	private static void copy(InputStream is, OutputStream os) throws IOException 
	{
		int len;
		byte[] buf = new byte[256];
		// read returns -1 at end of stream; 256-byte chunks are copied until then.
		while ((len = is.read(buf)) >= 0)
			os.write(buf, 0, len);
	}
	
	@Override
	public void onDestroy() {		
		Log.d("PHOTOFRAGMENT2","ondestroy fragment ");
		   if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		
		super.onDestroy();
	}
	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT2","onpause fragment ");
		// Drops the bitmap from the view while paused; onResume loads it again.
		iv.setImageBitmap(null);
		fotoTolta = true;
		
		   if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only after onPause dropped the image; the first load happens in onViewCreated.
		if (fotoTolta && url != null)
			caricaFoto(iv);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
}
