/*
 * Reuses a 24-hour time picker to pick days (hour wheel) and hours (minute wheel), then writes the
 * pair to a text field and to the host plan screen.
 */
package com.valmevex.e_tourist;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.TimePicker;

public class DayTimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
		public TextView field;
		/**
		 * Initial wheel values, which start at 0 unless set before the dialog is shown.
		 */
		int hour;
		int minute;
	    PlanActivity host;
		@Override 
	    public void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState); 
	        // Keeps the fragment, with its field and host references, across configuration
	        // changes.
	        setRetainInstance(true); 
	    } 
		
	    @Override 
	    public Dialog onCreateDialog(Bundle savedInstanceState) { 
	    	TimePickerDialog customDialog =  new TimePickerDialog(getActivity(), this, 
	        		hour, minute, true){
	        	boolean ignoreChange = false;
	        	@Override
	        	public void onTimeChanged(TimePicker view, int hour, int minute){
	        		// Setting the wheels below fires this method again, and the flag stops that
	        		// recursion.
	        		if(!ignoreChange){
	        			ignoreChange = true;
	        			updateDisplay(view, hour, minute);
	    	        	ignoreChange = false;
	        		}

	        		setTitle(view.getCurrentHour()+ " " + getString(R.string.dni) +", " + view.getCurrentMinute()+ " " + getString(R.string.ur));
	        	}
	        	private void updateDisplay(TimePicker timePicker, int hour, int minute){
	        		// For example, minute 30 becomes 23, minute 24 wraps to 0 and hour 23 wraps to
	        		// 0.
	        		if(hour == 23)
	        			hour = 0;
	        		if(minute == 24)
	        			minute = 0;
	        		else if(minute > 23)
	        			minute = 23;
	        		timePicker.setCurrentHour(hour);
	        		timePicker.setCurrentMinute(minute);
	        	}
	        };
	        customDialog.setTitle(hour + " " + getString(R.string.dni) +", " + minute + " "+getString(R.string.ur));
	        return customDialog;
		}
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			field.setText(hourOfDay + " " + getString(R.string.dni) +", " + minute + " "+getString(R.string.ur));
			// field and host must be set before the dialog is shown.
			host.numDays = hourOfDay;
			host.numHours = minute;
		}
}
