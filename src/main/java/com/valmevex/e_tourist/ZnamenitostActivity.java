/*
 * Shows one point of interest: the "id" extra is looked up in StorageApplication.savedPOIs, and on
 * a miss a "location" request is sent whose reply reaches getResult, is cached and is handed to
 * makePOI to build the page. hiarchy turns the nested POIdescription JSON into collapsible
 * sections of WebViews whose headers are toggled by listener. A comments dialog loads its list
 * through a "comments" request and can post a new comment. Speech clips play through one
 * MediaPlayer at a time under a wake lock. onPause sends the user's rating and visited state, but
 * only once POIloaded shows the page was built.
 */
package com.valmevex.e_tourist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZnamenitostActivity extends Activity implements CallBack{
	/**
	 * isVisited seeds from visitedList in makePOI and is read by onPause. loading blocks a second
	 * comments request until getResult answers. POIloaded is false while the loading layout is
	 * shown.
	 */
	boolean isVisited=false, loading=false, POIloaded=false;
	/**
	 * Last comments dialog opened; getResult fills it only while it is still showing.
	 */
	AlertDialog dialog;
	/**
	 * id is the POI being shown, and tripId is copied from StorageApplication.currentTrip; both go
	 * into every request this activity posts.
	 */
	int id, tripId;
	/**
	 * Speech icon whose MediaPlayer is active, so starting another clip or pausing can stop it
	 * first.
	 */
	ImageView currentlyPlaying;
	PowerManager pm;
	/**
	 * Acquired once per started clip and released once per stopSound, keeping acquire and release
	 * paired.
	 */
	WakeLock wl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Support.setLocale(this);
		// On a cache hit findPOI builds the page right away, before the wake lock below exists; wl
		// is only touched when a clip plays.
		findPOI(getIntent().getExtras());
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen from sleeping while a clip plays.
		wl = this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	}
	@Override
	public void onNewIntent(Intent i){
		findPOI(i.getExtras());
	}
	public void findPOI(Bundle bundle){
		StorageApplication s = (StorageApplication)getApplicationContext();
		setContentView(R.layout.place_loading);
		// Reset so onPause posts nothing while only the loading layout is on screen.
		POIloaded=false;
		id = bundle.getInt("id");
		tripId = s.currentTrip;
		// The user and language parameters are only added when set; a language of -1 means no
		// language is chosen.
		if(!s.savedPOIs.containsKey(id)){
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			if(s.user!=null)
				params.add(new BasicNameValuePair("user",s.user));
			params.add(new BasicNameValuePair("POI",id+""));
			if(s.language!=-1)
				params.add(new BasicNameValuePair("language",s.language+""));
			// The reply comes back through getResult under the name "location", which caches it
			// and calls makePOI.
			new JSON(this).fetchPost("location","getPOIdata",params);
		}
		else
			makePOI(s.savedPOIs.get(id));
	}
	/**
	 * Appends to l this level's description WebView and then one header, hidden container and
	 * separator per entry of POIsubDescription, recursing into each container with level+1. Only
	 * level 0 also adds the extra-properties section built from info.
	 */
	public void hiarchy(JSONObject description, LinearLayout l, int level, String info) throws JSONException{
		StorageApplication s = (StorageApplication)getApplicationContext();
		
		// Pixel margins are dp times density, rounded: at density 2.0, 7f*2+0.5 = 14.5 gives 14
		// px. The 15dp indent at density 1.5 truncates 22.5 to 22 px.
		float scale = getResources().getDisplayMetrics().density;
		try{ // ce manjka opis
			setDescription(description.getString("POIdescriptionText"),l);
		}
		catch(Exception e){
			setDescription("<p>"+getString(R.string.ni_opisa)+"</p>",l);
		}
		//dodatne lastnosti v html-ju
		if(level==0){
			// The extra-properties header never plays speech, so its icon is removed outright.
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			//dodatne lastnosti	
			RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(R.layout.znamenitost_child, null);
			
			View v = Support.getLine(this, Color.WHITE);
			LayoutParams lp = (LayoutParams) v.getLayoutParams();
			lp.topMargin = (int) (7f * scale + 0.5f);
			lp.bottomMargin = (int) (7f * scale + 0.5f);
			v.setLayoutParams(lp);
			
			l.addView(line);
			l.addView(ll);
			l.addView(v);
			
			ll.setPadding((int) (15f * scale), 0,0,0);
			ll.setVisibility(View.GONE);
			
			ImageView img = (ImageView) line.findViewById(R.id.img);
			
			line.removeView(img);
			
			TextView t = (TextView) line.findViewById(R.id.txt);
			t.setTag(R.id.container, ll);
			String title = getString(R.string.dodatne_lastnosti);
			t.setTag(R.id.text, title);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texttitle));
			
			setDescription("<p>"+info+"</p>",ll);
			t.setText(title+" ("+getString(R.string.vec)+")");
			t.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener(v);
					
				}
			});
		}
		
		// A missing or malformed POIsubDescription throws into the empty catch, so a leaf simply
		// ends with its description.
		try{
			
			JSONArray sub = description.getJSONArray("POIsubDescription");
			for(int i = 0; i<sub.length(); i++){
				JSONObject subDesc = sub.getJSONObject(i);
				String title = subDesc.optString("POIdescriptionTitle");
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				//dodatne lastnosti	
				RelativeLayout line = (RelativeLayout) getLayoutInflater().inflate(R.layout.znamenitost_child, null);
				
				View v = Support.getLine(this, Color.WHITE);
				LayoutParams lp = (LayoutParams) v.getLayoutParams();
				lp.topMargin = (int) (7f * scale + 0.5f);
				lp.bottomMargin = (int) (7f * scale + 0.5f);
				v.setLayoutParams(lp);
				
				l.addView(line);
				l.addView(ll);
				// No separator follows the last subsection.
				if(i!=sub.length()-1)
					l.addView(v);
				
				ll.setPadding((int) (15f * scale), 0,0,0);
				ll.setVisibility(View.GONE);
				
				ImageView img = (ImageView) line.findViewById(R.id.img);
				String speech = subDesc.optString("POIdescriptionSpeech");
				// The icon keeps the speech URL in the name tag and a null image tag, the idle
				// state togglePlay checks for.
				if(s.prenosGovora && speech.length()>0){
					img.setTag(R.id.image, null);
					img.setTag(R.id.name,speech);
				}
				else
					line.removeView(img);
				// The icon is also removed when this subsection has no POIsubDescription array of
				// its own, so leaf sections show no speech icon.
				try{
					subDesc.getJSONArray("POIsubDescription");
				}
				catch(Exception e){
					line.removeView(img);
				}
				TextView t = (TextView) line.findViewById(R.id.txt);
				t.setTag(R.id.container, ll);
				t.setTag(R.id.text, title);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texttitle));
				
				// The recursive call fills ll, the collapsed container, so deeper levels only
				// appear after their header is tapped.
				hiarchy(subDesc,ll,level+1,"");
				t.setText(title+" ("+getString(R.string.vec)+")");
				t.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listener(v);
						
					}
				});
			}
		}
		catch(Exception e){
			
		}
	}
	/**
	 * The header carries its container and bare title as tags. Each tap flips the container
	 * between GONE and VISIBLE and relabels the header with the manj or vec suffix.
	 */
	public void listener(View v){
		LinearLayout ll = (LinearLayout) v.getTag(R.id.container);
		String title = (String) v.getTag(R.id.text);
		if(ll.getVisibility()==View.GONE){
			ll.setVisibility(View.VISIBLE);
			((TextView)v).setText(title+" ("+getString(R.string.manj)+")");
		}
		else{
			((TextView)v).setText(title+" ("+getString(R.string.vec)+")");
			ll.setVisibility(View.GONE);
		}
	}
	@SuppressLint("NewApi")
	public void setDescription(String text, LinearLayout l) throws JSONException{
        WebView w = new WebView(this);
        // Links go to an external viewer, and only http and https URLs are passed on.
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url!=null){
                	if(url.startsWith("http://") || url.startsWith("https://"))
                		view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

            // Returning true for every URL means the WebView itself never navigates away from the
            // description.
            return true;
            }
        });
        // The stylesheet is resolved against the asset base URL given to loadDataWithBaseURL
        // below.
        text="<link rel=\"stylesheet\" type=\"text/css\" href=\"whiteText.css\" />"+text;
        // From Honeycomb on, the view renders in software on a black background; older versions
        // get a transparent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            w.setBackgroundColor(Color.BLACK);
            
        }
        else
        	w.setBackgroundColor(Color.TRANSPARENT);
        w.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null);
		l.addView(w);
        
	}
	public void odpriKomentarje(View v){
		StorageApplication s = (StorageApplication)getApplicationContext();
		// A new request starts only when none is pending and no comments dialog is open, so
		// repeated taps don't stack dialogs.
		if(!loading && (dialog==null || !dialog.isShowing())){
			//pridobi komentarje
			loading=true;
			JSON j = new JSON(this);
			if(s.language!=-1)
				j.fetch("comments","getPOIcomments?POI="+id+"&language="+s.language);
			else
				j.fetch("comments","getPOIcomments?POI="+id);
			
			// The dialog is shown at once with its progress view, and getResult removes that view
			// and adds the comments when "comments" arrives.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			 
			View view = getLayoutInflater().inflate(R.layout.comments, null);			
			alertDialogBuilder.setTitle(getString(R.string.komentarji)).setView(view);
	
			AlertDialog alertDialog = alertDialogBuilder.create();
			dialog = alertDialog;
			Button send = (Button) view.findViewById(R.id.poslji);
			
			// The send button keeps its dialog and input field as tags so the click handler needs
			// no outer references.
			send.setTag(R.id.parent, alertDialog);
			send.setTag(R.id.container, view.findViewById(R.id.tvojKomentar));
			if(s.user!=null){
				send.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						StorageApplication s = (StorageApplication)getApplicationContext();
						EditText t = (EditText) v.getTag(R.id.container);
						// This finds the rating bar in the activity's own page, so the page's user
						// rating goes with the comment.
						RatingBar r = (RatingBar) findViewById(R.id.rating);
						
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("POI",id+""));
						params.add(new BasicNameValuePair("comment",t.getText().toString()));
						params.add(new BasicNameValuePair("user",s.user));
						// A rating of 0 means none was given and is left out, while 3.0 is sent as
						// "3".
						if(r.getRating()>0)
							params.add(new BasicNameValuePair("rating",(int)r.getRating()+""));
						AlertDialog ad = (AlertDialog) v.getTag(R.id.parent);
						
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						Toast.makeText(getApplicationContext(), getString(R.string.komentar_poslan), Toast.LENGTH_SHORT).show();
						ad.dismiss();
						// The reply arrives under "submitComments", which getResult ignores.
						new JSON((CallBack) v.getContext()).fetchPost("submitComments", "updatePOIvisit", params);
					}
				});
			}
			else{
				EditText edit = (EditText) view.findViewById(R.id.tvojKomentar);
				edit.setText(getResources().getString(R.string.registracija_komentar));
				edit.setEnabled(false);
			}
			alertDialog.show();
		}
		//na getResult() 
	}
	public void toggleExtended(View v){
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearZnamenitostH);
		if(ll.getVisibility()==View.GONE){
			ll.setVisibility(View.VISIBLE);
		}
		else{
			ll.setVisibility(View.GONE);
		}
	}
	public void togglePlay(View v){
		ImageView i = (ImageView) v;
		// A null image tag means idle; while playing it holds the MediaPlayer that stopSound later
		// stops and releases.
		if(i.getTag(R.id.image)==null){
			i.setImageResource(R.drawable.stop);
			if(currentlyPlaying!=null)
				stopSound(currentlyPlaying);
			Uri url = Uri.parse(((String)i.getTag(R.id.name)).replace("https", "http"));
			MediaPlayer mp = MediaPlayer.create(v.getContext(), url);
			// null when the stream can't be reached or prepared: nothing plays
			if(mp==null){
				i.setImageResource(R.drawable.sound);
				Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik), Toast.LENGTH_SHORT).show();
				return;
			}
			mp.setLooping(false);
			mp.start();
			currentlyPlaying = i;
			// Paired with the release in stopSound.
			wl.acquire();
			i.setTag(R.id.image, mp);
		}
		else
			stopSound(i);
	}
	public void stopSound(ImageView i){
		MediaPlayer mp = (MediaPlayer) i.getTag(R.id.image);
		i.setTag(R.id.image,null);
		i.setImageResource(R.drawable.sound);
		mp.stop();
		mp.release();
		wl.release();
		currentlyPlaying=null;
	}
	@Override
	public void onPause(){
		super.onPause();
		// Any clip is stopped first. The rating is cached in userRating so makePOI can restore it
		// the next time the POI is opened.
		if(POIloaded){
			if(currentlyPlaying!=null)
				stopSound(currentlyPlaying);
			StorageApplication s = (StorageApplication)getApplicationContext();
			RatingBar bar = (RatingBar) findViewById(R.id.rating);
			s.userRating.put(id, (int)bar.getRating());
			// With a rating and a logged-in user, one request carries both the rating and the
			// visited flag. Otherwise only a visited POI is reported, as True.
			if(bar!=null && bar.getRating()>0 && s.user!=null){
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("POI",id+""));
				params.add(new BasicNameValuePair("user",s.user+""));
				params.add(new BasicNameValuePair("rating",(int)bar.getRating()+""));
				params.add(new BasicNameValuePair("tripPlan",tripId+""));
				if(isVisited)
					params.add(new BasicNameValuePair("isVisited","True"));
				else
					params.add(new BasicNameValuePair("isVisited","False"));
				new JSON(this).fetchPost("submitComments", "updatePOIvisit", params);
			}
			else if(isVisited){
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("POI",id+""));
				params.add(new BasicNameValuePair("tripPlan",tripId+""));
				params.add(new BasicNameValuePair("isVisited","True"));
				new JSON(this).fetchPost("updateVisited", "updatePOIvisit", params);
			}
		}
	}
	public void nisemOgledal(View v){
		StorageApplication s = (StorageApplication)getApplicationContext();
		isVisited=false;
		// Both buttons stay on the page: this one hides itself and konec comes back. The change is
		// posted at once rather than left to onPause.
		s.visitedList.remove(s.visitedList.indexOf(id));
		v.setVisibility(View.GONE);
		Button b = (Button) findViewById(R.id.konec);
		b.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("POI",id+""));
		params.add(new BasicNameValuePair("tripPlan",tripId+""));
		params.add(new BasicNameValuePair("isVisited","False"));
		new JSON(this).fetchPost("updateVisited", "updatePOIvisit", params);
	}
	/**
	 * finish leads to onPause, which posts the visited state set here.
	 */
	public void zeOgledal(View v){
		StorageApplication s = (StorageApplication)getApplicationContext();
		s.visitedList.add(id);
		isVisited=true;
		finish();
	}
	@Override
	public void getResult(String name, JSONObject o) {
		StorageApplication s = (StorageApplication)getApplicationContext();

			// Clearing loading even when the dialog was closed lets the user open comments again.
			if(name=="comments"){
				loading=false;
				if(o==null)
					Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik), Toast.LENGTH_SHORT).show();
				else{
					if(dialog!=null && dialog.isShowing()){
						LayoutInflater inflater = getLayoutInflater();
						RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.comments_container);
						View progress = dialog.findViewById(R.id.progressContainer);
						container.removeView(progress);
						try{
							JSONArray comments = o.getJSONArray("data");
							LinearLayout l = (LinearLayout)dialog.findViewById(R.id.linearComment);
							for(int i = 0; i<comments.length(); i++){
								JSONObject comment = comments.getJSONObject(i);
								String user = comment.optString("userName");
								int rating = comment.optInt("rating");
								String text = comment.optString("comment");
								View v = inflater.inflate(R.layout.comment, null);
								TextView txt = (TextView) v.findViewById(R.id.textComment);
								txt.setText(text);
								TextView username = (TextView) v.findViewById(R.id.username);
								username.setText(user);
								RatingBar r = (RatingBar) v.findViewById(R.id.rating);
								r.setRating(rating);
								// A comment without a rating gets optInt's 0 and its stars are
								// hidden.
								if(rating==0)
									r.setVisibility(View.GONE);
								l.addView(v);
							}
							
						}
						catch(Exception e){
						}
						
					}
				}
			}
			// Without POI data the page can't be built, so the activity closes.
			if(name=="location"){
				if(o==null){
					Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik), Toast.LENGTH_SHORT).show();
					finish();
				}
				else{
					// Cached under the requested id, so the next findPOI for that id skips the
					// network.
					s.savedPOIs.put(id, o);
					makePOI(o);
				}
			}
	}
	public void makePOI(JSONObject o){
		setContentView(R.layout.znamenitost);
		StorageApplication s = (StorageApplication)getApplicationContext();
		try {
			JSONObject data = o.getJSONObject("data");
			// Each required key throws when missing, which skips the rest of the build and shows
			// the server error toast below.
			String duration = data.getString("POIvisitDuration");
			int rating = data.getInt("POIrating");
			id = data.getInt("POIid");
			String ime = data.getString("POIname");
			// POItype is optional and stays empty when absent.
			String type = "";
			try{
				type = data.getString("POItype");
			}
			catch(JSONException e){}
			String info = data.getString("POIinfo");
			String address = data.getString("POIaddress");
			JSONObject description = data.getJSONObject("POIdescription");
			Button bb = (Button) findViewById(R.id.komentarji);
			bb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller));
			Button b = (Button) findViewById(R.id.konec);
			Button b2 = (Button) findViewById(R.id.konec2);
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller));
			b2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smaller));
			// Exactly one of konec and konec2 stays visible, depending on whether this POI is
			// already marked visited; isVisited starts from that mark, so onPause keeps it.
			isVisited = s.visitedList.contains(id);
			if(isVisited)
				b.setVisibility(View.GONE);
			else
				b2.setVisibility(View.GONE);
			
			ImageView img = (ImageView) findViewById(R.id.img);
			try{
				String speech = description.getString("POIdescriptionSpeech");
				if(s.prenosGovora && speech.length()>0){
					img.setTag(R.id.image, null);
					img.setTag(R.id.name,speech);
				}
				else
					((RelativeLayout)img.getParent()).removeView(img); 
			}
			catch(Exception e){
				((RelativeLayout)img.getParent()).removeView(img);
			}
			setTitle(ime);
			TextView adressV = (TextView) findViewById(R.id.adress);
			adressV.setText(address);
			TextView tipV = (TextView) findViewById(R.id.tipZnamenitosti);
			tipV.setText(type);
			TextView timeV = (TextView) findViewById(R.id.timeZ);
			// This keeps the first five characters, e.g. "01:30:00" gives "01:30", and "00:00"
			// hides the row. A duration shorter than five characters throws, and the catch below
			// stops building the page and says so.
			timeV.setText(getResources().getString(R.string.trajanje)+": "+duration.substring(0, 5));
			if(duration.substring(0, 5).equals("00:00"))
				timeV.setVisibility(View.GONE);
			RatingBar r = (RatingBar) findViewById(R.id.rating);
			r.setRating(0);
			r.setStepSize(1);
			// A rating cached by onPause wins over the server's UserRating, which is only read for
			// a logged-in user. A missing UserRating also ends in the catch below.
			if(s.userRating.containsKey(id))
				r.setRating(s.userRating.get(id));
			else if(s.user!=null){
				int userRating = data.getInt("UserRating");
				r.setRating(userRating);
			}
			RatingBar ratingZ = (RatingBar) findViewById(R.id.ratingZ);
			ratingZ.setRating(rating);
			
			LinearLayout l = (LinearLayout)findViewById(R.id.linearZnamenitost);
			hiarchy(description,l, 0, info);
			// Set only after a full build, so a failed build leaves onPause inert.
			POIloaded=true;
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.napaka_streznik), Toast.LENGTH_SHORT).show();
		}
	}
}
