/*
 * Shows the server's login page in a WebView and, once it reaches the logged-in page, copies the
 * user and social cookies into the shared application state and closes.
 */
package com.valmevex.e_tourist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginUser extends Activity{
	String url;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		this.setTitle(R.string.prijava);
		setContentView(R.layout.login_user);
		url = ((StorageApplication)getApplicationContext()).address;
		 WebView wv = (WebView) this.findViewById(R.id.web_login);
         wv.getSettings().setJavaScriptEnabled(true);
         MyWebViewClient wc = new MyWebViewClient();
         // Only a finished load of this exact URL ends the login.
         wc.end = this.url+"api/loginUser/logged-in" ;
         wv.setWebViewClient(wc);
         wv.loadUrl(this.url+"api/loginUser");
   
	}
	private class MyWebViewClient extends WebViewClient {
		String end;
		@Override
		public void onPageFinished(WebView view, String url) 
		{
		      if(!url.equals(end))
		    	  return;
		      else {
		    	  CookieManager cookieManager = CookieManager.getInstance();
		    	  String cookie = cookieManager.getCookie(url);
		    	  // The cookie string has the form name=value pairs separated by semicolons, so
		    	  // user=7; social=true sets user to 7 and social to true.
		    	  String[] raw = cookie.split(";");
		    	  StorageApplication s = (StorageApplication) getApplicationContext();
		    	  for(int i=0; i<raw.length; i++){
		    		  String[] nameVal = raw[i].split("=");
		    		  if(nameVal[0].trim().equals("user"))
		    			  s.user = nameVal[1].trim();
		    		  else if(nameVal[0].trim().equals("social")){
		    			  // Any social value other than exactly true leaves it false.
		    			  s.social = false;
		    			  if(nameVal[1].trim().equals("true"))
		    				  s.social =true;
		    		  }
		    	  }
		    	  // Returns to the previous screen with the login stored.
		    	  finish();
		    	  
		      }
		      
		 }
	}
}
