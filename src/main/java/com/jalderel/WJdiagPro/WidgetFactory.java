/*
 * Creates styled views in code: checkboxes, text views and buttons with large text in a set color,
 * plus gray dividers. Each view is built on the Context passed to the constructor. Callers attach
 * listeners and add the views to their own layouts.
 */
package com.jalderel.WJdiagPro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WidgetFactory extends MainActivity
{	
	private Context context;
	/**
	 * Two thirds of the display width in pixels, read once when the class loads. Multiplying
	 * before dividing keeps precision: a 1080 px screen gives 720 and a 1000 px screen gives 666.
	 */
	private static int maxTextWidth = 2*Resources.getSystem().getDisplayMetrics().widthPixels/3;
	
	WidgetFactory(Context c) {
		this.context = c;
	}

	/**
	 * val is unboxed by setChecked, so a null value throws NullPointerException.
	 */
	public CheckBox createCheckBox(String text, Boolean val)
	{	
		String align =  "     "+text;
		
	    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		CheckBox cv = new CheckBox(context);
       
	    cv.setLayoutParams(llp);
	    // From API 17, right-to-left layout direction puts the box after the text. Older versions
	    // start-align the text and prefix it with five spaces instead.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	cv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	    	cv.setGravity(Gravity.END);
	    	cv.setText(text);
	    } else {
        	cv.setGravity( Gravity.START );
        	cv.setText(align);
        }
        cv.setPadding(10, 1, 20, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	cv.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
    		cv.setTextAppearance(context,android.R.style.TextAppearance_Large);
        }
        cv.setTextColor(Color.parseColor("#ffffff"));      // color of the text

        cv.setChecked(val);

        
       return cv;
	}

	
	/**
	 * horizontalPadding and verticalPadding are in pixels. Only Gravity.START gives a wrap width;
	 * any other gravity, including Gravity.LEFT, fills the parent width.
	 */
	public TextView createTextView(String text, String color, int gravity, int horizontalPadding, int verticalPadding)    // only TextView without listener !
	{		
        LinearLayout.LayoutParams llp;
        if (gravity == Gravity.START) {
            llp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        TextView tv = new TextView(context);
        tv.setLayoutParams(llp);
        tv.setGravity(gravity);
        tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Text longer than maxTextWidth wraps onto further lines.
        tv.setMaxWidth(maxTextWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           	tv.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
    		tv.setTextAppearance(context,android.R.style.TextAppearance_Large);
        }
       tv.setTextColor(Color.parseColor(color));          // color of the text
       tv.setText(text);
       
       return tv;
	}
	
	/**
	 * Returns a button with large text in the given color; the caller sets its listener.
	 */
	public Button createButton(String text, String color, int gravity, int horizontalPadding, int verticalPadding)    // only Button without listener !
	{		
        LinearLayout.LayoutParams llp;
        if (gravity == Gravity.START) {
            llp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        
        Button bv = new Button(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           	bv.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
        	bv.setTextAppearance(context,android.R.style.TextAppearance_Large);
        }
       bv.setTextColor(Color.parseColor(color));          // color of the text
       bv.setText(text);
       
       return bv;
	}
	
	/**
	 * size is the divider height in pixels; the divider spans the parent width in gray.
	 */
	public View createDivider(int size)
	{
	      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, size);
	      View vsep = new View(context);
	      vsep.setLayoutParams(llp);
	      vsep.setBackgroundColor(Color.parseColor("#A9A9A9"));
		return vsep;
		
	}
	
	
} // End of WidgetFactory
