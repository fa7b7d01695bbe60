/*
 * Builds vehicle test screens inside rootLayout: per-cylinder rpm and fuel, maximum values,
 * injector settings, a pinion-factor editor, actuator tests and adaptive tests. Each screen is a
 * fresh vertical container that replaces the previous one by hiding it. Its int code is recorded
 * in menuState, which goBack, setMessage and DelayTimer read to choose the next menu and the
 * request to send. Requests go out by constructing MootorDiisel, KaiguKastDiisel or Jvark objects
 * with a numeric code. Reply strings are decoded by the native methods into text for the shared
 * valueViews array. The live-data screen starts a PollThread that repeats a request until
 * updateLiveData flags a reply, and leaving that screen starts a DelayTimer that stops the polling
 * and sends a closing request.
 */
package com.jalderel.WJdiagPro;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds one visible screen at a time in container. Hidden containers are set to GONE but stay
 * children of rootLayout, since no code here removes them.
 */
public class MootorDiiselTests extends MainActivity {

    private BT bluetooth = null;
    private Abi protocol = null;

    /**
     * Screen codes used here: 0 for a menu, 1 live data, 2 injector screen, 4 maximum values, 5
     * pinion factor, 31 to 39 actuator tests and 62 to 65 adaptive tests. setMessage and goBack
     * also test for 61.
     */
    private int menuState;

    private Context context = null;
    private SaadaToast toast = null;

    /**
     * Computed once when the class loads, as two thirds of the system display width with integer
     * division. For example, 1080 px gives 2160 / 3 = 720.
     */
    private static int contentWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 2 / 3;

    private LinearLayout container;
    private LinearLayout rootLayout;

    private WidgetFactory widgets = null;
    /**
     * Shared by every screen, and each screen gives the slots its own meaning: live data uses 0 to
     * 10, maximum values 0 to 2, pinion factor 0 and injectors 0 to 4. A write is only meaningful
     * after the screen that filled those slots was built.
     */
    private TextView[] valueViews = new TextView[20];
    private TextView messageView = null;

    /**
     * Raw per-injector states, which the buttons cycle within 0 to 2. They are replaced by decoded
     * values in showInjectorScreen and passed to ILsaadaJNI when Change is tapped.
     */
    private int injector1 = 1;
    private int injector2 = 1;
    private int injector3 = 1;
    private int injector4 = 1;
    private int injector5 = 1;

    /**
     * Current pinion factor. The step buttons keep it within 512 to 767 once it is inside that
     * range, and showAbsScreen overwrites it with the decoded reply.
     */
    private int pinionFactor = 700;

    private MootorDiisel activeTest = null;
    private PollThread pollThread = null;
    /**
     * Cleared by PollThread before each request and set by updateLiveData when a reply is shown.
     * It is volatile so the polling thread sees a write made on another thread. It is static, so
     * one flag is shared by all instances.
     */
    private static volatile boolean rpmReceived = false;

    private KaiguKastDiisel activeKaiguTest = null;

    /**
     * Receives the text from setMessage instead of messageView only while menuState is 61.
     */
    EditText inputField = null;

    /**
     * Decoders that turn a reply string into display text, or into an int for the injector and
     * pinion values. ILsaadaJNI and AbsPfSaveJNI go the other way and build request strings from
     * those values.
     */
    public native String AverageRpmJNI(String reply);
    public native String Cyl1RpmJNI(String reply);
    public native String Cyl1FJNI(String reply);
    public native String Cyl2RpmJNI(String reply);
    public native String Cyl2FJNI(String reply);
    public native String Cyl3RpmJNI(String reply);
    public native String Cyl3FJNI(String reply);
    public native String Cyl4RpmJNI(String reply);

    public native String Cyl5FJNI(String reply);
    public native int IL1JNI(String reply);
    public native int IL2JNI(String reply);
    public native int IL3JNI(String reply);
    public native int IL4JNI(String reply);
    public native int IL5JNI(String reply);
    public native int AbsPFJNI(String reply);
    public native String MaximumValuesTempJNI(String reply);
    public native String MaximumValuesRpmJNI(String reply);
    public native String MaximumValuesSpeedJNI(String reply);
    public native String ILsaadaJNI(int injector1, int injector2, int injector3, int injector4, int injector5);
    public native String AbsPfSaveJNI(int pinionFactor);
    public native String Cyl4FJNI(String reply);
    public native String Cyl5RpmJNI(String reply);

    /**
     * Only stores the collaborators; container stays null until a show method builds one. Methods
     * that start by hiding container need an earlier screen to exist, while showAbsScreen checks
     * for null and showTestMenu and showAdaptiveMenu never read the old container.
     */
    MootorDiiselTests(Context context, BT bluetooth, SaadaToast toast, LinearLayout rootLayout, Abi protocol, WidgetFactory widgets) {
        this.context = context;
        this.bluetooth = bluetooth;
        this.toast = toast;
        this.rootLayout = rootLayout;
        this.protocol = protocol;
        this.menuState = 0;
        this.widgets = widgets;
    }

    /**
     * Appends a label and value row plus a divider to the current container, and keeps the value
     * view at valueViews[index] so later updates can reach it. The last two arguments are passed
     * unchanged to createTextView.
     */
    private void addRow(String label, String value, int index, int dividerHeight, int labelSize) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(widgets.createTextView(label, "#FFFFFF", Gravity.START, 10, labelSize));
        valueViews[index] = widgets.createTextView(value, "#f38e18", Gravity.END, 10, labelSize);
        row.addView(valueViews[index]);
        container.addView(row);
        container.addView(widgets.createDivider(dividerHeight));
    }

    /**
     * Maps raw injector states to the shown label: 0 gives "2", 1 gives "1", 2 gives "3", and
     * anything else gives "X". This reordering is what makes the injector buttons move the label
     * in the direction their text says.
     */
    private String stateLabel(int state) {
        switch(state) {
            case 2:  return "3";
            case 1:  return "1";
            case 0:  return "2";
            default: return "X";
        }
    }

    /**
     * Builds the live-data screen, sets menuState to 1 and starts polling. The thread starts as
     * soon as PollThread is constructed.
     */
    private void showLiveDataScreen() {
        container.setVisibility(View.GONE);
        resetContainer();

        // Rows are listed rpm first, then fuel, but the slots interleave: average uses 0, cylinder
        // n rpm uses 2n-1 and cylinder n fuel uses 2n. For example, cylinder 3 rpm goes to 5 and
        // fuel to 6, which is the scheme updateLiveData writes with.
        addRow("Average rpm", "", 0, 10, 1);
        addRow("Cyl 1 rpm", "", 1, 5, 1);
        addRow("Cyl 2 rpm", "", 3, 5, 1);
        addRow("Cyl 3 rpm", "", 5, 5, 1);
        addRow("Cyl 4 rpm", "", 7, 5, 1);
        addRow("Cyl 5 rpm", "", 9, 5, 1);
        addRow("Cyl 1 fuel", "", 2, 10, 1);
        addRow("Cyl 2 fuel", "", 4, 10, 1);
        addRow("Cyl 3 fuel", "", 6, 10, 1);
        addRow("Cyl 4 fuel", "", 8, 10, 1);
        addRow("Cyl 5 fuel", "", 10, 10, 1);

        rootLayout.addView(container);
        // menuState is set to 1 so that a later DelayTimer recognises this screen and asks
        // pollThread to stop.
        menuState = 1;
        pollThread = new PollThread();
    }

    /**
     * Only replaces container with an empty vertical layout. The caller must hide the old one
     * first and add the new one to rootLayout afterwards.
     */
    private void resetContainer() {
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
    }
    /**
     * The caller must set menuState to 62 to 65 first, because the switch below picks the request
     * from it. Any other state builds the screen without sending anything.
     */
    public void showTestScreen(String title) // Adaptive test screen
    {
        container.setVisibility(View.GONE);
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = widgets.createTextView(title, "#FFFFFF", Gravity.CENTER, 10, 10);
        // messageView is replaced here so that setMessage writes into this screen's middle line.
        messageView = widgets.createTextView(" ", "#FFFFFF", Gravity.CENTER, 10, 10);
        TextView backView = widgets.createTextView("Back", "#FFFFFF", Gravity.CENTER, 10, 10);
        // Back on this screen goes through goBack, which reads menuState to choose the request
        // sent on leaving.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        container.addView(titleView);
        container.addView(widgets.createDivider(5));
        container.addView(messageView);
        container.addView(widgets.createDivider(5));
        container.addView(backView);
        container.addView(widgets.createDivider(20));
        rootLayout.addView(container);
        // Each adaptive test is started by building a KaiguKastDiisel with code 13 and a test
        // string. The object is stored in activeKaiguTest, which is not read anywhere here.
        switch (menuState)
        {
            case 62:
                activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "101");
                break;
            case 63:
                activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "102");
                break;
            case 64:
                activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "103");
                break;
            case 65:
                activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "105");
                break;

        }
    }
    /**
     * Decodes three separate replies into three rows and sets menuState to 4, so goBack returns to
     * the test menu.
     */
    public void showMaxValuesScreen(String resp1, String resp2, String resp3) {
        container.setVisibility(View.GONE);
        resetContainer();       // Temp Max Rpm Max Speed Max 

        addRow("Max Coolant Temp", MaximumValuesTempJNI(resp1), 0, 5, 1);
        // Only the rpm value gets a unit appended here. The other two decoders return their text
        // as is.
        addRow("Max engine RPM", MaximumValuesRpmJNI(resp2) + " rpm", 1, 5, 1);
        addRow("Max Vechicle speed", MaximumValuesSpeedJNI(resp3), 2, 5, 1);

        rootLayout.addView(container);
        menuState = 4;
    }

    /**
     * Same layout as showTestScreen, but it starts a MootorDiisel actuator test. The caller sets
     * menuState to 31 to 39 beforehand.
     */
    public void showActuatorTest(String title)  // Actuator test screen
    {
        container.setVisibility(View.GONE);
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = widgets.createTextView(title, "#FFFFFF", Gravity.CENTER, 10, 10);
        messageView = widgets.createTextView(" ", "#FFFFFF", Gravity.CENTER, 10, 10);
        TextView backView = widgets.createTextView("Back", "#FFFFFF", Gravity.CENTER, 10, 10);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        container.addView(titleView);
        container.addView(widgets.createDivider(5));
        container.addView(messageView);
        container.addView(widgets.createDivider(5));
        container.addView(backView);
        container.addView(widgets.createDivider(20));
        rootLayout.addView(container);
        // The request string is menuState plus 70: for example, 31 sends "101" and 39 sends "109".
        // goBack later sends code 14 for any of these states.
        switch (menuState)
        {
            case 31:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "101");
                break;
            case 32:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "102");
                break;
            case 33:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "103");
                break;
            case 34:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "104");
                break;
            case 35:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "105");
                break;
            case 36:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "106");
                break;
            case 37:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "107");
                break;
            case 38:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "108");
                break;
            case 39:
                activeTest = new MootorDiisel(13, true, bluetooth, toast, "109");
                break;
        }
    }

    /**
     * Called with each live-data reply. It writes into the slots laid out by showLiveDataScreen,
     * so it needs that screen to be the last one that filled valueViews.
     */
    public void updateLiveData(String hexData) {
        // Setting the flag first lets PollThread end its wait and, after its pause, send the next
        // request.
        rpmReceived = true;

        valueViews[0].setText(AverageRpmJNI(hexData));
        valueViews[1].setText(Cyl1RpmJNI(hexData));
        valueViews[3].setText(Cyl2RpmJNI(hexData));
        valueViews[5].setText(Cyl3RpmJNI(hexData));
        valueViews[7].setText(Cyl4RpmJNI(hexData));
        valueViews[9].setText(Cyl5RpmJNI(hexData));
        valueViews[2].setText(Cyl1FJNI(hexData));
        valueViews[4].setText(Cyl2FJNI(hexData));
        valueViews[6].setText(Cyl3FJNI(hexData));
        valueViews[8].setText(Cyl4FJNI(hexData));
        valueViews[10].setText(Cyl5FJNI(hexData));
    }

    /**
     * Builds the pinion-factor editor and sets menuState to 5. Unlike the other screens, it
     * tolerates a null container.
     */
    public void showAbsScreen(String reply) {
        if (container != null) container.setVisibility(View.GONE);
        resetContainer();

        // The decoded value can lie outside 512 to 767. In that case the display shows "?" and
        // Change does nothing until the buttons bring it into range.
        pinionFactor = AbsPFJNI(reply);

        TextView changeView = widgets.createTextView("Change", "#FFFFFF", Gravity.CENTER, 10, 60);
        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value outside 512..767 is not written to the module.
                if (pinionFactor < 512 || pinionFactor > 767) return;
                // Hides the editor, calls sendPwcAlt and sends the save request built from the
                // current value with Jvark code 7. menuState stays 5.
                container.setVisibility(View.GONE);
                toast.sendPwcAlt();
                new Jvark(7, true, bluetooth, toast, AbsPfSaveJNI(pinionFactor), "ABS");
            }
        });
        container.addView(changeView);
        container.addView(widgets.createDivider(10));

        LinearLayout factorRow = new LinearLayout(context);
        factorRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        factorRow.setOrientation(LinearLayout.VERTICAL);
        factorRow.addView(widgets.createTextView("Pinion Factor rpm/mile", "#FFFFFF", Gravity.CENTER, 20, 60));

        LinearLayout buttonsRow = new LinearLayout(context);
        buttonsRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRow.setGravity(Gravity.CENTER);

        // Steps down by 10 and wraps by adding 250 when it drops below 512. For example, 515
        // becomes 505, which becomes 755. A value starting far below the range, such as 100, only
        // rises to 340.
        Button minusTen = widgets.createButton("-10", "#000000", Gravity.CENTER, 20, 60);
        minusTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinionFactor -= 10;
                if (pinionFactor < 512) pinionFactor += 250;
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        buttonsRow.addView(minusTen);

        // Steps down by 1 and wraps from 511 to 767.
        Button minusOne = widgets.createButton("-1", "#000000", Gravity.CENTER, 20, 60);
        minusOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinionFactor -= 1;
                if (pinionFactor < 512) pinionFactor = 767;
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        buttonsRow.addView(minusOne);

        // Steps up by 1 and wraps from 768 to 512.
        Button plusOne = widgets.createButton("+1", "#000000", Gravity.CENTER, 20, 60);
        plusOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinionFactor += 1;
                if (pinionFactor > 767) pinionFactor = 512;
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        buttonsRow.addView(plusOne);

        // Steps up by 10 and wraps by subtracting 250 when it passes 767. For example, 765 becomes
        // 775, which becomes 525.
        Button plusTen = widgets.createButton("+10", "#000000", Gravity.CENTER, 20, 60);
        plusTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinionFactor += 10;
                if (pinionFactor > 767) pinionFactor -= 250;
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        buttonsRow.addView(plusTen);

        factorRow.addView(buttonsRow);

        // Created after the button listeners are wired. The listeners read valueViews[0] when
        // clicked, so they update this view.
        valueViews[0] = widgets.createTextView("", "#f38e18", Gravity.CENTER, 20, 60);
        factorRow.addView(valueViews[0]);

        container.addView(factorRow);
        container.addView(widgets.createDivider(10));

        // Uses the same bounds as the Change check, written as 511 < x < 768.
        if (pinionFactor > 511 && pinionFactor < 768) valueViews[0].setText(String.valueOf(pinionFactor));
        else valueViews[0].setText("?");

        rootLayout.addView(container);
        menuState = 5;
    }

    /**
     * Decodes the five injector states from one reply and builds a row per injector with two
     * cycling buttons. It sets menuState to 2.
     */
    public void showInjectorScreen(String hexData)
    {
        container.setVisibility(View.GONE);
        resetContainer();

        // Decoding here discards any changes left from an earlier visit to this screen.
        injector1 = IL1JNI(hexData);
        injector2 = IL2JNI(hexData);
        injector3 = IL3JNI(hexData);
        injector4 = IL4JNI(hexData);
        injector5 = IL5JNI(hexData);

        TextView changeView = widgets.createTextView("Change", "#FFFFFF", Gravity.CENTER, 10, 60);
        // Builds the request from the five current raw states and sends it with MootorDiisel code
        // 10. The screen stays open, and menuState stays 2.
        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.sendPwcAlt();
                String newState = ILsaadaJNI(injector1, injector2, injector3, injector4, injector5);
                new MootorDiisel(10, true, bluetooth, toast, newState);
            }
        });
        container.addView(changeView);
        container.addView(widgets.createDivider(10));

        // Injector 1
        LinearLayout inj1Row = new LinearLayout(context);
        inj1Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inj1Row.setOrientation(LinearLayout.HORIZONTAL);
        inj1Row.addView(widgets.createTextView("Injector 1   ", "#FFFFFF", Gravity.START, 20, 60));

        // The "-" button increments the raw state, wrapping from 2 to 0. Through stateLabel, the
        // shown label goes 3 to 2 to 1 to 3.
        Button minus1 = widgets.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector1++;
                if (injector1 > 2) injector1 = 0;
                valueViews[0].setText(stateLabel(injector1));
            }
        });
        inj1Row.addView(minus1);

        // The "+" button decrements the raw state, wrapping from -1 to 2. The shown label goes 1
        // to 2 to 3 to 1.
        Button plus1 = widgets.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector1--;
                if (injector1 < 0) injector1 = 2;
                valueViews[0].setText(stateLabel(injector1));
            }
        });
        inj1Row.addView(plus1);

        // Created after the buttons, which read valueViews[0] only when clicked.
        valueViews[0] = widgets.createTextView("", "#f38e18", Gravity.END, 20, 60);
        inj1Row.addView(valueViews[0]);

        container.addView(inj1Row);
        container.addView(widgets.createDivider(10));

        // Injector 2
        LinearLayout inj2Row = new LinearLayout(context);
        // Same scheme as injector 1, using injector2 and valueViews[1].
        inj2Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inj2Row.setOrientation(LinearLayout.HORIZONTAL);
        inj2Row.addView(widgets.createTextView("Injector 2   ", "#FFFFFF", Gravity.START, 20, 60));

        Button minus2 = widgets.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector2++;
                if (injector2 > 2) injector2 = 0;
                valueViews[1].setText(stateLabel(injector2));
            }
        });
        inj2Row.addView(minus2);

        Button plus2 = widgets.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector2--;
                if (injector2 < 0) injector2 = 2;
                valueViews[1].setText(stateLabel(injector2));
            }
        });
        inj2Row.addView(plus2);

        valueViews[1] = widgets.createTextView("", "#f38e18", Gravity.END, 20, 60);
        inj2Row.addView(valueViews[1]);

        container.addView(inj2Row);
        container.addView(widgets.createDivider(10));

        // Injector 3
        LinearLayout inj3Row = new LinearLayout(context);
        // Same scheme as injector 1, using injector3 and valueViews[2].
        inj3Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inj3Row.setOrientation(LinearLayout.HORIZONTAL);
        inj3Row.addView(widgets.createTextView("Injector 3   ", "#FFFFFF", Gravity.START, 20, 60));

        Button minus3 = widgets.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector3++;
                if (injector3 > 2) injector3 = 0;
                valueViews[2].setText(stateLabel(injector3));
            }
        });
        inj3Row.addView(minus3);

        Button plus3 = widgets.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector3--;
                if (injector3 < 0) injector3 = 2;
                valueViews[2].setText(stateLabel(injector3));
            }
        });
        inj3Row.addView(plus3);

        valueViews[2] = widgets.createTextView("", "#f38e18", Gravity.END, 20, 60);
        inj3Row.addView(valueViews[2]);

        container.addView(inj3Row);
        container.addView(widgets.createDivider(10));

        // Injector 4
        LinearLayout inj4Row = new LinearLayout(context);
        // Same scheme as injector 1, using injector4 and valueViews[3].
        inj4Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inj4Row.setOrientation(LinearLayout.HORIZONTAL);
        inj4Row.addView(widgets.createTextView("Injector 4   ", "#FFFFFF", Gravity.START, 20, 60));

        Button minus4 = widgets.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector4++;
                if (injector4 > 2) injector4 = 0;
                valueViews[3].setText(stateLabel(injector4));
            }
        });
        inj4Row.addView(minus4);

        Button plus4 = widgets.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector4--;
                if (injector4 < 0) injector4 = 2;
                valueViews[3].setText(stateLabel(injector4));
            }
        });
        inj4Row.addView(plus4);

        valueViews[3] = widgets.createTextView("", "#f38e18", Gravity.END, 20, 60);
        inj4Row.addView(valueViews[3]);

        container.addView(inj4Row);
        container.addView(widgets.createDivider(10));

        // Injector 5
        LinearLayout inj5Row = new LinearLayout(context);
        // Same scheme as injector 1, using injector5 and valueViews[4].
        inj5Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inj5Row.setOrientation(LinearLayout.HORIZONTAL);
        inj5Row.addView(widgets.createTextView("Injector 5   ", "#FFFFFF", Gravity.START, 20, 60));

        Button minus5 = widgets.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector5++;
                if (injector5 > 2) injector5 = 0;
                valueViews[4].setText(stateLabel(injector5));
            }
        });
        inj5Row.addView(minus5);

        Button plus5 = widgets.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injector5--;
                if (injector5 < 0) injector5 = 2;
                valueViews[4].setText(stateLabel(injector5));
            }
        });
        inj5Row.addView(plus5);

        valueViews[4] = widgets.createTextView("", "#f38e18", Gravity.END, 20, 60);
        inj5Row.addView(valueViews[4]);

        container.addView(inj5Row);
        container.addView(widgets.createDivider(10));

        // Initial labels are set only once all five value views exist. A decoded raw value outside
        // 0 to 2 shows "X": for example, raw 5 goes to 6 and wraps to 0 on "-", but steps down 4,
        // 3 and then 2 on "+".
        valueViews[0].setText(stateLabel(injector1));
        valueViews[1].setText(stateLabel(injector2));
        valueViews[2].setText(stateLabel(injector3));
        valueViews[3].setText(stateLabel(injector4));
        valueViews[4].setText(stateLabel(injector5));

        rootLayout.addView(container);
        // State 2 makes goBack return to the test menu. A DelayTimer made while in state 2 would
        // send code 11.
        menuState = 2;
    }

    /**
     * Routes status text to the current screen's message line, or to inputField when menuState is
     * 61. messageView must already have been set by a screen that creates it.
     */
    public void setMessage(String message)
    {
        if(menuState != 61) messageView.setText(message);
        else inputField.setText(message);
    }

    /**
     * Asks this activity's input method service to hide the soft keyboard for the window that
     * holds view, passing no flags.
     */
    @Override
    public void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the adaptive menu without hiding the previous container. goBack hides it before
     * calling this.
     */
    public void showAdaptiveMenu()  // Adaptives menu
    {
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        TextView resetView = widgets.createTextView("Reset Adaptives", "#FFFFFF", Gravity.CENTER, 10, 10);
        // menuState is set before showTestScreen, because that method picks the request from it.
        resetView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 62;
                showTestScreen("Reset Adaptives");
            }
        });
        TextView storeView = widgets.createTextView("Store Adaptives", "#FFFFFF", Gravity.CENTER, 10, 10);
        storeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 63;
                showTestScreen("Store Adaptives");
            }
        });
        TextView solenoidView = widgets.createTextView("Solenoid Test", "#FFFFFF", Gravity.CENTER, 10, 10);
        solenoidView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 64;
                showTestScreen("Solenoid Test");
            }
        });
        TextView parklockView = widgets.createTextView("Park Lockout Solenoid Test", "#FFFFFF", Gravity.CENTER, 10, 10);
        // Park lockout uses its own toggle screen, which sends nothing until it is tapped.
        parklockView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 65;
                showParkLockoutTest();
            }
        });
        container.addView(resetView);
        container.addView(widgets.createDivider(5));
        container.addView(storeView);
        container.addView(widgets.createDivider(5));
        container.addView(solenoidView);
        container.addView(widgets.createDivider(5));
        container.addView(parklockView);
        container.addView(widgets.createDivider(20));
        rootLayout.addView(container);
    }
    /**
     * Builds a toggle screen with no Back row. Leaving it relies on goBack with state 65, which
     * reads the same messageView text.
     */
    public void showParkLockoutTest()  // Park lockout solenoid on/off screen
    {
        container.setVisibility(View.GONE);
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = widgets.createTextView("Park Lockout Solenoid Test", "#FFFFFF", Gravity.CENTER, 10, 10);
        messageView = widgets.createTextView("Switch On", "#FFFFFF", Gravity.CENTER, 10, 10);
        // Tapping sends "105" while the text reads "Switch On", and "106" otherwise. The text is
        // not changed here; it changes only through setMessage.
        messageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(messageView.getText().equals("Switch On"))  activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "105");
                else   activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "106");
            }
        });
        container.addView(titleView);
        container.addView(widgets.createDivider(5));
        container.addView(messageView);
        container.addView(widgets.createDivider(20));
        rootLayout.addView(container);
    }

    /**
     * Builds the test menu without hiding the previous container or changing menuState. Callers
     * hide the old screen and set the state themselves.
     */
    public void showTestMenu()  // Testing menu
    {
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        TextView fuelView = widgets.createTextView("Fuel Correction Test", "#FFFFFF", Gravity.CENTER, 10, 10);
        // Fuel correction (code 6), injector learn (code 9) and maximum values (code 12) send a
        // request directly, without opening a screen or changing menuState.
        fuelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toast.sendPwcAlt();
                new MootorDiisel(6, true, bluetooth, toast, "");
            }
        });
        TextView injectorView = widgets.createTextView("Injector Learn", "#FFFFFF", Gravity.CENTER, 10, 10);
        injectorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toast.sendPwcAlt();
                new MootorDiisel(9, true, bluetooth, toast, "");
            }
        });
        TextView maxView = widgets.createTextView("Maximum values", "#FFFFFF", Gravity.CENTER, 10, 10);
        maxView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toast.sendPwcAlt();
                new MootorDiisel(12, true, bluetooth, toast, "");
            }
        });
        TextView egrView = widgets.createTextView("EGR Solenoid", "#FFFFFF", Gravity.CENTER, 10, 10);
        egrView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each actuator item sets its code from 31 to 39 first, because showActuatorTest
                // maps that code to its request.
                menuState = 31;
                showActuatorTest("EGR Solenoid");
            }
        });
        TextView cabinView = widgets.createTextView("Cabin/Viscous heater relay", "#FFFFFF", Gravity.CENTER, 10, 10);
        cabinView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 32;
                showActuatorTest("Cabin/Viscous heater relay");
            }
        });
        TextView glow1View = widgets.createTextView("Glow plug Realay 1", "#FFFFFF", Gravity.CENTER, 10, 10);
        glow1View.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 33;
                showActuatorTest("Glow plug Realay 1");
            }
        });
        TextView glow2View = widgets.createTextView("Glow plug Realay 2", "#FFFFFF", Gravity.CENTER, 10, 10);
        glow2View.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 34;
                showActuatorTest("Glow plug Realay 2");
            }
        });
        TextView acView = widgets.createTextView("A/C Control Relay", "#FFFFFF", Gravity.CENTER, 10, 10);
        acView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 35;
                showActuatorTest("A/C Control Relay");
            }
        });
        TextView swirlView = widgets.createTextView("SWIRL Solenoid", "#FFFFFF", Gravity.CENTER, 10, 10);
        swirlView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 36;
                showActuatorTest("SWIRL Solenoid");
            }
        });
        TextView boostView = widgets.createTextView("Boost Pressure", "#FFFFFF", Gravity.CENTER, 10, 10);
        boostView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 37;
                showActuatorTest("Boost Pressure");
            }
        });
        TextView fanlowView = widgets.createTextView("Hydraulic Rad Fan Low Speed", "#FFFFFF", Gravity.CENTER, 10, 10);
        fanlowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 38;
                showActuatorTest("Hydraulic Rad Fan Low Speed");
            }
        });
        TextView fanfullView = widgets.createTextView("Hydraulic Rad Fan Full Speed", "#FFFFFF", Gravity.CENTER, 10, 10);
        fanfullView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuState = 39;
                showActuatorTest("Hydraulic Rad Fan Full Speed");
            }
        });
        container.addView(fuelView);
        container.addView(widgets.createDivider(5));
        container.addView(injectorView);
        container.addView(widgets.createDivider(5));
        container.addView(maxView);
        container.addView(widgets.createDivider(5));
        container.addView(egrView);
        container.addView(widgets.createDivider(5));
        container.addView(cabinView);
        container.addView(widgets.createDivider(5));
        container.addView(glow1View);
        container.addView(widgets.createDivider(5));
        container.addView(glow2View);
        container.addView(widgets.createDivider(5));
        container.addView(acView);
        container.addView(widgets.createDivider(5));
        container.addView(swirlView);
        container.addView(widgets.createDivider(5));
        container.addView(boostView);
        container.addView(widgets.createDivider(5));
        container.addView(fanlowView);
        container.addView(widgets.createDivider(5));
        container.addView(fanfullView);
        container.addView(widgets.createDivider(20));
        rootLayout.addView(container);
    }

    /**
     * Hides the current screen without changing menuState.
     */
    void hideContainer() {
        container.setVisibility(LinearLayout.GONE);
    }

    /**
     * Entry point for the live-data screen, which also starts polling.
     */
    public void startLiveData() {
        showLiveDataScreen();
    }

    /**
     * Repeats the live-data request until asked to stop. The thread starts from its own
     * constructor, so each new PollThread begins sending at once.
     */
    private class PollThread extends Thread {

        /**
         * running ends the outer loop, and waiting can end the reply wait early. stopRequested is
         * only acted on between polls.
         */
        private volatile boolean running = true;
        private volatile boolean waiting = true;
        private int ticks = 0;
        private MootorDiisel poll = null;
        private volatile boolean stopRequested = false;

        /**
         * Calling start here means the object must be fully set up before construction returns,
         * which it is since its fields have initialisers.
         */
        PollThread() {
            start();
        }

        void finish() {
            waiting = false;
            running = false;
        }

        /**
         * Only sets a flag, so the thread ends after its current wait and a 500 ms pause rather
         * than at once.
         */
        void requestStop() {
            stopRequested = true;
        }

        public void run() {
            while (running) {
                // The flag is cleared before the request so that a reply from the previous round
                // cannot end this wait early.
                rpmReceived = false;
                // Live-data request, code 7, built with false where every other request here
                // passes true.
                poll = new MootorDiisel(7, false, bluetooth, toast, "");
                ticks = 0;
                waiting = true;
                // Waits in 10 ms steps until a reply flags rpmReceived, or for 300 ticks (about 3
                // s). For example, a reply after 120 ms ends the wait at about tick 12.
                while (waiting) {
                    SystemClock.sleep(10);
                    if (++ticks > 300) break;
                    if (rpmReceived) break;
                }
                // Checked only after the wait, so a stop requested mid-wait still lets the current
                // round finish.
                if (stopRequested) finish();
                // The pause between rounds makes the cycle about reply time plus 500 ms, and at
                // most about 3.5 s.
                SystemClock.sleep(500);
            }
            SystemClock.sleep(5);
            finish();
        }
    }

    /**
     * Waits the given number of seconds, then sends the closing request for the screen that
     * menuState recorded when the timer was made, resets menuState to 0 unless another screen has
     * been opened meanwhile, and calls onTimeout.
     */
    private class DelayTimer extends Thread //TIMER TO TIMEOUT
    {
        /**
         * elapsed counts whole seconds slept. duration is the target number of seconds, and
         * closingState is the screen code captured at construction.
         */
        private int elapsed = 0;
        private int duration = 0;
        private int closingState;

        DelayTimer(int number) {
            duration = number;
            // The state is captured now because goBack and the menus may change menuState while
            // the timer runs.
            closingState = menuState;
            toast.sendPwcAlt();
            // On the live-data screen, polling is asked to stop at once. The timer does not wait
            // for the thread to end before sending its closing request.
            switch (menuState)
            {
                case 1:
                    if (pollThread != null && pollThread.isAlive()) {
                        pollThread.requestStop();
                    }
                    break;
            }
            // start is called last so that duration and closingState are set before run reads
            // them.
            start();
        }

        /**
         * Empty hook that runs last on the timer thread. An anonymous subclass can override it.
         */
        void onTimeout() {
        }

        public void run() {
            // Sleeps one second per count, so DelayTimer(2) waits about 2 s before closing.
            while (elapsed < duration) {
                SystemClock.sleep(1000);
                elapsed++;
            }
            // Live data closes with MootorDiisel code 8, and the injector screen with code 11. In
            // this class a timer is only made by goBack case 1, while menuState is still 1.
            switch (closingState)
            {
                case 1: //Live data closes
                    new MootorDiisel(8, true, bluetooth, toast, "");
                    break;
                case 2: //injector screen closes
                    new MootorDiisel(11, true, bluetooth, toast, "");
                    break;
            }
            // A screen opened while the timer was counting keeps its state for its own back.
            if (menuState == closingState) menuState = 0;
            // Waits 500 ms after the closing request before calling sendPwc and the hook.
            SystemClock.sleep(500);
            toast.sendPwc();
            onTimeout();
        }
    }

    /**
     * Leaves the current screen according to menuState. It returns false when it has shown another
     * menu itself, and true for the pinion-factor screen and for unknown states.
     */
    public boolean goBack()
    {
        switch (menuState)
        {
            // menuState stays 1 here, so the timer can find the poll thread and later reset the
            // state to 0.
            case 1: //Live data view back to test menu
                container.setVisibility(LinearLayout.GONE);
                showTestMenu();
                new DelayTimer(2);
                return false;

            // Returns to the test menu without sending a request.
            case 2: //manual testing back to test menu
            case 3:
            case 4:
                container.setVisibility(LinearLayout.GONE);
                showTestMenu();
                menuState = 0;
                return false;

            // Only hides the editor and clears the state, returning true so the caller decides
            // what to show next.
            case 5: //ABS pinion value back without change
                container.setVisibility(LinearLayout.GONE);
                menuState = 0;
                return true;

            case 31:    //Test view to test menu
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Sends code 14 before leaving any actuator test.
                activeTest = new MootorDiisel(14, true, bluetooth, toast, "");
                container.setVisibility(LinearLayout.GONE);
                showTestMenu();
                menuState = 0;
                return false;

            // Returns to the adaptive menu without sending a request.
            case 61:
            case 62:
            case 63:
                container.setVisibility(LinearLayout.GONE);
                showAdaptiveMenu();
                menuState = 0;
                return false;

            // Sends "104" before leaving the test started with "103".
            case 64:
                activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "104");
                container.setVisibility(LinearLayout.GONE);
                showAdaptiveMenu();
                menuState = 0;
                return false;

            case 65:
                // Sends "107" only when the toggle text reads "Switch Off", then returns to the
                // adaptive menu.
                if(messageView.getText().equals("Switch Off"))  activeKaiguTest = new KaiguKastDiisel(13, true, bluetooth, toast, "107");
                container.setVisibility(LinearLayout.GONE);
                showAdaptiveMenu();
                menuState = 0;
                return false;
        }
        // Unhandled states, including 0, do nothing and return true.
        return true;
    }
}
