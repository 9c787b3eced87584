package com.galsaza.utils.lighting;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeFilter implements InputFilter {
	
	 private int min, max;
	 
	 public NumberRangeFilter(int min, int max) {
		 this.min = min;
		 this.max = max;
	 }
	 
	 @Override
	 public CharSequence filter(CharSequence source, int start, int end,
	   Spanned dest, int dstart, int dend) {
	  try {
	   // The candidate is the existing text with the edited span replaced by the typed text, e.g. "1" + "5" gives 15.
	   int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
	     + source.subSequence(start, end).toString()
	     + dest.subSequence(dend, dest.length()).toString());
	   if (isInRange(min, max, input))
	    return null;
	  } catch (NumberFormatException nfe) { }
	  // Returning "" rejects the edit; null accepts it. Non-numeric or out-of-int input is
	  // rejected.
	  return "";
	 }
	    
	 private boolean isInRange(int a, int b, int c) {
	  // Inclusive at both ends, and min and max may come in either order, so (10, 1) accepts 5.
	  return b > a ? c >= a && c <= b : c >= b && c <= a;
	 }
	}
