/*
 * Lets the user reorder and remove the POIs of the current trip plan and then send the new order
 * to the server. All changes go to an independent parsed copy held in s.editPlan. After every
 * change, setUpView rebuilds the whole list from that copy, turning each POI into a Node through
 * makeNode and a row through addNode. Each row's buttons call move or remove with the Node's day
 * and order, so those indexes always match the JSON as last drawn. shraniPlan posts the result,
 * and getResult makes the server's reply the current plan.
 */
package com.valmevex.e_tourist;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the current plan: POIs can be moved up or down within their day or removed. The edit is
 * kept in s.editPlan (a copy of s.currentPlan), so leaving without saving changes nothing and a
 * rotation keeps the edit. Sub-POIs go with their owner.
 */
public class EditPlanActivity extends Activity implements CallBack {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		setContentView(R.layout.activity_edit_plan);
		setTitle(R.string.nov_ogled);
		StorageApplication s= ((StorageApplication)getApplicationContext());
		try {
			// An edit already left in editPlan is picked up again here rather than starting over.
			if(s.editPlan==null){
				// Reparsing the text gives a separate object, so moves and removals never reach
				// currentPlan until a save succeeds.
				s.editPlan=new JSONObject(s.currentPlan.toString());
			}
			String ime=s.editPlan.getJSONObject("data").getString("tripName");
			// An empty trip name keeps the generic title set above.
			if(ime.length()>0){
				setTitle(ime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setUpView();
	}
	
	/**
	 * One Node per POI of a day; sub-POIs become child Nodes of their owner.
	 */
	Node makeNode(JSONObject poi,int day,int order,Node owner) throws JSONException
	{
		Node n=new Node();
		n.location=poi;
		// A missing POIid, POIname, POIvisitDuration or subPOIs throws JSONException, which
		// setUpView catches outside its day loop, so drawing stops at that POI.
		n.id=poi.getInt("POIid");
		n.day=day;
		n.order=order;
		n.img=poi.optString("POIicon");
		n.name=poi.getString("POIname");
		// Keeps the first five characters, the hours and minutes, so "01:30:00" becomes "01:30".
		n.duration=poi.getString("POIvisitDuration").substring(0,5);
		n.owner=owner;
		// order for a sub-POI is its index within the owner's subPOIs, not within the day, which
		// is why its rows get no buttons.
		n.child=owner!=null;
		n.sublocations=new ArrayList<Node>();
		JSONArray subs=poi.getJSONArray("subPOIs");
		for(int i=0;i<subs.length();i++){
			// Nested sub-POIs are built the same way, carrying the day of the top POI and this
			// Node as owner.
			n.sublocations.add(makeNode(subs.getJSONObject(i),day,i,n));
		}
		return n;
	}
	
	public void setUpView()
	{
		StorageApplication s= ((StorageApplication)getApplicationContext());
		LinearLayout l=(LinearLayout) findViewById(R.id.edit_inside);
		// Every redraw starts from an empty container, so calling this after each change replaces
		// the rows instead of appending to them.
		l.removeAllViews();
		try {
			JSONArray days=s.editPlan.getJSONObject("data").getJSONArray("days");
			for(int i=0;i<days.length();i++)
			{
				TextView label=new TextView(this);
				// Days show from 1, while i stays the 0-based index that getDay later uses.
				label.setText(getString(R.string.dan)+" "+(i+1));
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texttitle));
				l.addView(label);
				l.addView(Support.getLine(this, -1));
				
				JSONArray POI=days.getJSONObject(i).getJSONArray("POIs");
				for(int j=0;j<POI.length();j++){
					// Top-level POIs get order j, their index in the day's POIs array, which move
					// and remove rely on; indentation starts at 5 dp.
					addNode(makeNode(POI.getJSONObject(j),i,j,null),l,5);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void addNode(final Node n,LinearLayout l,int padding)
	{
		// Converts dp to pixels, rounding to nearest: with density 3 and padding 25, the margin is
		// (int)(75 + 0.5) = 75 px.
		final float scale = getResources().getDisplayMetrics().density;
		RelativeLayout line=(RelativeLayout) getLayoutInflater().inflate(R.layout.edit_child,null);
		
		ImageView img=(ImageView)line.findViewById(R.id.image);
		// A missing icon leaves the image empty.
		if(n.img.length()>0){
			Support.loadImage(this, n.img, img);
		}
		LayoutParams lp=(LayoutParams) img.getLayoutParams();
		lp.leftMargin=(int) (padding * scale + 0.5f);
		img.setLayoutParams(lp);
		
		TextView text=(TextView)line.findViewById(R.id.ime);
		text.setText(n.name);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
		TextView date=(TextView)line.findViewById(R.id.duration);
		date.setText(n.duration);
		date.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller));
		// Rows whose visit duration is 00:00 show just the name.
		if(n.duration.equals("00:00")){
			date.setVisibility(View.GONE);
		}
		
		// The three buttons share one listener that tells them apart by id.
		OnClickListener edit=new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.odstrani){
					remove(n);
				}else{
					// Any id other than odstrani is gor or dol: gor steps −1, towards the start of
					// the day, and dol steps +1.
					move(n, v.getId()==R.id.gor ? -1 : 1);
				}
			}
		};
		int[] buttons={R.id.gor, R.id.dol, R.id.odstrani};
		for(int id : buttons){
			Button b=(Button)line.findViewById(id);
			// Sub-POIs move and go with their owner only.
			if(n.child){
				b.setVisibility(View.GONE);
			}else{
				b.setOnClickListener(edit);
			}
		}
		l.addView(line);
		l.addView(Support.getLine(this, -1));
		// Sub-rows follow their owner's row, each level indented 20 dp more, so a second-level sub
		// starts at 45 dp.
		for(Node sub : n.sublocations){
			addNode(sub,l,padding+20);
		}
	}
	
	JSONObject getDay(int day) throws JSONException
	{
		StorageApplication s= ((StorageApplication)getApplicationContext());
		// day is the 0-based index kept in the Node; reads always go to editPlan, never to
		// currentPlan.
		return s.editPlan.getJSONObject("data").getJSONArray("days").getJSONObject(day);
	}
	
	/**
	 * Swaps the POI with its neighbour in the day; at the day's edge nothing happens.
	 */
	public void move(Node n,int step)
	{
		try {
			JSONArray POI=getDay(n.day).getJSONArray("POIs");
			// k is the neighbour's index: order 0 with step −1 gives −1, and the last POI with
			// step +1 gives the length, so both return without a redraw.
			int k=n.order+step;
			if(k<0 || k>=POI.length()){
				return;
			}
			// The neighbour is held before the first put overwrites slot k; the two puts then swap
			// the whole POI objects, sub-POIs included.
			Object other=POI.get(k);
			POI.put(k, POI.get(n.order));
			POI.put(n.order, other);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rebuilding the Nodes gives every row the new order, so the next click acts on the right
		// index.
		setUpView();
	}
	
	public void remove(Node n)
	{
		try {
			JSONObject day=getDay(n.day);
			JSONArray POI=day.getJSONArray("POIs");
			// Copies every entry except the one at n.order, so later POIs shift down by one; the
			// owner's sub-POIs leave with it, since they live inside that entry.
			JSONArray left=new JSONArray();
			for(int i=0;i<POI.length();i++){
				if(i!=n.order){
					left.put(POI.get(i));
				}
			}
			// Only the POIs key is replaced; the rest of the day object stays as it was.
			day.put("POIs", left);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setUpView();
	}
	
	public void shraniPlan(View v)
	{
		StorageApplication s= ((StorageApplication)getApplicationContext());
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		try {
			JSONObject plan=s.editPlan.getJSONObject("data");
			// The trip is named by its tripId and sent with the app's language.
			params.add(new BasicNameValuePair("tripPlan", ""+plan.getInt("tripId")));
			params.add(new BasicNameValuePair("language", ""+s.language));
			JSONArray days=plan.getJSONArray("days");
			// One "day" per day, its POI ids in order; an emptied day sends "".
			for(int i=0;i<days.length();i++){
				JSONArray POI=days.getJSONObject(i).getJSONArray("POIs");
				String ids="";
				for(int j=0;j<POI.length();j++){
					ids+=(j>0?",":"")+POI.getJSONObject(j).getInt("POIid");
				}
				// The key "day" repeats once per day, so the days are told apart only by their
				// order in params; for POIs 4 and 2, the value is "4,2".
				params.add(new BasicNameValuePair("day", ids));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed plan sends nothing and leaves the edit in place.
			return;
		}
		JSON j= new JSON(this);
		// The reply comes back later through getResult under the name "save".
		j.fetchPost("save", "updateTripPlan", params);
	}
	
	@Override
	public void getResult(String name, JSONObject o) {
		// A failed save keeps the edit so it can be sent again.
		if(o==null){
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik),
	                Toast.LENGTH_SHORT).show();
		}else if(name=="save"){
			StorageApplication s= ((StorageApplication)getApplicationContext());
			// The reply becomes the current plan, and clearing editPlan makes the next editor
			// session copy that saved plan afresh.
			s.currentPlan=o;
			s.editPlan=null;
			// ProgramActivity.onResume redraws from the new plan.
			s.change=true;
			finish();
		}
	}
}
