/*
 * Downloads an image from the app's base address plus imgAddress off the main thread, caches it in
 * the shared savedImg map under imgAddress and shows it in img; cxt, imgAddress and img must be
 * set before execute.
 */
package com.valmevex.e_tourist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

class ImageLoader extends AsyncTask<ArrayList<NameValuePair> , String, Drawable>{
	Context cxt;
	String imgAddress;
	ImageView img;
	@Override
	protected Drawable doInBackground(ArrayList<NameValuePair>... params) {
		// A bad URL or an I/O error leaves null, so the view stays unchanged.
		Drawable drawable = null;
		try {
			StorageApplication s = ((StorageApplication)cxt.getApplicationContext());
			URL url = new URL(s.address+imgAddress);
			
			InputStream is = (InputStream)url.getContent();
			 drawable = Drawable.createFromStream(is, "src");
			is.close();
			if(drawable != null){
				System.out.println(drawable.getIntrinsicHeight());
				System.out.println(drawable.getIntrinsicWidth());
			}	
		} catch (MalformedURLException e) {
			drawable = null;
		} catch (IOException e) {
			drawable = null;
		}

		return drawable;
	}
	@Override
    protected void onPostExecute( Drawable result) {
		super.onPostExecute(result);
		if(result!=null){
			StorageApplication s = ((StorageApplication)cxt.getApplicationContext());
			// The cache and the view are touched only on the main thread, after a successful load.
			s.savedImg.put(imgAddress, result);
			img.setImageDrawable(result); 
		}
		
		
	}
}
