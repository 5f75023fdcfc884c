package com.valmevex.e_tourist;

/**
 * The time dialog under the name the plan screen uses for the start time.
 */
public class TimePickerFragment extends TimeDialog{
}
