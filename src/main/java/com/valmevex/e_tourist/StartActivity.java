/*
 * Home screen: picks a random background, seeds s.langtable with a fixed language list, and on
 * every resume shows either the guest or the logged-in layout. For a logged-in user whose data is
 * not loaded yet, onResume posts getProfile and getSettings and shows a loading layout. getResult
 * then copies each reply into StorageApplication. The settings reply goes through setLanguage,
 * which resolves the language id to a code and switches to the logged-in layout. Guests get a
 * language from the device locale the first time, and the buttons open the plan, saved trips,
 * settings, login or profile screens.
 */
package com.valmevex.e_tourist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity implements CallBack{
	
	Bitmap bitmap;
	Button currentPlan;
	Button editProfile;
	Button plan;
	Button settings;
	/**
	 * Candidate backgrounds; one is chosen each time onCreate runs.
	 */
	int[] backgrounds=new int[]{R.drawable.ozadje2,R.drawable.ozadje4,R.drawable.ozadje11,R.drawable.ozadje12,R.drawable.ozadje13,R.drawable.ozadje7,R.drawable.ozadje14,R.drawable.ozadje15,R.drawable.ozadje16,R.drawable.ozadje17};
	int picture;
	boolean settingsLoaded = false;
	Drawable drawable;
	static final String TAG="StartActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		
		// random background image
		picture=backgrounds[(int)(Math.random()*backgrounds.length)];

        // On a new instance the field is still null, so the chosen picture is decoded here; it is
        // freed again in onDestroy.
        if (bitmap==null)
         bitmap=BitmapFactory.decodeResource(getResources(),picture);

		setContentView(R.layout.activity_start);
		setPicture();
				
		StorageApplication s=(StorageApplication) getApplicationContext();
		
		try {
			// This must be set before onResume, because setDefaultLanguage and setLanguage both
			// iterate langtable, and onCreate runs first.
			s.langtable=new JSONArray("[{'languageId':3,'languageName':'Deutsch','languageCode':'de'},{'languageId':2,'languageName':'English','languageCode':'en'},{'languageId':4,'languageName':'Italiano','languageCode':'it'},{'languageId':1,'languageName':'Slovenščina','languageCode':'sl'}]");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // recycle frees the pixel memory, so no view may draw this bitmap after destruction.
        if (bitmap!=null)
        bitmap.recycle();

    }
		/**
		 * Called after every setContentView, because each new layout creates a fresh ImageView
		 * that has no image.
		 */
		public void setPicture(){
		ImageView img=(ImageView) findViewById(R.id.image);
		img.setImageBitmap(bitmap);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);

	}
	
	
	
	// Set info dialog
		public void openInfo(View v){
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			 //inflate view
			 View viewInflated = getLayoutInflater().inflate(R.layout.info, null);

			 //set title and view
			 alertDialogBuilder
					.setTitle(getString(R.string.app_name))
					.setView(viewInflated);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
			
					// show it
					alertDialog.show();
	    
		}
		
	
	public void goToPlan(View v){
		Intent planIntent = new Intent(this, PlanActivity.class);
		startActivity(planIntent);
	}
	
	public void goToSaved(View v){
		Intent savedTripsIntent=new Intent(this,SavedTrips.class);
		startActivity(savedTripsIntent);
	}
	
	public void goToSettings(View v){
		Intent settingsIntent=new Intent(this,SettingsActivity.class);
		startActivity(settingsIntent);
	}
	
	/**
	 * Rebuilds the layout for a logged-in user: shows the current-plan button and points the
	 * profile button at Profile.
	 */
	public void setStartLogged(){
		setContentView(R.layout.activity_start);
		setPicture();
		currentPlan=(Button) findViewById(R.id.button_curent_plan);
		editProfile=(Button) findViewById(R.id.button_edit_profile);
		currentPlan.setVisibility(View.VISIBLE);
		editProfile.setText(getString(R.string.uredi_profil));
		editProfile.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
		    	Intent editProfileIntent = new Intent(StartActivity.this,Profile.class);
				startActivity(editProfileIntent);
		    }
		});
	}
	
	/**
	 * Guests get the device-based default language only once per process, guarded by languageSet;
	 * the profile button becomes a login button opening LoginUser.
	 */
	public void setStartGuest(){
		StorageApplication s=(StorageApplication) getApplicationContext();
		if (!s.languageSet)
			setDefaultLanguage();
		setContentView(R.layout.activity_start);
		setPicture();
		currentPlan=(Button) findViewById(R.id.button_curent_plan);
		editProfile=(Button) findViewById(R.id.button_edit_profile);
		currentPlan.setVisibility(View.GONE);
		editProfile.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
		    	Intent editProfileIntent = new Intent(StartActivity.this,LoginUser.class);
				startActivity(editProfileIntent);
		    }
		});
		editProfile.setText(getString(R.string.prijava));		
	}

	
	@Override
	protected void onResume() {
	
		super.onResume();
		StorageApplication s=(StorageApplication) getApplicationContext();
		Support.setLocale(this);
		
		JSON json=new JSON(this);		
		if (s.user==null){
			setStartGuest();
		}
		else{
			ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
			// load profile and settings once per login
			if (!s.loaded){
				params.add(new BasicNameValuePair("user",s.user));
				json.fetchPost("profile", "getProfile", params);
				json.fetchPost("settings", "getSettings", params);
				s.loaded=true;	
				// This layout stays until getResult calls setStartLogged, or setStartGuest on a
				// failed request.
				setContentView(R.layout.place_loading);
			}else
				setStartLogged();
		}
	}

	/**
	 * Finds the code whose id equals s.language; if no entry matches, languageCode keeps its
	 * previous value.
	 */
	public void setLanguage(){

		StorageApplication s=(StorageApplication) getApplicationContext();

		for (int i=0;i<s.langtable.length();i++){
			try {
				JSONObject entry=s.langtable.getJSONObject(i);
				String code=entry.getString("languageCode");
				int id = entry.getInt("languageId");

				if (s.language==id){
					s.languageCode=code;
				}
			} catch (JSONException e) {
				
			}
		}	

		Support.setLocale(this);
		setStartLogged();
	}
	
	public void setDefaultLanguage(){
		StorageApplication s=(StorageApplication) getApplicationContext();
		s.languageSet=true;
		// Example: device language "it" matches the entry with id 4; "fr" matches nothing, so the
		// fallback below picks "en" with id 2 from the table.
		String language=Locale.getDefault().getLanguage();
		boolean found=false;
		int enId=-1;
		
		for (int i=0;i<s.langtable.length();i++){
			try {
				JSONObject entry=s.langtable.getJSONObject(i);
				String code=entry.getString("languageCode");
				int id = entry.getInt("languageId");
				if (language.equals(code)){
					s.languageCode=code;
					s.language=id;
					found=true;
				}
				if (code.equals("en")){
					enId=id;
				}
			} catch (JSONException e) {
				
			}
		}	
		// fall back to English when the device language is not supported
		if (!found){
			s.languageCode="en";
			s.language=enId;
		}		
		Support.setLocale(this);
	}
	
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void getResult(String name, JSONObject result) {

		StorageApplication s=(StorageApplication) getApplicationContext();
		// A null result means the request failed: the guest layout and an error toast are shown,
		// and s.user and s.loaded are left as they are.
		if (result==null){
			setStartGuest();
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik), Toast.LENGTH_SHORT).show();
			return;
		}
		if (name=="profile"){
			try {
				setStartLogged();
				// dayStart arrives as "HH:mm", for example "08:30", and is stored in the device's
				// short time format; Support.getFromString later parses it with that same format.
				DateFormat dateLocal= DateFormat.getTimeInstance(DateFormat.SHORT);
				DateFormat dateTarget = new SimpleDateFormat("HH:mm");
				JSONObject profile=result.getJSONObject("data");
				s.email=profile.getString("email");
				s.name=profile.getString("displayName");
				s.spol = profile.getInt("gender");
				s.naslov = profile.getString("residencePlace");
				s.education = profile.getInt("education");
				// This try is nested so that a bad time leaves the previous day bounds and still
				// lets the remaining fields load.
				try{
					s.zacetekDneva= dateLocal.format(dateTarget.parse(profile.getString("dayStart")));
					s.konecDneva=dateLocal.format(dateTarget.parse(profile.getString("dayEnd")));
				}catch(Exception e){
					
				}
				s.gibalneOmejitve = profile.getBoolean("mobilityLimitations");
				s.budget = profile.getInt("budget");
				s.drzava = profile.getInt("residenceCountry");
				try{
					s.age=profile.getInt("age");
				}catch(Exception e){
					s.age=0;
				}
				
			} catch (JSONException e) {
			}
			
		}else if (name == "settings"){
			try {
				JSONObject settings=result.getJSONObject("data");
				s.prenosGovora=settings.getBoolean("transferSpeechFiles");
				s.prenosZnamenitosti=settings.getBoolean("showNearbyPOIs");
				// Only the id is sent; setLanguage turns it into a code using langtable.
				s.language=settings.getInt("language");
				
				setLanguage();
				settingsLoaded = true;
			} catch (JSONException e) {
			}
		}
	}

}
