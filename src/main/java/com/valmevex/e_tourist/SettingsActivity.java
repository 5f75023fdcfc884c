/*
 * Lets the user change the speech-transfer flag, the nearby-POI flag and the app language, writing
 * each change straight into the shared StorageApplication fields. onCreate restores both
 * checkboxes from those fields and fills the language spinner from s.langtable, keeping a map from
 * display name to code and id. Picking a different language stores its id and code, reapplies the
 * locale and restarts the activity. onPause posts the two flags and the language id to the
 * server's "updateSettings" call, but only for a logged-in user. Its reply reaches getResult,
 * which ignores it.
 */
package com.valmevex.e_tourist;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity implements CallBack, AdapterView.OnItemSelectedListener {
	
	/**
	 * Keyed by display name, because onItemSelected only gets the spinner's text back; two
	 * languages with the same name would overwrite each other here.
	 */
	HashMap<String,Language> languages = new HashMap<String, Language>();
	/**
	 * Spinner items, with the current language at index 0 so the spinner opens on it.
	 */
	ArrayList<String> langNames=new ArrayList<String>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale must be applied before setContentView so the inflated layout uses strings in
		// the stored language.
		Support.setLocale(this);
		
		setTitle(R.string.nastavitve);
		setContentView(R.layout.activity_settings_alt);

		CheckBox prenosCheckBox=(CheckBox) findViewById(R.id.prenosCheck);
		
		prenosCheckBox.setChecked(((StorageApplication) getApplicationContext()).prenosGovora);
		CheckBox znamenitostiCheckBox=(CheckBox) findViewById(R.id.znamenitostiCheck);
		
		znamenitostiCheckBox.setChecked(((StorageApplication) getApplicationContext()).prenosZnamenitosti);

		setLanguageSpinner();
	}
	
	public void setLanguageSpinner(){
		
		try {
			
			StorageApplication s=(StorageApplication) getApplicationContext();
			JSONArray langs=s.langtable;
			// Example: with languageCode "it", the list becomes Italiano, Deutsch, English,
			// Slovenščina, because the match is inserted at the front and the others keep table
			// order.
			for (int i=0;i<langs.length();i++){
				JSONObject entry=langs.getJSONObject(i);
				String code=entry.getString("languageCode");
				String lang=entry.getString("languageName");
				int id=entry.getInt("languageId");
				// the currently selected language is listed first
				if (code.equals(s.languageCode))
					langNames.add(0, lang);
				else
					langNames.add(lang);
				languages.put(lang,new Language(code,id));
			}
			
			Spinner sp=(Spinner)findViewById(R.id.languageSpinner);
	 		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, langNames);
	 		// On API 11 and later, the adapter built just above is replaced by one using the
	 		// platform dropdown layout; only one of the two is ever set.
	 		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
	 			spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, langNames);
	 		
	 		sp.setAdapter(spinnerArrayAdapter);
			// Android calls onItemSelected once for the initial position 0, which is the current
			// language, so that first call finds no change and does not restart.
			sp.setOnItemSelectedListener(this);
			
		} catch (JSONException e) {
			// An entry with a missing key stops the loop, and the spinner is then never given an
			// adapter.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Click handler for the whole row: flips the checkbox, then copies its state through
	 * togglePrenos, so the row and the box itself update the same field.
	 */
	public void togglePrenosGlobal(View v){
		CheckBox c=(CheckBox) findViewById(R.id.prenosCheck);
		c.toggle();
		togglePrenos(c);
	}
	
	public void togglePrenos(View v){
		StorageApplication s=(StorageApplication) getApplicationContext();
		s.prenosGovora = ((CheckBox) v).isChecked();
	}
	
	public void toggleZnamenitostGlobal(View v){
		CheckBox c=(CheckBox) findViewById(R.id.znamenitostiCheck);
		c.toggle();
		toggleZnamenitost(c);
	}
	
	public void toggleZnamenitost(View v){
		StorageApplication s=(StorageApplication) getApplicationContext();
		s.prenosZnamenitosti = ((CheckBox) v).isChecked();
	}

	
	/**
	 * Opens the spinner dropdown as if the spinner had been tapped.
	 */
	public void spremeniJezik(View v){
		Spinner sp=(Spinner)findViewById(R.id.languageSpinner);
		sp.performClick();
	}
	
	public void toggleGPS(View v){
		StorageApplication s=(StorageApplication) getApplicationContext();
		s.vklopiGPS = ((ToggleButton) v).isChecked();
	}
	
	/**
	 * Settings are pushed on every pause; for guests they live only in memory.
	 */
	protected void onPause(){
		super.onPause();
		StorageApplication s=(StorageApplication) getApplicationContext();
		if (s.user!=null){

			JSONObject data=new JSONObject();
			try {
				data.put("transferSpeechFiles", s.prenosGovora);
				data.put("showNearbyPOIs", s.prenosZnamenitosti);
				data.put("language",s.language);
				JSON json=new JSON(this);
				ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user",s.user));
				params.add(new BasicNameValuePair("settings",data.toString()));
				json.fetchPost("settings", "updateSettings", params);
			} catch (JSONException e) {
			}
		}
				
	}

	@Override
	public void getResult(String name, JSONObject o) {
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			int langId=(languages.get(parent.getItemAtPosition(pos))).id;
			String code=(languages.get(parent.getItemAtPosition(pos))).code;
			StorageApplication s=(StorageApplication) getApplicationContext();
			// Compared before languageCode is overwritten below; otherwise no change could ever be
			// detected.
			boolean changed=!s.languageCode.equals(code);
			s.language=langId;
			s.languageCode=code;
			TextView text=(TextView) findViewById(R.id.jeikTextDesc);
			text.setText((String)parent.getItemAtPosition(pos));
			// restart the activity so the new locale takes effect
			if (changed){
				Support.setLocale(this);
				Intent intent = getIntent();
			    finish();
			    startActivity(intent);
			}

	}
	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
