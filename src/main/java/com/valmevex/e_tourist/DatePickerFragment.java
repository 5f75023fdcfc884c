/*
 * Shows a date picker and, when a date is set, writes it into the field TextView, which the caller
 * must assign before the dialog opens. Because the instance is retained, field and the stored day,
 * month and year outlive a rotation of the activity.
 */
package com.valmevex.e_tourist;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Picks a date and writes it into field in the default date format the callers parse back.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
		public TextView field;
		boolean first = true;
		int day;
		int month;
		int year;
		@Override 
	    public void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState); 
	        setRetainInstance(true); 
	    } 
		
	    @Override 
	    public Dialog onCreateDialog(Bundle savedInstanceState) { 
	    	// Without a previous value the dialog opens on today.
	    	if(first){
	    		Calendar c = Calendar.getInstance();
	    		day = c.get(Calendar.DAY_OF_MONTH);
	    		// Calendar months run from 0 to 11, the same range DatePickerDialog takes, so the
	    		// value passes through unshifted.
	    		month = c.get(Calendar.MONTH);
	    		year = c.get(Calendar.YEAR);
	    	}
	        return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// Only the date is replaced; the time of day stays the current one, which the
			// date-only format below leaves out.
			c.set(year, month, day);
			field.setText(DateFormat.getDateInstance().format(c.getTime()));
		}
}
