/*
 * A horizontal row holding a calling-code label and a phone EditText; a region field decides how
 * typed text is parsed. The label shows "+" and the region's code. Tapping it opens CountryPicker
 * through the fragment manager given to setFragmentManager, and the picked region comes back
 * through setRegion followed by notifyWatcher. Every read (validity, E.164, international form,
 * watcher updates) parses the current text afresh with parse, which returns null for empty or
 * unparsable text. The region starts from the device locale when libphonenumber supports it,
 * otherwise "US".
 */
package com.belrazo.mepsdk.widget.country;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A phone number input: the country calling code (a tap opens the country list) and the number.
 * The number is read with the chosen country (libphonenumber); the watcher hears every change with
 * the number as it parses (null while it does not).
 */
public class EditPhoneNumberView extends LinearLayout {
    private static final String TAG = "EditPhoneNumberView";

    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(Phonenumber.PhoneNumber number);
    }

    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final TextView codeView;
    private final EditText numberView;
    /**
     * The region that numbers without a "+" prefix are parsed against; it is always set through
     * setRegion so the label stays in step.
     */
    private String region;
    private FragmentManager fragmentManager;
    private PhoneNumberWatcher watcher;

    public EditPhoneNumberView(Context context) {
        this(context, null);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        codeView = new TextView(context);
        // 8 dp in pixels: on a density 2.0 screen this gives 16 px of padding.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        codeView.setPadding(padding, padding, padding, padding);
        addView(codeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        numberView = new EditText(context);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        numberView.setHint(R.string.Phone_Number);
        // Zero width with weight 1 lets the number field take all the width the code label leaves.
        addView(numberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        String country = Locale.getDefault().getCountry();
        // A locale whose country is unsupported or empty falls back to "US", so a region is set
        // before any parse can run.
        setRegion(util.getSupportedRegions().contains(country) ? country : "US");
        codeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountries();
            }
        });
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyWatcher();
            }
        });
    }

    private void setRegion(String region) {
        this.region = region;
        // For region "US" the label reads "+1".
        codeView.setText("+" + util.getCountryCodeForRegion(region));
    }

    private void notifyWatcher() {
        if (watcher != null) {
            watcher.onPhoneNumberChanged(parse());
        }
    }

    /**
     * Builds a fresh PhoneNumber on each call; text carrying its own "+" and country code is read
     * with that code rather than with region.
     */
    private Phonenumber.PhoneNumber parse() {
        String text = numberView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        try {
            util.parse(text, region, number);
            return number;
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void showCountries() {
        // Without a fragment manager the tap does nothing.
        if (fragmentManager == null) {
            return;
        }
        CountryPicker picker = new CountryPicker();
        // The owner link is a plain field and is not saved with the fragment's state;
        // onCreateDialog handles its absence.
        picker.owner = this;
        picker.show(fragmentManager, CountryPicker.TAG);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher watcher) {
        this.watcher = watcher;
    }

    public boolean isValidNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && util.isValidNumber(number);
    }

    /**
     * The number in E.164 form ("+14155550123"); empty while it is not a valid number.
     */
    public String getE164Number() {
        // isValidNumber makes the parse check, and formatting then parses the same text again;
        // text that parses but is not a valid number gives "".
        return isValidNumber() ? util.format(parse(), PhoneNumberUtil.PhoneNumberFormat.E164) : "";
    }

    /**
     * The number in international form ("+1 415-555-0123"); the typed text while it does not parse.
     */
    public String getInternationalNumber() {
        Phonenumber.PhoneNumber number = parse();
        // Falls back to the raw text rather than "", so callers always get what was typed.
        return number == null ? numberView.getText().toString()
                : util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * Shows a number given in E.164 form: its country and its national number.
     */
    public void setE164PhoneNumber(String e164) {
        if (TextUtils.isEmpty(e164)) {
            return;
        }
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        try {
            // With no default region, the text must carry its own "+" and country code to parse;
            // anything else is logged and ignored, leaving the view unchanged.
            util.parse(e164, null, number);
        } catch (NumberParseException e) {
            Log.w(TAG, "setE164PhoneNumber: not a number {}", e164);
            return;
        }
        // The region comes from the number itself: "+14155550123" gives "US" and then the national
        // number "4155550123". When no region matches, the current region stays.
        String numberRegion = util.getRegionCodeForNumber(number);
        if (numberRegion != null) {
            setRegion(numberRegion);
        }
        // Set after the region, so the watcher fired by this setText parses with the new region.
        numberView.setText(util.getNationalSignificantNumber(number));
    }

    public void clearNumber() {
        numberView.setText("");
    }

    public void setError(String message) {
        numberView.setError(message);
    }

    /**
     * As a TextInputLayout's: off hides the error shown.
     */
    public void setErrorEnabled(boolean enabled) {
        // Turning errors on does nothing by itself; setError shows the message.
        if (!enabled) {
            numberView.setError(null);
        }
    }

    /**
     * The list of countries with their calling codes; the choice goes back to the view that opened it
     * (closed again if it was recreated without one).
     */
    public static class CountryPicker extends DialogFragment {
        static final String TAG = "CountryPicker";
        EditPhoneNumberView owner;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // When the dialog is recreated the owner is gone, so the fragment shows no dialog and
            // dismisses itself.
            if (owner == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            final List<String> regions = new ArrayList<>(util.getSupportedRegions());
            final List<String> names = new ArrayList<>();
            // Sorted by country name in the default locale. names is built from the same sorted
            // list, so a tapped index maps straight back into regions.
            Collections.sort(regions, (a, b) -> new Locale("", a).getDisplayCountry()
                    .compareTo(new Locale("", b).getDisplayCountry()));
            for (String region : regions) {
                names.add(new Locale("", region).getDisplayCountry() + " (+" + util.getCountryCodeForRegion(region) + ")");
            }
            return new AlertDialog.Builder(getActivity())
                    .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new region can change how the same text parses, so the watcher is
                            // told even though the text did not change.
                            owner.setRegion(regions.get(which));
                            owner.notifyWatcher();
                        }
                    })
                    .create();
        }
    }
}
