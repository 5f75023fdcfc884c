package com.valmevex.e_tourist;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Picks a time of day and writes it into field in the short time format the callers parse back.
 */
public class TimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
		public TextView field;
		boolean first = true;
		int hour;
		int minute;
		@Override 
	    public void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState); 
	        setRetainInstance(true); 
	    } 
		
	    @Override 
	    public Dialog onCreateDialog(Bundle savedInstanceState) { 
	    	// Without a previous value the dialog opens on the current time.
	    	if(first){
	    		Calendar c = Calendar.getInstance();
	    		hour = c.get(Calendar.HOUR_OF_DAY);
	    		minute = c.get(Calendar.MINUTE);
	    	}
	        return new TimePickerDialog(getActivity(), this, hour, minute, true);
		}
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			field.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime()));
		}
}
