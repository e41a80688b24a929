/*
 * Builds the call dial pad entirely in code: a number line on top, a three-column grid with one
 * button per character of KEYS, and a row holding the hide and end buttons. Each key's click goes
 * through press, which adds that key to the number line and then hands the same single key to the
 * listener, if one is set. The view attaches no click handlers to the hide and end buttons itself.
 * The holder reaches them through their getters, and reads the digits typed so far with getNumber.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.common.framework.R;

/**
 * The dial pad of a call: 0-9, * and #; each key pressed goes to the listener (a DTMF tone) and
 * shows in the number line. A hide button returns to the call view and an end button ends the
 * call (their clicks are the holder's).
 */
public class KeypadView extends LinearLayout {

    /**
     * onKeypadInput receives only the key just pressed, one character long, not the whole number;
     * getNumber holds everything typed so far.
     */
    public interface Listener {
        void onKeypadInput(String numberToDial);
    }

    /**
     * The character order sets the grid layout. With three columns, the rows read 1 2 3, 4 5 6, 7
     * 8 9 and * 0 #.
     */
    private static final String KEYS = "123456789*0#";

    private final TextView numberView;
    private final Button hideButton;
    private final Button endButton;
    /**
     * Null until setOnKeypadListener is called; until then, key presses only extend the number
     * line.
     */
    private Listener listener;

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        numberView = new TextView(context);
        numberView.setGravity(Gravity.CENTER);
        addView(numberView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        GridLayout keys = new GridLayout(context);
        keys.setColumnCount(3);
        for (int i = 0; i < KEYS.length(); i++) {
            // The key is copied into a final local on each pass, so every button's click sends its
            // own character rather than the loop's last one.
            final String key = String.valueOf(KEYS.charAt(i));
            Button button = new Button(context);
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(key);
                }
            });
            keys.addView(button);
        }
        addView(keys);
        LinearLayout actions = new LinearLayout(context);
        hideButton = new Button(context);
        hideButton.setId(R.id.hideKeypadButton);
        hideButton.setText(R.string.Back);
        endButton = new Button(context);
        endButton.setId(R.id.dialpad_floating_action_button);
        endButton.setText(R.string.End);
        actions.addView(hideButton);
        actions.addView(endButton);
        addView(actions);
    }

    public void setOnKeypadListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Exposed so the holder can set the click handler; the view gives this button no behaviour of
     * its own.
     */
    public View getHideButton() {
        return hideButton;
    }

    public View getEndButton() {
        return endButton;
    }

    /**
     * The keys pressed so far.
     */
    public CharSequence getNumber() {
        return numberView.getText();
    }

    /**
     * The key is appended before the listener runs, so getNumber already includes it during the
     * callback. Pressing 1 then # leaves "1#" on screen and calls the listener twice, first with
     * "1", then with "#".
     */
    void press(String key) {
        numberView.append(key);
        if (listener != null) {
            listener.onKeypadInput(key);
        }
    }
}
