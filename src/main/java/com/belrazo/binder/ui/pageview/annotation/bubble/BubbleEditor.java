/*
 * Reads the bubble from the fragment arguments in onCreate and builds an edit field above a Cancel
 * and Done row in onCreateView. On Done it writes the typed text back into that same bubble object
 * and hands the bubble to the hosting activity as its result. Either button finishes the hosting
 * activity through UiUtils.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;

/**
 * Edits the text of a bubble (argument "BubbleTagData"). Done returns the bubble, measured for its
 * new text, as RESULT_OK with the extra "BubbleTagData"; Cancel closes without a result.
 */
public class BubbleEditor extends BaseFragment implements View.OnClickListener {
    protected BubbleTagData data;
    protected LinearLayout content;
    protected EditText textView;
    protected Button doneButton;
    protected Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without a "BubbleTagData" entry, data is null here and is replaced
        // below, so onCreateView and done can read data.text without checking for null.
        data = getArguments() != null ? (BubbleTagData) getArguments().getParcelable("BubbleTagData") : null;
        if (data == null) {
            data = new BubbleTagData(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        textView = new EditText(inflater.getContext());
        textView.setText(data.text);
        textView.setTextColor(data.textColor);
        content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        cancelButton = new Button(inflater.getContext());
        cancelButton.setText(R.string.Cancel);
        cancelButton.setOnClickListener(this);
        doneButton = new Button(inflater.getContext());
        doneButton.setText(R.string.Done);
        doneButton.setOnClickListener(this);
        buttons.addView(cancelButton);
        buttons.addView(doneButton);
        content.addView(buttons);
        mRootView = content;
        return content;
    }

    @Override
    public void onClick(View v) {
        // The two buttons are told apart by identity against the fields set in onCreateView, and a
        // click from any other view is ignored.
        if (v == doneButton) {
            done();
        } else if (v == cancelButton) {
            UiUtils.finishActivity(getActivity());
        }
    }

    /**
     * Returns the edited bubble to the page.
     */
    protected void done() {
        // The order matters: the new text and the end of editing are set before prepare, so the
        // bubble is measured for the text it will carry. Only after that is it put into the result
        // intent.
        data.text = textView.getText().toString();
        data.editing = false;
        data.prepare();
        Intent result = new Intent();
        result.putExtra("BubbleTagData", data);
        UiUtils.setResultAndFinish(getActivity(), Activity.RESULT_OK, result);
    }
}
