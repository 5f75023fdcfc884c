/*
 * Process-wide state shared by the activities, which reach it by casting getApplicationContext().
 * It holds server addresses, login and profile fields, the settings flags, the language table and
 * current choice, and current trip data such as plans, saved places and ratings. cleanUp resets
 * trip state, cancels all notifications and detaches the location listener. logOff restores the
 * profile defaults and clears loaded, so the next StartActivity resume fetches profile and
 * settings again.
 */
package com.valmevex.e_tourist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class StorageApplication extends Application {
	
	
	String address="https://api.travel-app.example/";
	String routeAddress="https://maps.googleapis.com/maps/api/directions/json";
	boolean loaded=false;					//check if the profile is loaded (on program start)
	boolean prenosGovora=false;
	boolean prenosZnamenitosti=true;
	/**
	 * Stays -1 until setDefaultLanguage or the settings reply sets it.
	 */
	int language=-1;						//Guest - settings - izbran jezik iz nastavitev
	/**
	 * Applied by Support.setLocale only once a user is logged in or languageSet is true.
	 */
	String languageCode="en";
	boolean languageSet=false;
	/**
	 * Filled in StartActivity.onCreate and null before that.
	 */
	JSONArray langtable=null;
	JSONObject currentPlan=null;
	JSONObject editPlan=null;
	HashMap<Integer,JSONObject> savedPOIs=new HashMap<Integer,JSONObject>();	//Shranjene lokacije na aktualnem načrtu
	HashMap<Integer,Integer> userRating=new HashMap<Integer,Integer>();			//Ocene lokacij na aktualnem načrtu
	boolean ogledVTeku=false;
	HashMap <String, Drawable> savedImg=new HashMap<String,Drawable>();				//shranjene slike
	boolean change = false;
	boolean savedTrip = false;
	String user=null;						//null - uporabnik ni prijavljen
	String name="";							//Vsebina polja
	String email="";						//Vsebina polja
	int spol=0;								//Vsebina polja
	int age=0;								//Vsebina polja
	String naslov="";						//Vsebina polja
	int drzava=0;							//Vsebina polja
	int budget=1;
	boolean social=false;
	int education=1;
	ArrayList<Profile.Values> educations=new ArrayList<Profile.Values>();
	/**
	 * These defaults are the same ones logOff restores; the profile reply replaces both with
	 * strings in the device's short time format.
	 */
	String zacetekDneva="8:00";
	String konecDneva="19.00";
	boolean gibalneOmejitve=false;
	Transport singleTransport=null;
	ArrayList<Transport> transports=new ArrayList<Transport>();
	ArrayList<Transport> selectedTransport=new ArrayList<Transport>(); //shrani izbrana prevozna sredstva
	int lastLangPurpose=-2;							// Filter - checks if the language was already changed
	int lastLangTransport=-2;
	ArrayList<Transport> purpose=new ArrayList<Transport>();
	ArrayList<Transport> selectedPurpose=new ArrayList<Transport>(); //shrani izbrane namene
	String[] chosenNames=null;								//Preference - chosen
	Integer[] chosenId=null;								//Preference - chosen
	JSONObject locations=null;
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, PlacePickerActivity.Place> selected = new HashMap<Integer,PlacePickerActivity.Place>();		//Izbrani kraji
	ArrayList<Integer> visitedList=new ArrayList<Integer>();
	HashMap<String,Boolean> seen=new HashMap<String,Boolean>();
	boolean asked=false;
	int day=-1;
	MapActivity listener=null;			//sledi lokaciji
	boolean sendPopup=false;
	
	final int GPS_FREQUENCY_ACTIVE = 1000;
	final int NETWORK_FREQUENCY_PASSIVE = 60000;
	final int GPS_FREQUENCY_PASSIVE = 30000;
	
	
	LocationManager networkManager;
	LocationManager gpsManager;
	boolean vklopiGPS;
	int currentTrip;
	
	/**
	 * The maps and list are replaced with new instances, not cleared, so any code still holding
	 * the old references keeps their contents.
	 */
	public void cleanUp(){
		currentTrip=-1;
		currentPlan=null;
		editPlan=null;
		savedTrip = false;
		savedPOIs=new HashMap<Integer,JSONObject>();
		userRating=new HashMap<Integer,Integer>();
		visitedList=new ArrayList<Integer>();
		asked=false;
		day=-1;
		seen=new HashMap<String,Boolean>();
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
		// stop location updates
		if (listener != null) {
			if (networkManager != null)
				networkManager.removeUpdates(listener);
			if (gpsManager != null)
				gpsManager.removeUpdates(listener);
			listener = null;
		}

	}
	
	/**
	 * Resets only login and profile fields; trip state is handled by cleanUp, and the settings and
	 * language fields are left as they are.
	 */
	public void logOff(){
		user=null;
		name="";
		email="";
		spol=0;
		age=0;
		naslov="";
		drzava=0;
		social=false;
		budget=1;
		education=1;
		educations=new ArrayList<Profile.Values>();
		zacetekDneva="8:00";
		konecDneva="19.00";
		loaded=false;
	}
}
