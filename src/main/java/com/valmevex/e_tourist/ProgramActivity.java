/*
 * Shows a trip plan as a list of days, each with nested points of interest, and lets the user name
 * it, start it on the map or edit it. onCreate shows a loading layout, then either renders the
 * plan cached in StorageApplication.currentPlan or calls getTrip, which posts createTripPlan with
 * the planner's options from the intent, or getTripPlan for a saved id. The reply reaches
 * getResult under the name "trip", which caches it, swaps in activity_program and builds the rows
 * in setUpView and addLocations. StorageApplication carries state shared with other screens: the
 * cached plan, the current trip id, visited ids, the selected transport, and the saved and
 * tour-running flags.
 */
package com.valmevex.e_tourist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ProgramActivity extends Activity implements CallBack {

	/**
	 * Id of the plan on screen, read from the server reply in setUpView and sent with the naming
	 * and start requests.
	 */
	int tripId;
	/**
	 * Current plan name. setUpView sets it to an empty string when the server gives no name, and
	 * nameTrip compares it with the default title.
	 */
	String imeOgleda;
	/**
	 * This activity kept as a CallBack so the anonymous dialog listener in nameTrip can hand it to
	 * JSON.
	 */
	CallBack c;
	LinearLayout mainLinear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		
		c = this;
		setContentView(R.layout.place_loading);
		StorageApplication s= ((StorageApplication)getApplicationContext());
		setTitle(R.string.nov_ogled);
		// With no cached plan the plan is requested from the server; otherwise the cached reply is
		// rendered at once with no request.
		if(s.currentPlan==null){
			getTrip();
		}else{
			getResult("trip", s.currentPlan);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StorageApplication s= ((StorageApplication)getApplicationContext());
		
		// The change flag is cleared before re-rendering, so later resumes do not rebuild again;
		// getResult re-inflates the layout, so old rows are discarded. Without the flag only the
		// map button label is refreshed.
		if(s.change){
			s.change=false;
			getResult("trip", s.currentPlan);
		}else{
			posodobiGumb();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void nameTrip(View v){
		StorageApplication s= ((StorageApplication)getApplicationContext());
		// Only a user with a non-null s.user gets the naming dialog; anyone else gets an
		// information dialog with no input.
		if(s.user!=null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this); 
			
			// The box is filled with the current name only when it differs from the default title
			// string.
			if(!imeOgleda.equals(getString(R.string.nov_ogled))){
				input.setText(imeOgleda);
			}
			
			InputFilter[] FilterArray = new InputFilter[1];
			// Limits the typed name to 100 characters.
			FilterArray[0] = new InputFilter.LengthFilter(100);
			input.setFilters(FilterArray);
			
			alert.setView(input);
			alert.setTitle(getString(R.string.shrani_ogled));
			alert.setMessage(getString(R.string.ime_ogleda));
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				
				
				StorageApplication s= ((StorageApplication)getApplicationContext());
			    String value = input.getText().toString().trim();
			    
			    // The request is not awaited: the title, the cached name, the saved flag and the
			    // cached plan change locally right away. A "name" reply only matters in getResult
			    // if it is null, which closes the activity.
			    ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user", ""+s.user));
				params.add(new BasicNameValuePair("tripPlan", ""+tripId));
				params.add(new BasicNameValuePair("tripName", value));
				
				JSON j= new JSON(c);
				j.fetchPost("name", "nameTripPlan", params);
				
				setTitle(value);
				imeOgleda=value;
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				Toast.makeText(getApplicationContext(), getString(R.string.ogled_shranjen),
		                Toast.LENGTH_SHORT).show();
				
				// Marks the plan as saved, so onBackPressed closes without asking for
				// confirmation.
				s.savedTrip=true;
				
				JSONObject plan;
				try {
					// Updates the cached plan too, so a later re-render from s.currentPlan shows
					// the new name and not the old one.
					plan = s.currentPlan.getJSONObject("data");
					plan.remove("tripName");
					plan.put("tripName", value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				
			  }});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			  }
			});

			alert.show();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	alert.setTitle(getString(R.string.shrani_ogled));
			alert.setMessage(getString(R.string.registracija_ime));
	    	alert.show();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void getTrip()
	{
		Bundle bundle = getIntent().getExtras();
		
		boolean saved = bundle.getBoolean("saved");
		
		// saved is false when the extras carry the planner options for a new plan, and true when
		// they carry only the id of a stored plan.
		if(!saved)
		{
			String date=bundle.getString("date");
			String hour=bundle.getString("hour");
			String ura=bundle.getString("ura");
			String dan=bundle.getString("dan");
			int places[]=bundle.getIntArray("places");
			boolean lunch=bundle.getBoolean("lunch");
			String lunchTime=bundle.getString("lunchTime");
			int transport[]=bundle.getIntArray("transport");
			int purpose[]=bundle.getIntArray("purpose");
	
			StorageApplication s= ((StorageApplication)getApplicationContext());
			
			ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
			// Each array element becomes its own repeated parameter (transport, purpose, location)
			// with the same key.
			for(int i=0;i<transport.length;i++)
			{
				params.add(new BasicNameValuePair("transport",""+transport[i]));
			}
			for(int i=0;i<purpose.length;i++)
			{
				params.add(new BasicNameValuePair("purpose",""+purpose[i]));
			}
			for(int i=0;i<places.length;i++)
			{
				params.add(new BasicNameValuePair("location",""+places[i]));
			}
			// date and hour arrive as text in the device's default date format and short time
			// format. They are parsed and sent as start in the form yyyy-MM-dd HH:mm, with the
			// hour in 24-hour form, e.g. a 1:05 PM time becomes 13:05.
			DateFormat sdfT = SimpleDateFormat.getTimeInstance( SimpleDateFormat.SHORT);
			DateFormat sdf = SimpleDateFormat.getDateInstance();
			try{
				Date dte = sdf.parse(date);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String formatted = formatter.format(dte);
				
				Date dteT = sdfT.parse(hour);
				SimpleDateFormat formatterT = new SimpleDateFormat("HH:mm");
				String formattedT = formatterT.format(dteT);
				
				
				
				params.add(new BasicNameValuePair("start",formatted+" "+formattedT));
				
				DateFormat timeTarget = new SimpleDateFormat("HH:mm");
				// The meal time is sent only when lunch is true, reformatted to HH:mm the same way
				// as the start hour.
				if(lunch)
				{      
					Date l = sdfT.parse(lunchTime);
					params.add(new BasicNameValuePair("meal",timeTarget.format(l)));
					
				}
			}		
			catch (ParseException e) {
			e.printStackTrace();
			}
			// Total length in hours is ura plus dan times 24, e.g. ura "3" and dan "1" give 27.
			// Text that is not a number throws NumberFormatException here.
			params.add(new BasicNameValuePair("duration",""+(Integer.valueOf(ura)+(Integer.valueOf(dan)*24))));
			params.add(new BasicNameValuePair("language",""+s.language));
	        
			JSON j= new JSON(this);
			j.fetchPost("trip", "createTripPlan", params);
		
		}else{
			StorageApplication s= ((StorageApplication)getApplicationContext());
			// A plan opened from the saved list counts as saved from the start, so back closes
			// without a prompt.
			s.savedTrip=true;
			int id = bundle.getInt("id");
			
			ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tripPlan", ""+id));
			params.add(new BasicNameValuePair("language",""+s.language));
	        
			JSON j= new JSON(this);
			j.fetchPost("trip", "getTripPlan", params);
		}
	}
	
	/**
	 * Adds one row per POI to l and, for each row, a hidden container below it that holds its
	 * subPOIs. The subPOIs are built by recursion with padding raised by 20, so each level of
	 * nesting is indented 20 dp further.
	 */
	public void addLocations(JSONArray POI,LinearLayout l,int padding) throws JSONException
	{	
		// Converts dp to pixels. The + 0.5f rounds the result, e.g. padding 5 at density 1.5 gives
		// (int)(7.5 + 0.5) = 8 px.
		final float scale = getResources().getDisplayMetrics().density;
		
		StorageApplication s= ((StorageApplication)getApplicationContext());
		
		for(int i=0;i<POI.length();i++)
		{
			JSONObject location=POI.getJSONObject(i);
			RelativeLayout line=(RelativeLayout) getLayoutInflater().inflate(R.layout.program_child,null);
			
			ImageView img=(ImageView)line.findViewById(R.id.image);
			// A missing or failing icon is ignored and the row stays without an image.
			try{
				String url=location.getString("POIicon");
				Support.loadImage(this, url, img);
			}catch(Exception e){}
			
			LayoutParams lp=(LayoutParams) img.getLayoutParams();
			lp.leftMargin=(int) (padding * scale + 0.5f);
			img.setLayoutParams(lp);
			
			JSONArray sublocations=location.getJSONArray("subPOIs");
			String locName=location.getString("POIname");
			boolean visited=location.getBoolean("isVisited");
			boolean POIwarning = location.getBoolean("POIwarning");
			
			// The clock marker is shown only for POIs whose POIwarning is true.
			if(!POIwarning){
				line.findViewById(R.id.clock).setVisibility(View.GONE);
			}
			
			final int id= location.getInt("POIid");
			String tip="";
			
			// A missing POItype leaves the type text empty instead of failing the whole list.
			try{
				tip=Support.getFirstElements(location.getString("POItype"), 4);
			}catch(JSONException e){}
			
			String duration=location.getString("POIvisitDuration");
			int rating=location.getInt("POIrating");
			
			TextView tipT=(TextView)line.findViewById(R.id.POItype);
			tipT.setText(tip);
			
			RatingBar rate=(RatingBar)line.findViewById(R.id.ratingBar);
			rate.setRating(rating);
			
			TextView text=(TextView)line.findViewById(R.id.ime);
			text.setText(locName);
			
			TextView date=(TextView)line.findViewById(R.id.duration);
			// Shows the first five characters, e.g. "01:30:00" becomes "01:30". "00:00" hides the
			// field, and a string shorter than five characters throws.
			date.setText(duration.substring(0,5));
			if(date.getText().equals("00:00")){
				date.setVisibility(View.GONE);
			}
			
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
			tipT.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller));
			date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller));

			// A row is greyed out if the server marks it visited or its id is already in the
			// shared visitedList. Ids visited on the server are added to the list once, with no
			// duplicates.
			if(visited || s.visitedList.contains(id)){
				text.setTextColor(Color.DKGRAY);
				tipT.setTextColor(Color.DKGRAY);
				date.setTextColor(Color.DKGRAY);
				if(!s.visitedList.contains(id))
					s.visitedList.add(id);
			}
			
			// The whole POI object is stored on the row so showAlert can build its description
			// from it.
			line.setTag(R.id.description,location);
			line.setOnClickListener(new OnClickListener() {
				 
				@Override
				public void onClick(View v) {
					showAlert(v);
				}
			});
			
			l.addView(line);
			l.addView(Support.getLine(this, -1));
			
			// Every row gets a container, even one with no subPOIs, so the view order stays row,
			// line, container.
			LinearLayout subs= new LinearLayout(this);
			subs.setOrientation(LinearLayout.VERTICAL);
			
			// The expand button is shown only when there are subPOIs; it starts with the right
			// arrow because the container starts hidden.
			Button b=(Button)line.findViewById(R.id.expand);
			
			if(sublocations.length()!=0)
			{	
				addLocations(sublocations,subs,padding+20);
				
				b.setTag(R.id.container, subs);
				
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_arrow));
				
				// toggles the nested sub-locations
				b.setOnClickListener(new OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						LinearLayout r=(LinearLayout)v.getTag(R.id.container);
						
						// Each press flips the container between VISIBLE and GONE and switches the
						// arrow to match.
						if(r.getVisibility()!=View.VISIBLE)
						{
							r.setVisibility(View.VISIBLE);
							
							v.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.down_arrow));
						}
						else
						{
							r.setVisibility(View.GONE);
							v.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.right_arrow));
						}
					}
				});
			}
			else
			{
				b.setVisibility(View.GONE);
			}
			l.addView(subs);
			subs.setVisibility(View.GONE);
			
		}
		
	}
	
	@SuppressLint("NewApi")
	public void showAlert(View v)
	{
		Context c=v.getContext();
		
		JSONObject o=(JSONObject)v.getTag(R.id.description);
		// If POIdescriptionText is missing, the default text stays. If only POIinfo is missing,
		// the description text is kept without the extra section, because the exception is
		// swallowed after the first assignment.
		String description=getString(R.string.ni_opisa);
		
		try{
			description=o.getJSONObject("POIdescription").getString("POIdescriptionText");
			
			String dodatno=o.getString("POIinfo");
			description=description+"<h3>"+getString(R.string.dodatne_lastnosti)+"</h3>"+dodatno;
		
		}catch(Exception e){}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        
		View view=((Activity) c).getLayoutInflater().inflate(R.layout.dialog, null);
		alertDialogBuilder.setView(view);
		
		final AlertDialog alertDialog = alertDialogBuilder.create();
		
		WebView w= (WebView) view.findViewById(R.id.dialogIme);
		description="<link rel=\"stylesheet\" type=\"text/css\" href=\"whiteText.css\" />"+description;
		
		w.loadDataWithBaseURL("file:///android_asset/",description, "text/html", "utf-8", null);
		// On Honeycomb and later the WebView renders in software with a black background; older
		// versions get a transparent background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			w.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			w.setBackgroundColor(Color.BLACK);
		}
		else{
			w.setBackgroundColor(Color.TRANSPARENT);
		}
		       
        alertDialog.show();
		
	}

	/**
	 * The map button reads "show map" while a tour is running and "start tour" otherwise. The null
	 * check skips the update when the current layout has no such button.
	 */
	public void posodobiGumb(){
		StorageApplication s= ((StorageApplication)getApplicationContext());
		Button b = (Button)findViewById(R.id.zemljevid);
		
		if(b!=null){
			if(s.ogledVTeku){
				b.setText(getString(R.string.pokazi_zemljevid));
			}else{
				b.setText(getString(R.string.zacni_ogled));
			}
		}
	}
	
	
	public void setUpView(JSONObject o)
	{
		StorageApplication s= ((StorageApplication)getApplicationContext());
		posodobiGumb();
		try {
			JSONObject plan=o.getJSONObject("data");
			// The trip id is copied into shared state so other screens can use it.
			tripId=plan.getInt("tripId");
			s.currentTrip=tripId;
			
			String ime=plan.getString("tripName");
			
			LinearLayout l=(LinearLayout) findViewById(R.id.scroller_inside);
			mainLinear=l;
			imeOgleda="";
			if(ime.length()>0){
				setTitle(ime);
				imeOgleda=ime;
			}
			
			int transportId = plan.getInt("tripTransport");
			
			// tripTransport is used as an index into this two-entry array, so only 0 and 1 are
			// valid. Any other value throws ArrayIndexOutOfBoundsException, which the
			// JSONException handler does not catch.
			String[] transport={getString(R.string.avto),getString(R.string.pes)};
			
			Transport t=new Transport(transportId,transport[transportId]);
			// The shared selection is replaced by exactly this one transport.
			s.selectedTransport.clear();
			s.selectedTransport.add(t);
			
			JSONArray days=plan.getJSONArray("days");
			boolean POIfound=false;
			
			for(int i=0;i<days.length();i++)
			{
				LinearLayout dayView=(LinearLayout) getLayoutInflater().inflate(R.layout.day_child,null);
				TextView label=(TextView)dayView.findViewById(R.id.day_name);
				label.setText(getString(R.string.dan)+" "+(i+1));
				
				// reformat the server's day duration into HH:mm
				String duration=days.getJSONObject(i).getString("duration");
				// A one-digit hour has 'h' at index 1 and is zero-padded, e.g. "5h 30m" becomes
				// "05:30". Otherwise the hour takes two digits, e.g. "12h 30m" becomes "12:30".
				if(duration.charAt(1)=='h'){
					duration=("0"+duration.substring(0, 1))+":"+duration.substring(3, 5);
				}else{
					duration=duration.substring(0, 2)+":"+duration.substring(4, 6);
				}
				TextView trajanje=(TextView)dayView.findViewById(R.id.day_duration);
				trajanje.setText(getString(R.string.trajanje_izleta)+":  "+duration);
				
				l.addView(dayView);
				l.addView(Support.getLine(this, -1));
				
				JSONArray POI=days.getJSONObject(i).getJSONArray("POIs");
				addLocations(POI,l,5);
				
				// POIfound becomes true once any day has at least one POI.
				if(POI.length()>0){
					POIfound=true;
				}
			}
			
			
			// A plan with no POIs on any day is useless, so the user is told the conditions
			// produced nothing and the screen closes.
			if(!POIfound){
				Toast.makeText(getApplicationContext(), getString(R.string.ni_pogojev),
			            Toast.LENGTH_SHORT).show();
				finish();	
			}
			
			
		} catch (JSONException e) {
			// A malformed reply is only logged; any rows already added stay on screen.
			e.printStackTrace();
		}
		
		
		
	}
	
	@SuppressLint("SimpleDateFormat")
	public void goToMap(View v){
		StorageApplication s= ((StorageApplication)getApplicationContext());
		
		// updateTripStart with the current time is sent only when the tour starts for the first
		// time. After that the flag is set, so later presses only open the map.
		if(!s.ogledVTeku){
			Calendar c = Calendar.getInstance();

			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String timeS = time.format(c.getTime());
			
			ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("tripPlan", ""+tripId));
			params.add(new BasicNameValuePair("start", timeS));
			
			JSON j= new JSON(this);
			j.fetchPost("start", "updateTripStart", params);
		}
		s.ogledVTeku=true;
		
		Intent mapIntent = new Intent(this, MapActivity.class);
		startActivity(mapIntent);
	}
    
    public void editPlan(View v)
    {
        StorageApplication s= ((StorageApplication)getApplicationContext());
    	// Clears any earlier editor state before opening EditPlanActivity.
    	s.editPlan=null;
    	Intent editIntent = new Intent(this,EditPlanActivity.class);
        startActivity(editIntent);
    }
    
    @Override
    public void onBackPressed() {
       
    	StorageApplication s= ((StorageApplication)getApplicationContext());
        
        // An unsaved plan needs confirmation before leaving; a saved one closes at once.
        if(s.savedTrip){
        	finish();
        }else{
        
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
	        alert.setMessage(getString(R.string.zapusti_ogled));
	
	        alert.setPositiveButton(getString(R.string.da), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	  finish();
	          }
	        });
	
	        alert.setNegativeButton(getString(R.string.ne), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int whichButton) {
	           dialog.cancel();
	          }
	        });
	
	        alert.show();
        }
    }
    
	@Override
	public void getResult(String name, JSONObject o) {
		
		// A null result from any request (trip, name or start) ends the screen with a server error
		// message.
		if(o==null){
			finish();
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik),
	                Toast.LENGTH_SHORT).show();
			
		}else{
			// Only the plan reply rebuilds the screen; replies to naming and tour start are
			// otherwise ignored.
			if(name=="trip")
			{
				StorageApplication s= ((StorageApplication)getApplicationContext());
				s.currentPlan=o;
				setContentView(R.layout.activity_program);
				setUpView(o);
			}
		}
	}

}
