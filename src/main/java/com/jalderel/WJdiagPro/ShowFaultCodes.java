/*
 * Builds the fault code list and a detail screen as views added at run time to two layouts
 * supplied by the caller. addFaultRow appends a tappable row per fault and records its code,
 * description and extra text in static arrays indexed by row. Tapping a row stores that index as
 * pickedFault and, for the Engine or Transmission category, posts a start message through
 * SaadaToast. showDetail later reads the picked entry, flips the ViewFlipper to child 6 and adds a
 * detail block. The clear methods hide rows and reset counters rather than remove views, and
 * because the arrays and counters are static, every instance shares one list.
 */
package com.jalderel.WJdiagPro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

class ShowFaultCodes extends Activity {

	static {
		// Runs once, when the class is first initialized, and loads the library behind
		// FaultDetailedMenyysJNI.
		System.loadLibrary("native-lib");
	}
	
	private Context context;
	private LinearLayout fcLayout;
	private LinearLayout detailedFcLayout;
	private ViewFlipper flipper;
	private SaadaToast toast = null;
	/**
	 * Set through setCategory; it decides which word a row tap sends.
	 */
	String category = "";
   	
	//BEGIN: fault codes display
	private static LinearLayout[] lFault = new LinearLayout[100];
	/**
	 * Rows from addSimpleRow, kept so clearDetailRows can hide them.
	 */
	private static LinearLayout[] lFaultDet = new LinearLayout[100];
	/**
	 * Parallel arrays: index i holds row i's view in lFault and its code, extra text and
	 * description.
	 */
	private static String[] sFaultNum = new String[100];
	private static String[] sFaultExtra = new String[100];
	private static String[] sFaultName = new String[100];
	/**
	 * Next free index in the row arrays, and also the view id given to the next row.
	 */
	private static int nFaultCount = 0;
	private static int nFaultDetCount = 0;
	private LinearLayout lFaultLayout;
	/**
	 * Index of the last tapped row; it stays 0 until a tap, so showDetail reads row 0 by default.
	 */
	private static int pickedFault = 0;
	public native void FaultDetailedMenyysJNI(int state);
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * Wrap-width label with start gravity, large text and 10 px side padding. Color.parseColor
	 * throws IllegalArgumentException on a malformed color string.
	 */
	private TextView createLeftLabel(String text, String color)
	{
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView tvFaultText = new TextView(context);
        tvFaultText.setLayoutParams(llp);
        tvFaultText.setGravity( Gravity.START );
        tvFaultText.setPadding(10, 1, 10, 1);
        // setTextAppearance(int) exists only from API 23; older devices need the Context overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	tvFaultText.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            tvFaultText.setTextAppearance(context,android.R.style.TextAppearance_Large);
        }
       tvFaultText.setTextColor(Color.parseColor(color));          // color of the text
       tvFaultText.setText(text);
       
       return tvFaultText;
	}
	
	/**
	 * Fills the row width with end gravity, so its text sits at the far edge beside a left label.
	 */
	private TextView createRightLabel(String text, String color)
	{
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView tvFaultText = new TextView(context);
        tvFaultText.setLayoutParams(llp);
        tvFaultText.setGravity( Gravity.END );
        tvFaultText.setPadding(10, 1, 10, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	tvFaultText.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            tvFaultText.setTextAppearance(context,android.R.style.TextAppearance_Large);
        }
       tvFaultText.setTextColor(Color.parseColor(color));          // color of the text
       tvFaultText.setText(text);
       
       return tvFaultText;
	}
	
	/**
	 * 5 px gray full-width line drawn under rows.
	 */
	private View createSeparator()
	{
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 5);
        View vSep = new View(context);
        vSep.setLayoutParams(llp);
        vSep.setBackgroundColor(Color.parseColor("#A9A9A9"));
       
       return vSep;
	}
	
	/**
	 * Same gray as the separator but 20 px tall; it closes each detail block.
	 */
	private View createSpacer()
	{
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 20);
        View vSep = new View(context);
        vSep.setLayoutParams(llp);
        vSep.setBackgroundColor(Color.parseColor("#A9A9A9"));
       
       return vSep;
	}
	
	ShowFaultCodes(Context context, LinearLayout fcLayout, LinearLayout detailedFcLayout, ViewFlipper flipper, SaadaToast toast)
	{
		this.context = context;
		this.fcLayout = fcLayout;
		this.detailedFcLayout = detailedFcLayout;
		this.flipper = flipper;
		this.toast = toast;
	}
	
	/**
	 * Adds a two-column line to the detail layout, dropping any column whose text is empty or a
	 * single space. The row is recorded in lFaultDet so clearDetailRows can hide it.
	 */
	void addSimpleRow(String leftTxt, String rightTxt)
	{
		LinearLayout mainFaultLayout = new LinearLayout(context);                                     //  main group
	    LinearLayout.LayoutParams mainLLp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    mainFaultLayout.setLayoutParams(mainLLp);
	    mainFaultLayout.setOrientation(LinearLayout.VERTICAL);
	    
		LinearLayout faultLayout = new LinearLayout(context);
		        
	    LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    faultLayout.setLayoutParams(llp1);
	    faultLayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    if (!("".equals(leftTxt) || " ".equals(leftTxt)))
	    {
	    	faultLayout.addView(createLeftLabel(leftTxt, "#FFFFFF"));
	    }
	    if (!("".equals(rightTxt) || " ".equals(rightTxt)))
	    {
	    	faultLayout.addView(createRightLabel(rightTxt, "#f38e18"));
	    }

	    mainFaultLayout.addView(faultLayout);
        mainFaultLayout.addView(createSeparator());
        
        lFaultDet[nFaultDetCount++] = mainFaultLayout;
        detailedFcLayout.addView(mainFaultLayout);
		
	}
	
	void addFaultRow(String faultCode, String faultDesc, String faultExtra)
	{
	    // Caps the list at 99 rows; further calls add nothing until clearFaultRows resets the
	    // count.
	    if (nFaultCount < 99)
	    {
		    LinearLayout faultLayout = new LinearLayout(context);
		    LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    faultLayout.setLayoutParams(llp0);
		    faultLayout.setOrientation(LinearLayout.HORIZONTAL);
		    
		    LinearLayout infoLayout = new LinearLayout(context);
		    LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    infoLayout.setLayoutParams(llp1);
		    infoLayout.setOrientation(LinearLayout.HORIZONTAL);
		    
		    LinearLayout linksLayout = new LinearLayout(context);
		    LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    linksLayout.setLayoutParams(llp2);
		    linksLayout.setOrientation(LinearLayout.VERTICAL);
		    
		    infoLayout.addView(createLeftLabel(faultCode, "#FFFFFF"));
		    infoLayout.addView(createRightLabel(faultDesc, "#FFFFFF"));
		    
		
		    // The view id is the row index, which the click listener uses to find the row's
		    // strings.
		    linksLayout.setId(nFaultCount);
		    linksLayout.setOnClickListener(faultClickListener);
		    linksLayout.addView(infoLayout);
	
		    if (!("".equals(faultExtra) || " ".equals(faultExtra)))
		    {
		    	linksLayout.addView(createRightLabel(faultExtra, "#FFFFFF"));
		    }
		    
		    linksLayout.addView(faultLayout);
	        linksLayout.addView(createSeparator());
	        
	        fcLayout.addView(linksLayout);
	        
	        lFault[nFaultCount] = linksLayout;
	        sFaultNum[nFaultCount] = faultCode;
	        sFaultName[nFaultCount] = faultDesc;
	        sFaultExtra[nFaultCount] = faultExtra;
	        nFaultCount++;
	    }
	    
	    return;
	}

	private View.OnClickListener faultClickListener = new View.OnClickListener() {
		   public void onClick(View view) {
			   // Kept so a later showDetail shows this row.
			   pickedFault = view.getId();
			   
			   char[] cfaultnum = sFaultNum[view.getId()].toCharArray();
			   // A code of five or more characters has its first character dropped, and the next
			   // four are split into two pairs; for "X1234" start is "12 34 ". Shorter codes, and
			   // any category other than the two below, send nothing.
			   if (cfaultnum.length>4) {
				   char[] bytes1 = {cfaultnum[1],cfaultnum[2]};
				   char[] bytes2 = {cfaultnum[3],cfaultnum[4]};
				   String start = String.valueOf(bytes1)+" "+String.valueOf(bytes2)+" ";
				   switch (category) {
					case "Engine":
						toast.sendStartFault(start, "MootorDiisel");
						break;
					case "Transmission":
						toast.sendStartFault(start, "KaiguKastDiisel");
						break;
				   }
			   }

		   }
	};
	
	/**
	 * Calls the native hook with 0, then switches the flipper to child 6. It stacks code and name,
	 * the extra text, texti, and then the soft and hard labels, skipping any that are blank, and
	 * ends the block with a spacer.
	 */
	void showDetail(String texti, String soft, String hard)
	{
		FaultDetailedMenyysJNI(0);
		flipper.setDisplayedChild(6);
		
	    LinearLayout faultLayout = new LinearLayout(context);                                     //  wrapInfo
	    LinearLayout infoLayout = new LinearLayout(context);                                      //  infoLayout
	    // Kept in a field so clearDetailRows can hide it; each call replaces it with the newest
	    // block.
	    lFaultLayout = new LinearLayout(context);                                     //  desc layout
	    
	    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    faultLayout.setLayoutParams(llp);
	    llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    infoLayout.setLayoutParams(llp);
	    llp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    lFaultLayout.setLayoutParams(llp);
	    faultLayout.setOrientation(LinearLayout.HORIZONTAL);
	    infoLayout.setOrientation(LinearLayout.HORIZONTAL);
	    lFaultLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    // Code on the first line, name on the second.
	    String codeAndName = sFaultNum[pickedFault] + "\r\n" + sFaultName[pickedFault];
	    faultLayout.addView(createLeftLabel(codeAndName, "#FFFFFF"));
	    
	    lFaultLayout.addView(faultLayout);
	    lFaultLayout.addView(createSeparator());
	    
	    if (!("".equals(soft) || " ".equals(soft)))
	    {
	    	infoLayout.addView(createLeftLabel(soft,"#f38e18"));
	    }
	    
	    if (!("".equals(hard) || " ".equals(hard)))
	    {
	    	infoLayout.addView(createRightLabel(hard, "#f38e18"));
	    }
	      
	    if (!("".equals(sFaultExtra[pickedFault]) || " ".equals(sFaultExtra[pickedFault])))
	    {
		    lFaultLayout.addView(createLeftLabel(sFaultExtra[pickedFault],"#FFFFFF"));
		    lFaultLayout.addView(createSeparator());
	    }

	    if (!("".equals(texti) || " ".equals(texti)))
	    {
		    lFaultLayout.addView(createLeftLabel(texti,"#FFFFFF"));
		    lFaultLayout.addView(createSeparator());
	    }
	    
	    lFaultLayout.addView(infoLayout);
	    lFaultLayout.addView(createSpacer());
	    
	    detailedFcLayout.addView(lFaultLayout);
	    
	    return;
	}
	
	/**
	 * Hides rather than removes the rows, so their views stay in fcLayout. New rows are appended
	 * after them and reuse indices from 0.
	 */
	void clearFaultRows()
	{
		for (int i=0; i<100 && i<nFaultCount; i++)
		{
			lFault[i].setVisibility(View.GONE);
		}
		nFaultCount = 0;
		
		return;
	}
	
	/**
	 * Hides every recorded simple row and the latest detail block, then restarts the detail count
	 * at 0.
	 */
	void clearDetailRows()
	{
		for (int i=0; i<100 && i<nFaultDetCount; i++)
		{
			lFaultDet[i].setVisibility(View.GONE);
		}
		nFaultDetCount = 0;
		// lFaultLayout is null until showDetail has run on this instance.
		if (lFaultLayout != null) lFaultLayout.setVisibility(View.GONE);
		
		return;
	}
	
}
