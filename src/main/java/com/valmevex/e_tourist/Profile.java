/*
 * Edits the signed-in user's profile on one screen. It keeps the shared application storage and
 * the views in step, and it sends the whole profile to the server. onCreate fills the views from
 * storage and starts two fetches, and their answers arrive through getResult, which fills the
 * education and country spinners. Edit dialogs and spinner listeners write changes into the views
 * or straight into storage. sendData reads the views back into storage, builds a JSON profile and
 * posts it; it runs on every pause unless logOff has already sent it, and the password dialog
 * calls it with a flag that adds the new password.
 */
package com.valmevex.e_tourist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for JSON fetches and as the item listener for the country spinner only,
 * since the budget and education spinners get their own anonymous listeners.
 */
public class Profile extends FragmentActivity implements CallBack, AdapterView.OnItemSelectedListener {
	/**
	 * Filled by the password dialog's confirm button just before sendData(true), which reads them
	 * only when its flag is true.
	 */
	String pass, pass2;
	/**
	 * Set by logOff so that the onPause following finish() does not send the profile again after
	 * storage has been cleared.
	 */
	boolean lgof;
	/**
	 * Maps each country name shown in the spinner to its server id, so onItemSelected can turn the
	 * picked name back into an id; a repeated name keeps the last id.
	 */
	HashMap<String, Integer> countries = new HashMap<String, Integer>();
	/**
	 * Backs the country spinner in the order the server sent, so spinner position i is entry i of
	 * the fetched list.
	 */
	ArrayList<String> countryNames = new ArrayList<String>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Support.setLocale(this);
        
        setTitle(R.string.uredi_profil);
		
		StorageApplication storage = (StorageApplication)getApplicationContext();
		
		lgof = false;
		
		 // get country and education first
		JSON j = new JSON(this);
        // The names "country" and "education" are the keys getResult uses to tell the answers
        // apart; the spinners they fill stay empty until those answers arrive.
        j.fetch("country", "getCountries?language="+storage.language);
		
        j.fetch("education", "getEducations?language="+storage.language);
		
		setContentView(R.layout.profile);
		
		((TextView)findViewById(R.id.prikaznoValue)).setText(storage.name);
		// An empty stored value shows a prompt string instead, and sendData turns that prompt back
		// into an empty value before saving.
		if (storage.name.equals("")) {
			((TextView)findViewById(R.id.prikaznoValue)).setText(getString(R.string.izberi_ime));
		}
		
		((TextView)findViewById(R.id.emailField)).setText(storage.email);
		
		// Gender 0, 1 and 2 check r0, r1 and r2, matching sendData, which reads gender back as the
		// index of the checked button; any other value leaves no button checked.
		if (storage.spol == 0)
			((RadioButton)findViewById(R.id.r0)).toggle();
		if (storage.spol == 1)
			((RadioButton)findViewById(R.id.r1)).toggle();
		if (storage.spol == 2)
			((RadioButton)findViewById(R.id.r2)).toggle();
		((TextView)findViewById(R.id.addressValue)).setText(storage.naslov);
		if (storage.naslov.equals("")) {
			((TextView)findViewById(R.id.addressValue)).setText(getString(R.string.izberi_dom));
		}
		// Zero or a negative age shows the prompt; when sendData later parses the prompt text it
		// fails and stores 0 again.
		if (storage.age > 0)
			((TextView)findViewById(R.id.starostValue)).setText(""+storage.age);
		else
			((TextView)findViewById(R.id.starostValue)).setText(getString(R.string.izberi_starost));
		
		if (storage.social) { // user used social networks to login, no password here
			findViewById(R.id.passwordContainer).setVisibility(View.GONE);
			findViewById(R.id.lastLine).setVisibility(View.GONE);
		}
		
		if (storage.languageCode.equals("de") || storage.languageCode.equals("it")) {
			RadioGroup r = (RadioGroup) findViewById(R.id.radioGroup1);
			r.setOrientation(LinearLayout.VERTICAL);
		}
		
		
		((TextView)findViewById(R.id.zacetekValue)).setText(storage.zacetekDneva);
		((TextView)findViewById(R.id.konecValue)).setText(storage.konecDneva);
		
		((CheckBox)findViewById(R.id.gibalneCheck)).setChecked(storage.gibalneOmejitve);
		
		// Budget choices are fixed strings, so they can be filled at once, unlike education and
		// country, which wait for the server.
		fillBudget();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sending on every pause saves edits from the dialogs and spinners without a save button.
		if (!lgof)
			sendData(false);
	}
	
	/**
	 * Sends the profile while storage still holds the user's data, then clears storage; lgof is
	 * set first so the pause caused by finish() does not send a second time.
	 */
	public void logOff(View v) {
		StorageApplication storage = (StorageApplication)getApplicationContext();
		lgof = true;
		
		// Must run before cleanUp and logOff, because sendData reads storage.user and the other
		// profile fields.
		sendData(false);
		
		storage.cleanUp();
		storage.logOff();
		finish();
	}
	
	@SuppressLint("SimpleDateFormat")
	public void sendData(boolean password) {
		try {
			StorageApplication storage = (StorageApplication)getApplicationContext();
			String name = ((TextView)findViewById(R.id.prikaznoValue)).getText().toString();
			String kraj = ((TextView)findViewById(R.id.addressValue)).getText().toString();
			
			// Prompt strings stand for "not set" and are saved as empty text.
			if (name.equals(getString(R.string.izberi_ime)))
				name = "";
			if (kraj.equals(getString(R.string.izberi_dom)))
				kraj = "";
			
			storage.email = ((TextView)findViewById(R.id.emailField)).getText().toString();
	        storage.name = name;
	        try {
	        	// Non-numeric text such as the age prompt throws here and leaves age at 0.
	        	storage.age = Integer.valueOf(((TextView)findViewById(R.id.starostValue)).getText().toString());
	        } catch (Exception e) { storage.age = 0; } // no age is also okay
	        storage.naslov = kraj;
	        
	        storage.zacetekDneva = ((TextView)findViewById(R.id.zacetekValue)).getText().toString();
			storage.konecDneva = ((TextView)findViewById(R.id.konecValue)).getText().toString();
			storage.gibalneOmejitve = ((CheckBox)findViewById(R.id.gibalneCheck)).isChecked();
			
			RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup1);
			int radioButtonID = rg.getCheckedRadioButtonId();
			View radioButton = rg.findViewById(radioButtonID);
			// The position of the checked button inside the group is the gender code, the same 0
			// to 2 mapping onCreate uses.
			int idx = rg.indexOfChild(radioButton);
			storage.spol = idx;
			
			// convert the local time format to HH:mm
			DateFormat dateLocal = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
			DateFormat dateTarget = new SimpleDateFormat("HH:mm");
			
			// a time that doesn't parse is null, left out of the profile: the server keeps its own
			Date start = dateLocal.parse(storage.zacetekDneva, new ParsePosition(0));
			Date end = dateLocal.parse(storage.konecDneva, new ParsePosition(0));
			
			JSONObject data = new JSONObject();
			try {
				data.put("email", storage.email);
				data.put("displayName", storage.name);
				data.put("gender", idx);
				data.put("age", storage.age);
				data.put("residencePlace", storage.naslov);
				data.put("language", storage.language);
				// Country, education and budget are not read from views here; the spinner
				// listeners have already written them into storage.
				data.put("residenceCountry", storage.drzava);
				if (start != null)
					data.put("dayStart", dateTarget.format(start)); 
				if (end != null)
					data.put("dayEnd", dateTarget.format(end)); 
				data.put("education", storage.education);
				data.put("budget", storage.budget);
				data.put("mobilityLimitations", storage.gibalneOmejitve);
				
				// If the check fails, only a toast is shown, and the profile is still posted
				// without a "password" key, so the other fields are saved anyway.
				if (password) {
					// check first that a password was entered and that both match
					if (pass.length() < 1) {
						Toast.makeText(getApplicationContext(), getString(R.string.vnesi_geslo), Toast.LENGTH_SHORT).show();
					} else if (!pass.equals(pass2)) {
						Toast.makeText(getApplicationContext(), getString(R.string.geslo_neujema), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.geslo_spremenjeno), Toast.LENGTH_SHORT).show();
						data.put("password", pass);
					}
				}
				
				String json = data.toString();
				
				JSON jj = new JSON(this);
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user", storage.user));
				// The whole profile travels as one JSON string form field next to the user id.
				params.add(new BasicNameValuePair("profile", json));
				
		// the answer is ignored in getResult
				jj.fetchPost("profile", "updateProfile", params);
				
			} catch (JSONException e) { }
			
		} catch (Exception e) { }
	}
	
	/**
	 * The three budget levels have ids 0 to 2 equal to their positions, so storage.budget serves
	 * directly as spinner position and array index.
	 */
	public void fillBudget() { 
		StorageApplication storage = (StorageApplication)getApplicationContext();
		int first = storage.budget;
		
		Values[] budgets = { new Values(0, getString(R.string.low)), new Values(1, getString(R.string.medium)), new Values (2, getString(R.string.high)) };
		
		ArrayAdapter<Values> adapter = new ArrayAdapter<Values>(this,
				R.layout.spinner_layout, budgets);
		
		// From Honeycomb on, the platform dropdown layout replaces the app's spinner_layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adapter = new ArrayAdapter<Values>(this, android.R.layout.simple_spinner_dropdown_item, budgets);
		}
		
		Spinner sp = ((Spinner)findViewById(R.id.budgetSpinner)); 
		sp.setAdapter(adapter);
		sp.setSelection(first);
		
		((TextView)findViewById(R.id.budgetValue)).setText(budgets[first].name);
		
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				StorageApplication storage = (StorageApplication)getApplicationContext();
				// Written straight to storage; the next sendData posts it.
				storage.budget = ((Values)parent.getItemAtPosition(pos)).id;
				((TextView)findViewById(R.id.budgetValue)).setText(((Values)parent.getItemAtPosition(pos)).name);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
	}
	
	/**
	 * Rebuilds storage.educations from the fetched array and preselects the entry whose id equals
	 * storage.education, else position 0; for example, ids 3, 5, 7 with stored 5 give first = 1.
	 */
	public void fillEducation(JSONArray educations) throws JSONException {
		StorageApplication storage = (StorageApplication)getApplicationContext();
		// Cleared first so a repeated fetch does not append a second copy of the list.
		storage.educations.clear();
		
		int first = 0;
        for (int i=0; i<educations.length(); i++) {
        	JSONObject e = educations.getJSONObject(i);
        	int id = e.getInt("educationId");
        	String name = e.getString("educationName");
        	
        	if (id == storage.education)
        		first = i;
        	
    		storage.educations.add(new Values(id, name));
        }
        
        ArrayAdapter<Values> adapter = new ArrayAdapter<Values>(this,
				R.layout.spinner_layout, storage.educations);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			adapter = new ArrayAdapter<Values>(this, android.R.layout.simple_spinner_dropdown_item, storage.educations);
		
		Spinner sp = ((Spinner)findViewById(R.id.izobrazbaSpinner)); 
		sp.setAdapter(adapter);
		sp.setSelection(first);
		
		((TextView)findViewById(R.id.izobrazbaValue)).setText(storage.educations.get(first).name);
		
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				StorageApplication storage = (StorageApplication)getApplicationContext();
				// The adapter is backed by storage.educations itself, so the spinner position
				// indexes that list directly.
				storage.education = storage.educations.get(pos).id;
				
				((TextView)findViewById(R.id.izobrazbaValue)).setText(((Values)parent.getItemAtPosition(pos)).name);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
	}
	
	/**
	 * Searches for the time field inside the clicked view v, so zacetekValue must sit within that
	 * view; showTimeEnd does the same for konecValue.
	 */
	public void showTimeStart(View v) {
    	showTimePickerDialog(v.findViewById(R.id.zacetekValue)); 
    }
    
    public void showTimeEnd(View v) {
    	showTimePickerDialog(v.findViewById(R.id.konecValue)); 
    }
	
    @SuppressLint("SimpleDateFormat")
	public void showTimePickerDialog(View v) {
    	TextView e = (TextView)v;
    	TimeDialog newFragment = new TimeDialog();
        newFragment.field = e;
        
        if (e.getText().length()>1) {
        	// set previous value
        	newFragment.first = false;
        	
        	DateFormat sdf = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT); 
        	// Text that doesn't parse leaves today and the current time, as a first opening would.
        	Date date = new Date();
			try {
				date = sdf.parse(e.getText().toString());
			} catch (ParseException e1) { } catch (java.text.ParseException e1) {
				e1.printStackTrace();
			}
        	Calendar c = Calendar.getInstance();
        	c.setTime(date);
        	// HOUR_OF_DAY gives 0 to 23, so "2:30 PM" yields hour 14 and minute 30.
        	newFragment.hour = c.get(Calendar.HOUR_OF_DAY);
        	newFragment.minute = c.get(Calendar.MINUTE);
        }
        
        newFragment.show( getSupportFragmentManager(), "timePicker");
    }
	
	@Override
	public void getResult(String name, JSONObject o) {
		// A null object means no usable answer, and the answer to the profile post is not used.
		if (o == null || name == "profile")
			return;
		
		if (name == "education") {
			try {
				JSONArray edus = o.getJSONArray("data");
				fillEducation(edus);
			} catch (JSONException e) { e.printStackTrace(); }
		} else if (name == "country") {
			try {
				StorageApplication storage = (StorageApplication)getApplicationContext();
				
				JSONArray countryList = o.getJSONArray("data");
				// Same preselection as fillEducation: the position of the country whose id equals
				// storage.drzava, else 0.
				int first = 0;
		        for (int i=0; i<countryList.length(); i++) {
		        	JSONObject t = countryList.getJSONObject(i);
		        	String country = t.getString("countryName");
		        	int id = t.getInt("countryId");
		        	
		        	if (id == storage.drzava)
		        		first = i;
		        	
		        	countryNames.add(country);
		        	countries.put(country, id);
		        }
		        
		        Spinner sp = (Spinner) findViewById(R.id.drzavaSpinner);
		        
		        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, countryNames);
		        
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countryNames);
		        
		        sp.setAdapter(spinnerArrayAdapter);
		        sp.setSelection(first);
		        
		        ((TextView) findViewById(R.id.drzavaValue)).setText(countryNames.get(first));
		        // This activity's onItemSelected maps the chosen name back to its id through
		        // countries.
		        sp.setOnItemSelectedListener(this);
			} catch (JSONException e) {	e.printStackTrace(); }
		}
	}
	
	/**
	 * Asks for the new password twice; confirm stores both entries, hides the keyboard and calls
	 * sendData(true), which checks them and posts, while cancel only closes the dialog.
	 */
	public void passwordDialog(View v) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
		alert.setView(view);
		
		alert.setPositiveButton(getString(R.string.potrdi_geslo), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  pass =((EditText)view.findViewById(R.id.passwordEdit)).getText().toString();
				  pass2 =((EditText)view.findViewById(R.id.passwordEdit2)).getText().toString();
				  
				  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				  
				  sendData(true);
			  }
		});
		
		alert.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		
		alert.show();
	}
	
	/**
	 * Generic one-field editor for a text view: target is the view to update, value its current
	 * text, and empty the prompt string resource. A shown prompt opens as an empty field, and an
	 * empty entry restores the prompt, so the view is never blank. Changes reach storage only at
	 * the next sendData.
	 */
	public void showMessage(int layout, final int target, String value, final int empty) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(layout, null);
		final TextView text = (TextView)findViewById(target); 
		
		final String warning = getString(empty);
		
		((EditText)view.findViewById(R.id.valueField)).setText(value);
		if (value.equals(warning))
			((EditText)view.findViewById(R.id.valueField)).setText(""); // empty field
		
		alert.setView(view);
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  text.setText(((EditText)view.findViewById(R.id.valueField)).getText().toString());
				  if (text.getText().toString().equals(""))
					  text.setText(empty); // return placeholder text
				  
				  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			  }
		});
		
		alert.show();
	}
	
	public void updateName(View v) {
		showMessage(R.layout.dialog_name, R.id.prikaznoValue, ((TextView)findViewById(R.id.prikaznoValue)).getText().toString(), R.string.izberi_ime);
	}
	
	public void updateAddress(View v) {
		showMessage(R.layout.dialog_address, R.id.addressValue, ((TextView)findViewById(R.id.addressValue)).getText().toString(), R.string.izberi_dom);
	}
	
	/**
	 * Age is edited as free text; sendData parses it and stores 0 when it is not a number.
	 */
	public void updateAge(View v) {
		showMessage(R.layout.dialog_age, R.id.starostValue, ((TextView)findViewById(R.id.starostValue)).getText().toString(), R.string.izberi_starost);
	}
	
	/**
	 * Opens the spinner's list as if the spinner itself were tapped; the two methods below do the
	 * same for education and country.
	 */
	public void triggerBudget(View v) {
		((Spinner)findViewById(R.id.budgetSpinner)).performClick();
	}
	
	public void triggerEducation(View v) {
		((Spinner)findViewById(R.id.izobrazbaSpinner)).performClick();
	}
	
	public void triggerCountry(View v) {
		((Spinner)findViewById(R.id.drzavaSpinner)).performClick();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		int idC = countries.get(parent.getItemAtPosition(pos));
		((StorageApplication)getApplicationContext()).drzava = idC;
		((TextView)findViewById(R.id.drzavaValue)).setText((String)parent.getItemAtPosition(pos));
	}
	
	/**
	 * Finds the checkbox inside the clicked view and flips it; the new state is saved at the next
	 * sendData.
	 */
	public void toggleDisabled(View v) {
		CheckBox c = (CheckBox)v.findViewById(R.id.gibalneCheck);
		c.toggle();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) { } // has to be here, but doesn't really do anything 


	/**
	 * An id and name pair; toString returns the name, so an ArrayAdapter shows the name while the
	 * listeners read the id.
	 */
	class Values {
		String name;
		int id;
		
		public Values(int id, String name) {
			this.id = id;
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
	}

}
