/*
 * Lists the signed-in user's saved trip plans and lets the user open or delete them. Each onResume
 * shows a loading layout and posts getTripPlans. getResult passes the "places" reply to setUpView,
 * which builds one row per plan, and the "delete" reply to loadView, which fetches the list again.
 * Tapping a row starts ProgramActivity with the plan id and saved set to true.
 */
package com.valmevex.e_tourist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedTrips extends Activity implements CallBack{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		
		setTitle(R.string.shranjeni_ogledi);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Because the request is made on every resume, the list is fetched again whenever the user
		// comes back, e.g. from ProgramActivity.
		loadView();
	}
	
	void loadView()
	{
		setContentView(R.layout.place_loading);
		StorageApplication s= ((StorageApplication)getApplicationContext());
		
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user", s.user));
		
		JSON j= new JSON(this);
		j.fetchPost("places", "getTripPlans", params);
	}
	
	void setUpView(JSONObject o)
	{
		setContentView(R.layout.shranjeni_ogledi);
		LinearLayout l=(LinearLayout) findViewById(R.id.innerUredi);
		
		try {
			JSONArray trips=o.getJSONArray("data");
			
			// An empty list gives a notice but still shows the empty layout.
			if(trips.length()==0)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.ni_ogledov),
			                Toast.LENGTH_SHORT).show();
			}
			
			for(int i=0;i<trips.length();i++)
			{
				RelativeLayout line=(RelativeLayout) getLayoutInflater().inflate(R.layout.saved_child,null);
				
				JSONObject trip=trips.getJSONObject(i);
				String name= trip.getString("tripName");
				final int id = trip.getInt("tripId");
				
				l.addView(line);
				l.addView(Support.getLine(this, -1));
				
				RelativeLayout textContainer=(RelativeLayout) line.findViewById(R.id.savedContainer);
				
				TextView t=(TextView)line.findViewById(R.id.ime);
				Button b=(Button)line.findViewById(R.id.deleteTrip);
				
				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel2));
				// The plan id is stored on the delete button and read back only when the dialog is
				// confirmed.
				b.setTag(R.id.placeId, id);
				
				final View vv=b;
				
				b.setOnClickListener(new OnClickListener() {
					@Override
					
					public void onClick(final View v) {
						
						AlertDialog.Builder alert = new AlertDialog.Builder(vv.getContext());
				        alert.setMessage(getString(R.string.izbrisiOgled));
				        alert.setPositiveButton(getString(R.string.da), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) {
				        	  
				        	  int id=(Integer)vv.getTag(R.id.placeId);
				        	  
				        	  ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("tripPlan", ""+id));
								
								// The button's context is this activity, so the "delete" reply
								// comes back to getResult, which reloads the list.
								JSON j= new JSON((CallBack)vv.getContext());
								j.fetchPost("delete", "removeTripPlan", params);
				          }
				        });
	
				        alert.setNegativeButton(getString(R.string.ne), new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) {
				           dialog.cancel();
				          }
				        });
	
				        alert.show();
					}
				});
				
				t.setText(name);	
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texttitle));
				
				textContainer.setTag(R.id.placeId, id);
				textContainer.setOnClickListener(new OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						StorageApplication s= ((StorageApplication)getApplicationContext());
						// Shared state is reset before opening the plan. With saved set to true,
						// ProgramActivity requests the plan by this id.
						s.cleanUp();
						int id= (Integer)v.getTag(R.id.placeId);
						
						Bundle bundle = new Bundle();
						bundle.putInt("id", id);
						bundle.putBoolean("saved", true);
						
						Intent i = new Intent(v.getContext(),ProgramActivity.class);
						i.putExtras(bundle);
						startActivity(i);
					}
				});
				
			}
			
		} catch (JSONException e) {
			// A malformed reply shows the server error message; rows already added stay on screen.
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik),
		             Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void getResult(String name, JSONObject o) {
		// A null result from either request shows an error and closes the screen.
		if(o==null)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik),
		             Toast.LENGTH_SHORT).show();
			finish();
		}else if(name=="places"){
			setUpView(o);
		}else if(name=="delete"){
			loadView();
		}
		
	}
}
