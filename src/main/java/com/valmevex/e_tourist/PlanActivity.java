/*
 * Builds the screen where the user sets up a trip plan: start date and time, duration in days and
 * hours, optional lunch time, transport, purposes and the chosen places. Transport and purpose
 * lists and selections are kept in the shared StorageApplication, so they outlive this activity.
 * Picker and choice dialogs write back into views, and onChangeSelectedTrans and
 * onChangeSelectedPurpose refresh the summary labels after each change. Purposes arrive through
 * getResult once the JSON fetch answers. poglejProgram packs everything into a Bundle and starts
 * ProgramActivity.
 */
package com.valmevex.e_tourist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanActivity extends FragmentActivity implements CallBack{
	/**
	 * Trip length in whole days; fillTheBlanks sets it to 0, sent as "dan" and shown to
	 * DayTimeDialog as its hour value.
	 */
	int numDays;
	/**
	 * Trip length in hours beyond numDays; starts at 8 but is cut down to the hours left before
	 * the day's end, sent as "ura".
	 */
	int numHours;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);					//call parent
		Support.setLocale(this);
		setTitle(R.string.nacrtuj);

		// The layout must be set before the following steps, since each one looks up views in it.
		setContentView(R.layout.activity_plan_alt);			//draw the layout file
		// The transport list is filled before onChangeSelectedTrans so the label shows the
		// selection at once. Purposes may still be loading, so onChangeSelectedPurpose can first
		// show the "no purpose" text until getResult refreshes it.
		getTransports();									//fill in the default transport values
		makePurposes();
		fillTheBlanks();									//set some fields to some default values
		onChangeSelectedTrans();
		onChangeSelectedPurpose();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		StorageApplication s = ((StorageApplication)getApplicationContext());
		// Clearing currentPlan each time the screen returns means an older plan is not carried
		// into a new one.
		s.currentPlan = null;
		// Re-applies the lunch greying so it matches the checkbox state after a return to this
		// screen.
		toggleMeal(findViewById(R.id.kosiloCheck));
		
		TextView b = (TextView) findViewById(R.id.krajValue);
		// Joins at most four place names, then adds "..." if more remain. Example: six names A–F
		// give "A, B, C, D..."; exactly four give "A, B, C, D" because i never reaches 4.
		if(s.chosenNames != null){
			String text = s.chosenNames[0];
			for(int i = 1; i < s.chosenNames.length; i++){
				if(i == 4){
					text += "...";
					break;
				}
				text += ", " + s.chosenNames[i];
			}
			b.setText(text);
		} else {
			b.setText(R.string.izberi_kraj);
		}
	}
	
	public void fillTheBlanks(){
		/* Set the value of some fields to some default values */
		StorageApplication s = ((StorageApplication)getApplicationContext());
		Calendar c = Calendar.getInstance();
		// The short locale time format is also used for the lunch time below, so both fields read
		// the same way the pickers parse them.
		DateFormat time = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
		String timeS = time.format(c.getTime());
		EditText timeE = (EditText)findViewById(R.id.cas);
		timeE.setText(timeS);
		
		DateFormat datum = SimpleDateFormat.getDateInstance();
		String datumS = datum.format(c.getTime());
		EditText datumE = (EditText)findViewById(R.id.datum1);
		datumE.setText(datumS);

		numHours = 8;
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// Without a logged-in user the day is taken to run from 0 to 19; with one, the user's own
		// start and end hours apply.
		int konec = 19;
		int zacetek = 0;
		
		if(s.user != null){
			konec = Support.getFromString(s.konecDneva, Calendar.HOUR_OF_DAY);
			zacetek = Support.getFromString(s.zacetekDneva, Calendar.HOUR_OF_DAY);
		}

		// Only shortens the default 8 hours, and only before the day's end. Example: now 15, end
		// 19 gives 19 − 15 = 4 hours; at 06 with a start of 10 and an end of 16 it gives 16 − 10 =
		// 6; at 20 it stays 8.
		if(hour < konec && (konec - Math.max(hour,  zacetek) < 8)){
			numHours = konec - Math.max(hour, zacetek);
		}
		
		numDays = 0;
		
		TextView trajanjeTV = (TextView)findViewById(R.id.trajanjeValue);
		trajanjeTV.setText(numDays + " " + getString(R.string.dni) + ", " + numHours + " " + getString(R.string.ur));
		
		TextView lunch = (TextView)findViewById(R.id.kosiloValue);
		// Reuses the same Calendar with the hour set to 13:00 to give the default lunch time.
		c.set(Calendar.HOUR_OF_DAY, 13);
		c.set(Calendar.MINUTE, 00);
		String timeLaunch = time.format(c.getTime());
		lunch.setText(timeLaunch);
	}
	
	public void displayTime(View v){
		View time = findViewById(R.id.kosiloValue);
		ToggleButton toggle = (ToggleButton) v;

		// Hides rather than removes the lunch time, so the layout keeps its space.
		if(!toggle.isChecked()) {
			time.setVisibility(View.INVISIBLE);
		} else {
			time.setVisibility(View.VISIBLE);
		}
	}
	
	public void izberiKraj(View v){
		/* Starts the PlacePicker activity */
		Intent i = new Intent(this, PlacePickerActivity.class);
		// Request code 2 identifies the PlacePicker result; the chosen places are read back from
		// StorageApplication in onResume.
		startActivityForResult(i, 2);
	}
	
	public void poglejProgram(View v) {
		/* Opens the ProgramActivity with the selected data */
		StorageApplication s = ((StorageApplication)getApplicationContext());
		Intent i = new Intent(this, ProgramActivity.class);
		Bundle bundle = new Bundle();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// Without at least one place, only a message dialog is shown and nothing is started.
		if(s.chosenId == null || s.chosenId.length == 0){
			alertDialogBuilder.setMessage(getString(R.string.no_place));
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			// The chosen ids are copied one by one into a plain int array, the form putIntArray
			// takes.
			int[] places = new int[s.chosenId.length];
			for(int j = 0; j < s.chosenId.length; j++){
				places[j] = s.chosenId[j];
			}
			bundle.putIntArray("places", places);
			bundle.putBoolean("lunch", ((CheckBox)findViewById(R.id.kosiloCheck)).isChecked());
			bundle.putString("lunchTime", ((TextView)findViewById(R.id.kosiloValue)).getText().toString());

			// Transport and purpose selections are sent as their ids only, in selection order.
			int[] transport = new int[s.selectedTransport.size()];
			for(int j = 0; j < transport.length; j++){
				transport[j] = s.selectedTransport.get(j).id;
			}

			int[] purpose = new int[s.selectedPurpose.size()];
			for(int j = 0; j < purpose.length; j++){
				purpose[j] = s.selectedPurpose.get(j).id;
			}

			bundle.putIntArray("transport", transport);

			bundle.putIntArray("purpose", purpose);

			EditText time = (EditText)findViewById(R.id.cas);
			bundle.putString("date", ((EditText)findViewById(R.id.datum1)).getText().toString());
			bundle.putString("hour", time.getText().toString());

			// Hours and days are passed as strings, not ints.
			bundle.putString("ura", ""+numHours);
			bundle.putString("dan", ""+numDays);

			// Marks the plan as new rather than loaded from saved ones.
			bundle.putBoolean("saved", false);
			i.putExtras(bundle);
			// Shared state is reset and ogledVTeku cleared before ProgramActivity starts, so the
			// new screen begins from the values in the Bundle.
			s.cleanUp();
			s.ogledVTeku = false;
			startActivity(i);
		}
	}

	public void toggleMeal(View v){
		/* Greys out the lunch fields when lunch is not selected */
		TextView t1 = (TextView)findViewById(R.id.kosilo);
		TextView t2 = (TextView)findViewById(R.id.kosiloValue);
		// The checkbox's RelativeLayout parent is enabled or disabled along with the colours, so
		// the lunch row reacts to taps only while lunch is selected.
		RelativeLayout parent = (RelativeLayout)v.getParent();
		if(((CheckBox) v).isChecked()){
			t1.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
			t2.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			parent.setEnabled(true);
		} else {
			t1.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
			t2.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
			parent.setEnabled(false);
		}
	}
	
	public void showTimePickerDialog(View v) {
	    EditText e = (EditText)v;
		TimePickerFragment m = new TimePickerFragment();
		m.field = e;
		// Text longer than one character counts as a prefilled time. The picker then opens at the
		// parsed hour and minute instead of the current time.
		if(e.getText().length() > 1){
			m.first = false;
			DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			// Text that doesn't parse leaves today and the current time, as a first opening would.
			Date date = new Date();
			try {
				date = sdf.parse(e.getText().toString());
			} catch (ParseException e1) {
			} catch (java.text.ParseException e1) {
				e1.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Only the hour and minute of the parsed date are used; its day part does not matter.
			m.hour = c.get(Calendar.HOUR_OF_DAY);
			m.minute = c.get(Calendar.MINUTE);
		}

	    m.show(getSupportFragmentManager(), "timePicker");
	}
	
	public void showDayTimePicker(View v){
		// The tapped row is expected to be a RelativeLayout holding the duration label that the
		// dialog will write to.
		TextView e = ((TextView)((RelativeLayout)v).findViewById(R.id.trajanjeValue));
		DayTimeDialog m = new DayTimeDialog();
		m.field = e;
		// The dialog's hour and minute fields carry days and hours here, preset from numDays and
		// numHours.
		m.hour = numDays;
		m.minute = numHours;
		// Gives the dialog a reference back to this activity.
		m.host = this;

	    m.show(getSupportFragmentManager(), "timePicker");
	}
	
	public void showTimePicker(View v){
		// Same prefill logic as showTimePickerDialog, but for the lunch label inside the tapped
		// RelativeLayout row.
		TextView e = ((TextView)((RelativeLayout)v).findViewById(R.id.kosiloValue));
		TimeDialog m = new TimeDialog();
		m.field = e;
		if(e.getText().length() > 1){
			m.first = false;
			DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			// Text that doesn't parse leaves today and the current time, as a first opening would.
			Date date = new Date();
			try {
				date = sdf.parse(e.getText().toString());
			} catch (ParseException e1) {
			} catch (java.text.ParseException e1) {
				e1.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			m.hour = c.get(Calendar.HOUR_OF_DAY);
			m.minute = c.get(Calendar.MINUTE);
		}

	    m.show(getSupportFragmentManager(), "timePicker");
	}
	
	public void showDatePickerDialog(View v) {
	    EditText e = (EditText)v;
	    DatePickerFragment m = new DatePickerFragment();
	    m.field = e;
	    // A prefilled date is parsed with the default date format, the same one fillTheBlanks
	    // wrote it with, so the picker opens on that day.
	    if(e.getText().length() > 1){
	    	m.first = false;
		    DateFormat sdf = SimpleDateFormat.getDateInstance();
		    // Text that doesn't parse leaves today and the current time, as a first opening would.
		    Date date = new Date();
			try {
				date = sdf.parse(e.getText().toString());
			} catch (ParseException e1) {
			} catch (java.text.ParseException e1) {
				e1.printStackTrace();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			m.day = c.get(Calendar.DAY_OF_MONTH);
			m.year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero based, so January is passed as 0.
			m.month = c.get(Calendar.MONTH);
	    }

	    m.show(getSupportFragmentManager(), "timePicker");
	}

	public void makeSpinner(){
		StorageApplication s = ((StorageApplication)getApplicationContext());
		JSON j = new JSON(this);
		// Transports are requested in the current language when one is set (not −1); the answer
		// arrives in getResult under the name "transport".
		if(s.language != -1) j.fetch("transport", "getTransports"+"?language="+s.language);
		else j.fetch("transport", "getTransports");
	}
	
	public void makePurposes(){
		StorageApplication s = ((StorageApplication)getApplicationContext());

		// Purposes are fetched only when none are cached or the language has changed since the
		// last fetch. lastLangPurpose is updated before the answer arrives, so a second call
		// before then does not fetch again for the same language.
		if(s.purpose.size() == 0 || s.language != s.lastLangPurpose){
			JSON j = new JSON(this);
			s.lastLangPurpose = s.language;
			if(s.language != -1) j.fetch("purpose", "getPurposes"+"?language="+s.language);
			else j.fetch("purpose", "getPurposes");
		}
	}
	
	public void showTransport(View v){
		StorageApplication s = ((StorageApplication)getApplicationContext());

		// The checked flags are built from the shared selection, so the dialog opens with the
		// current choices ticked.
		final boolean[] checkedTransports = new boolean[s.transports.size()];
		final String[] names = new String[s.transports.size()];
		int count = s.transports.size();
		for(int i = 0; i < count; i++){
			checkedTransports[i] = s.selectedTransport.contains(s.transports.get(i));
			names[i] = s.transports.get(i).name;
		}

		DialogInterface.OnMultiChoiceClickListener transDialogListener = new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				StorageApplication s = ((StorageApplication)getApplicationContext());
				if(isChecked){
					s.selectedTransport.add(s.transports.get(which));
				} else {
					s.selectedTransport.remove(s.transports.get(which));
				}
				onChangeSelectedTrans();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Izberite prevoz");
	    // The Ok button has an empty handler; it only closes the dialog, since choices are already
	    // applied.
	    builder.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
	    });
	    builder.setMultiChoiceItems(names, checkedTransports, transDialogListener);
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	public void showTransportSingle(View v){
		final StorageApplication s = ((StorageApplication)getApplicationContext());

		final boolean[] checkedTransports = new boolean[s.transports.size()];
		final String[] names = new String[s.transports.size()];
		int count = s.transports.size();
		for(int i = 0; i < count; i++){
			checkedTransports[i] = s.selectedTransport.contains(s.transports.get(i));
			names[i] = s.transports.get(i).name;
		}

		DialogInterface.OnClickListener transDialogListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StorageApplication s = ((StorageApplication)getApplicationContext());
				// Single choice: the selection is replaced by the one tapped item, and the dialog
				// closes right away.
				s.selectedTransport.clear();
				s.selectedTransport.add(s.transports.get(which));
				onChangeSelectedTrans();
				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.izberi_prevoz));
	    // The preselected index is taken from the id of the first selected transport.
	    builder.setSingleChoiceItems(names, s.selectedTransport.get(0).id, transDialogListener);
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	public void pokaziNamen(View v){
		StorageApplication s = ((StorageApplication)getApplicationContext());

		final boolean[] checkedPurpose = new boolean[s.purpose.size()];
		final String[] names = new String[s.purpose.size()];
		int count = s.purpose.size();
		for(int i = 0; i < count; i++){
			checkedPurpose[i] = s.selectedPurpose.contains(s.purpose.get(i));
			names[i] = s.purpose.get(i).name;
		}

		DialogInterface.OnMultiChoiceClickListener purposeDialogListener = new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				StorageApplication s = ((StorageApplication)getApplicationContext());
				if(isChecked){
					s.selectedPurpose.add(s.purpose.get(which));
				} else {
					s.selectedPurpose.remove(s.purpose.get(which));
				}
				onChangeSelectedPurpose();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.izberi_namen));
	    builder.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
	    });
	    builder.setMultiChoiceItems(names, checkedPurpose, purposeDialogListener);
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	protected void onChangeSelectedTrans() {
		StorageApplication s = ((StorageApplication)getApplicationContext());
		TextView t = (TextView)findViewById(R.id.prevozValue);
		// Names are joined with ", " in selection order; an empty selection shows the "no
		// transport" text instead.
		if(s.selectedTransport.size() != 0){
			String text = "";
			for(int i = 0; i < s.selectedTransport.size(); i++){
				if(i != 0) text += ", ";
				text += s.selectedTransport.get(i).name;
			}
			t.setText(text);
		} else {
			t.setText(getString(R.string.ni_prevoza));
		}
	}
	
	protected void onChangeSelectedPurpose() {
		StorageApplication s = ((StorageApplication)getApplicationContext());
		TextView t = (TextView)findViewById(R.id.namenValue);
		// Same joining as for transports; with no purpose selected the "no purpose" text is shown.
		if(s.selectedPurpose.size() != 0){
			String text = "";
			for(int i = 0; i < s.selectedPurpose.size(); i++){
				if(i != 0) text += ", ";
				text += s.selectedPurpose.get(i).name;
			}
			t.setText(text);
		} else {
			t.setText(getString(R.string.ni_namena));
		}
	}
	
	public void getTransports(){
		StorageApplication s = ((StorageApplication)getApplicationContext());	
		// Refills only when the language changed or the list is empty, so the selection a user
		// made survives returning to this screen.
		if(s.lastLangTransport != s.language || s.transports.size() == 0){
			s.lastLangTransport = s.language; /* refill only when the language changed or the list is empty */
			// Two local entries with ids 0 and 1, with names in the current language; car is the
			// default selection.
			Transport car = new Transport(0, getString(R.string.avto));
			Transport walk = new Transport(1, getString(R.string.pes));
			s.transports.clear();
			s.selectedTransport.clear();
			s.transports.add(car);
			s.transports.add(walk);
			s.selectedTransport.add(car);
		}
	}
	
	@Override
	public void getResult(String ime, JSONObject sredstva) {
		StorageApplication s = ((StorageApplication)getApplicationContext());
		if(sredstva != null){
			// Server transports are added only while the list is empty. Entries with id 1 or 4 are
			// selected by default.
			if("transport".equals(ime) && s.transports.size() == 0) /* If this is true then it must be the transport call */ {
				try {
					/* Parse the JSON object and add it to the list of transports */
					JSONArray transport = sredstva.getJSONArray("data");
	
					for(int i = 0; i < transport.length(); i++){
						JSONObject t = transport.getJSONObject(i);
						String name = t.getString("transportName");
						int id = t.getInt("transportId");
						Transport trans = new Transport(id, name);
						s.transports.add(trans);
						if(id == 1 || id == 4){
							s.selectedTransport.add(trans);
						}
					}
					onChangeSelectedTrans();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
			} else if(ime.equals("purpose")){ /* Else it must be the purpose */
				try {
					JSONArray purposes = sredstva.getJSONArray("data");
					// Purposes replace the cached list entirely, and every received purpose starts
					// selected.
					s.purpose.clear();
					s.selectedPurpose.clear();
					for(int i = 0; i < purposes.length(); i++){
						JSONObject t = purposes.getJSONObject(i);
						String name = t.getString("purposeName");
						int id = t.getInt("purposeId");
						Transport trans = new Transport(id, name);
						s.purpose.add(trans);
						s.selectedPurpose.add(trans);
					}
					onChangeSelectedPurpose();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
