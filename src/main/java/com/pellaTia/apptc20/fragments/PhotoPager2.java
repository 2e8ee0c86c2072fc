/*
 * Shows a swipeable set of full-screen photos, one PhotoFragment2 per address, with the action bar
 * title giving the position out of the total. creaLista builds the address list from tmpParser,
 * which setParser must supply before onCreateView. With a "url" argument it takes all items and
 * opens at "position"; otherwise it takes the ElencoFoto children of the item at "rollSelected".
 * The share item downloads the current photo, saves it to MediaStore and starts a send intent, and
 * the twitter item opens a hashtag page when a HASHTAG preference is stored. onPause brings back
 * the banner, drawer, action bar and saved title, and the target fragment's menu is hidden while
 * the pager is up.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PhotoPager2 extends BasicFragment {
	/**
	 * Absolute photo addresses, one per page; replaced by creaLista.
	 */
	private ArrayList<String> urlList=new ArrayList<String>();
	private ImagesPagerAdapter imageAdapter;
	private ViewPager pager;
	private SharedPreferences prefs;
	/**
	 * tmpParser holds the parser from setParser and is read only by creaLista; finalParser wraps
	 * the chosen node list. onViewCreated clears both once the list is built, so a later view
	 * finds tmpParser null unless setParser is called again.
	 */
	private WauXMLDomParser finalParser,tmpParser;
	private CharSequence actionbarTitle;
	/**
	 * Zero-based index of the shown photo, from the position argument and then from each page
	 * change.
	 */
	private int currentPage=0;
	private String idEvento;
	private int colorePrincipale;
	private ViewPager.OnPageChangeListener pageListener;
	
	public void setParser(WauXMLDomParser parser)
	{
		tmpParser=parser;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title is read before this fragment changes it, so onPause can put it back (none yet
		// when the activity is made again from saved state).
		actionbarTitle=getActivity().getActionBar().getTitle();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The main colour is looked up per event first, then under the app-wide key, then falls
		// back to the platform light background colour.
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		colorePrincipale = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, 
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	  }
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.viewpage_fullscreen, container, false);
	    pager = (ViewPager) rootView.findViewById(R.id.photo_container);	
	  	// Must run before the title below, which counts urlList.
	  	creaLista();
	    ActionBar ab = getActivity().getActionBar();
	    if(ab!=null)
	    {
	    	// With currentPage 0 this is already the right title.
	    	ab.setTitle("1 "+getResources().getString(R.string.di)+" "+ Integer.toString(urlList.size()));
	    }
	    return rootView;
	  }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		

	    pageListener =new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {	
				ActionBar ab = getActivity().getActionBar();
				if(ab!=null)
				{
					// position is zero-based: selecting index 4 of 12 photos shows 5 of 12.
					ab.setTitle(Integer.toString(position+1)+" "+getResources().getString(R.string.di)+ " "+ Integer.toString(urlList.size()));
				}
				currentPage=position;						  
			}
	    };
	    pager.setOnPageChangeListener(pageListener);
	    
	    // Pages are added to the manager returned by getFragmentManager, the one that holds this
	    // fragment.
	    imageAdapter = new ImagesPagerAdapter(getFragmentManager());
	    pager.setAdapter(imageAdapter);
	    // Opens at the chosen photo; onPageSelected sets the title for it.
	    pager.setCurrentItem(currentPage);
	    
	    finalParser=null;
	    tmpParser=null;
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu_share, menu);
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// No HASHTAG entry for the event gives an empty string, which hides the twitter item.
		final String hashtag=prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		/*La voce del menu per twitter è visibile solo se nella parte degli extra della configurazione è stato
		 * inserito l'item hashtag*/
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		if(!"".equals(hashtag) && hashtag != null)
		{
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	                // The hashtag is put into the path as stored, without URL encoding.
	                Intent intent = new Intent(Intent.ACTION_VIEW, 
	                        Uri.parse("https://twitter.com/hashtag/"+hashtag));
	                startActivity(intent);	               
					return false;
	            }
        	});
		}
		else
		{
			twitter.setVisible(false);
		}
	        
            // Returning false from the listener below leaves the click unconsumed by this handler.
            MenuItem share = menu.findItem(R.id.menu_item_share);
            Drawable shareImage=getResources().getDrawable(R.drawable.share);
            // MULTIPLY tints the share icon with colorePrincipale.
            shareImage.setColorFilter(colorePrincipale, PorterDuff.Mode.MULTIPLY);
            share.setIcon(shareImage);
            share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                		onShareClick();
                		return false;
					}        
            });        
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	   /**
	    * Casts without a check, so the host must be a BannerActivity; onPause catches the same
	    * cast failure.
	    */
	   public void hideBanner() {
		      ((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		      ((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);
	    }	   
	   
	   @Override
	public void onPause() {
		   // Undoes what the photo pages hide: sponsor and drawer come back on a BannerActivity,
		   // and the action bar and the title saved in onCreate are restored.
		   try
		    {
		      ((BannerActivity) getActivity()).setSponsorVisibility(View.VISIBLE);
		      ((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);
		    }
		    catch(ClassCastException e)
		    {
		      Log.i("PHOTO FRAGMENT","l'activity non ha banner");
		    }
	   	getActivity().getActionBar().show();
		getActivity().getActionBar().setTitle(actionbarTitle);				
		super.onPause();
	}
	   
	   @Override
	public void onResume() {
		super.onResume();
		// Hides the target fragment's menu items while the pager is shown; onDestroyView shows
		// them again.
		if(getTargetFragment()!=null)
		{
			getTargetFragment().setMenuVisibility(false);
		}
	}
	  
	  @Override
		public void onDestroyView() {	
		super.onDestroyView(); 
		
		//alla fine cancelliamo la cartella delle immagini
		File imagesPath = new File(getActivity().getFilesDir(),"images");	
		// File.delete removes only an empty folder; with files still inside it returns false and
		// nothing is removed.
		imagesPath.delete();
		
		if(getTargetFragment()!=null)
		{
			getTargetFragment().setMenuVisibility(true);
		}
	}
	  
	  
	  private void creaLista() {		
			Bundle b=getArguments();
			NodeList nl = null;
			String tipoUrl;
			
			// Without a url argument the photos are the ElencoFoto children of one item; with one,
			// they are all items and the pager opens at the given position.
			if(b.getString("url")==null)
			{
				//c'è solo da creare il parser in base all'id
				if(tmpParser!=null)
				{
					// rollSelected is an index that getItemIdByIndex turns into an item id before
					// the item is fetched.
					Node n=tmpParser.getItem(tmpParser.getItemIdByIndex(b.getInt("rollSelected")));				
					nl=tmpParser.getChilds(n, "ElencoFoto");
				}
				tipoUrl="Src";
			}
			else
			{
				if(tmpParser!=null)
					nl=tmpParser.getItems();
				tipoUrl="Src";
				// Only this branch sets the start page; the other keeps currentPage as it was, 0
				// on a new fragment.
				currentPage=b.getInt("position");
			}

			// Any exception goes to handleException; urlList then keeps its old contents, or is
			// left partly rewritten if the loop fails midway.
			try {
				finalParser=new WauXMLDomParser(nl,null,null,null);
				// Collects the Src value of every item element in the chosen node list.
				urlList = finalParser.getAllChildsWithNameTagValue("item",tipoUrl);

				for(int i=0;i<urlList.size();i++)
				{
					// Html.fromHtml decodes entities, so '&amp;' becomes '&'. Addresses not
					// starting with http get R.string.indirizzo put in front.
					String url = Html.fromHtml(urlList.get(i)).toString();
					// For example "img/a.jpg" becomes the indirizzo string followed by
					// "img/a.jpg"; addresses starting with "https" also pass this test unchanged.
					if (!url.startsWith("http")) 
						url = getActivity().getResources().getString(R.string.indirizzo)+url;
					urlList.set(i,url);
				}					
			} catch (Exception e) {
				ContainerActivity.handleException(e);
			}						
		}
	  
	  
	  
		/*cliccando sul pulsante di share condividiamo l'immagine corrente*/
		private void onShareClick() {
			
			condividiFotoCorrente();
			
		}

		public void condividiFotoCorrente() {
		
			// With no photos, the share click does nothing.
			if(urlList.size()>0)
			{				
			try {				
			    final Activity activity = getActivity();				
			    AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {	      
			      @Override
			      protected Bitmap doInBackground(Object... params) {
			    	  // pager.getCurrentItem is read on the background thread when the download
			    	  // starts, so the page shown at that moment is shared.
			    	  Bitmap bmp = PhotoFragment2.getBitmapFromURL(urlList.get(pager.getCurrentItem()));
			    	  return bmp;
			      }
			     
			      @Override
			      protected void onPostExecute(final Bitmap bmp) {
			        super.onPostExecute(bmp);	
						// Nothing to share once the user has left the pager.
						if(bmp!=null && isAdded())
			        {   
							// DCIM/Camera is created on external storage if missing, before
							// insertImage saves the bitmap.
							File sdcard = Environment.getExternalStorageDirectory();			           
					        // Make sure the cards directory exists.
					        if (sdcard != null) {
					            File cardsDir = new File(sdcard, "DCIM/Camera");
					            if (!cardsDir.exists()) {
					                cardsDir.mkdirs();
					            }			          
					        }
							
							String path = MediaStore.Images.Media.insertImage(activity.getContentResolver() ,bmp, "Image Description", null);  
							// The image could not be saved to share it.
							if (path == null)
								return;
					        Uri uri = Uri.parse(path);  
					        Intent shareIntent = new Intent(Intent.ACTION_SEND);
							// The read grant lets the receiving app open the content Uri; the MIME
							// type comes from the content resolver.
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						    shareIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
						    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						    if (shareIntent != null) {						    	
					         startActivity(shareIntent);
					         // Once the send intent starts, a back press on the activity leaves
					         // the pager.
					         getActivity().onBackPressed();
						    }
			        }
			      }
			    };
			    task.execute();				
			    
			    
			} catch (Exception e) {
			    e.printStackTrace();
			}
			}			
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
		
		@Override
		public void onDestroy() {		
			super.onDestroy();
		}
		

      
	 /**
	  * Builds a new PhotoFragment2 for each index with that address as its url argument; as a
	  * state adapter it keeps only nearby pages and rebuilds others from saved state.
	  */
	 private class ImagesPagerAdapter extends FragmentStatePagerAdapter {
	      public ImagesPagerAdapter(FragmentManager fm) {
	         super(fm);
	      }
	      @Override
	      public Fragment getItem(int i) {
	    	  PhotoFragment2 f= new PhotoFragment2();	 	    	  
		      Bundle args = new Bundle();
		      args.putString("url",urlList.get(i));
		      f.setArguments(args);
	         return f;
	      }
	      @Override
	      public int getCount() {
	         return urlList.size();
	      }
	      
	      
	      @Override
	      public int getItemPosition(Object object)
	      {
	          // A page whose url is null is reported as gone so the pager drops and rebuilds it;
	          // every other page keeps its place.
	          if (object instanceof PhotoFragment2) {
	        	  PhotoFragment2 f = (PhotoFragment2) object;
	              if (f.getUrl() == null){
	                  return PagerAdapter.POSITION_NONE;
	              }  
	          }	
	          return PagerAdapter.POSITION_UNCHANGED;
	      }
	   }
	  
}
