/*
 * Static helpers used across the screens. It builds thin divider views, reads an hour or minute
 * out of a local short-time string, and cuts a comma list after n items. It also loads images
 * through a cache kept in StorageApplication.savedImg, applies a typeface through a view tree, and
 * applies the stored language to the app resources.
 */
package com.valmevex.e_tourist;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Support {

	
	
	private static Typeface robotoTypeFace;
	
	/**
	 * A color of -1 keeps the grey default; any other value is used as one gray level for red,
	 * green and blue. The height is 0.5 dp rounded: density 2.0 gives 1.5, which becomes 1 px, and
	 * density 3.0 gives 2 px.
	 */
	public static View getLine(Context c,int color){
		
		// line height of 0.5 dp, converted to pixels
		final float scale = c.getResources().getDisplayMetrics().density;
		
		View v= new View(c);
		v.setBackgroundColor(Color.rgb(90, 90, 90));
		if (color!=-1){
			v.setBackgroundColor(Color.rgb(color, color, color));
		}
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (0.5f * scale + 0.5f)));
		return v;
	}
	
	/**
	 * field is a Calendar constant; with a 24-hour short format, "19:00" and HOUR_OF_DAY give 19.
	 * The result is -1 when the text does not parse in the device's short format.
	 */
	public static int getFromString(String time,int field){
		
		DateFormat sdfT= SimpleDateFormat.getTimeInstance(DateFormat.SHORT);							//get local format
		
		int value=-1;
		try {
			sdfT.parse(time);
			Calendar c = sdfT.getCalendar();
			value=c.get(field);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Example: "a,b,c,d" with ammount 2 gives "a,b..."; with fewer commas than ammount, or ammount
	 * 0, the text comes back unchanged.
	 */
	public static String getFirstElements(String tipi,int ammount){
		int n=tipi.length();
		int found=0;
		for (int i=0;i<n;i++)
			if (tipi.charAt(i)==','){
				found+=1;
				if (found==ammount){
					tipi=tipi.substring(0, i).concat("...");
					break;
				}
			}
		return tipi;
	}
	
	
	public static void loadImage(Context ctx, String url, ImageView img){
		StorageApplication s=(StorageApplication) ctx.getApplicationContext();
		// A cached drawable is shown at once; otherwise an ImageLoader task is started with the
		// context, address and target view.
		if (s.savedImg.containsKey(url)){
			img.setImageDrawable(s.savedImg.get(url));
			return;
		}
		ImageLoader loader=new ImageLoader();
		loader.cxt=ctx;
		loader.imgAddress=url;
		loader.img=img;
		loader.execute(new ArrayList[]{null});
	}
	
    public void setRobotoFont(Context context, View view) {
        if (robotoTypeFace == null) {
            robotoTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }

        setFont(view, robotoTypeFace);
    }

    /**
     * Recurses into every ViewGroup; only TextView leaves, which include Buttons, get the
     * typeface.
     */
    private static void setFont(View view, Typeface robotoTypeFace) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setFont(((ViewGroup) view).getChildAt(i), robotoTypeFace);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(robotoTypeFace);
        }
    }
	
    public static void setLocale(Context c){
    	StorageApplication s=(StorageApplication) c.getApplicationContext();
    	// Guests who have no language set keep the system locale.
    	if (s.user != null || s.languageSet){
    		Resources res = c.getResources();
    		DisplayMetrics dm = res.getDisplayMetrics();
    		Configuration conf = res.getConfiguration();
    		conf.locale = new Locale(s.languageCode);
    		// This changes the app's shared resources, so only views inflated afterwards pick up
    		// the new strings; that is why callers run it before setContentView.
    		res.updateConfiguration(conf, dm); 	
    	}

    }
}
