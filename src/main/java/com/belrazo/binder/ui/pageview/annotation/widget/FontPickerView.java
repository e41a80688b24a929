/*
 * Shows the font names from the fontsList string array in a checkable ListView, with each row
 * drawn in its own typeface, and reports the tapped name to a registered listener. The constructor
 * stores the current selection and builds the list straight away. Each row is checked by comparing
 * its name with that stored selection. A tap changes neither the stored selection nor the check
 * marks; only the listener learns of it.
 */
package com.belrazo.binder.ui.pageview.annotation.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrazo.common.framework.R;

public class FontPickerView extends LinearLayout {

    public interface FontSelectListener {

        /**
         * Receives the exact string found in the array at the tapped position.
         */
        void onFontSelected(String fontName);
    }

    private ListView fontList;
    /**
     * Compared with each row's name to set its check mark; assigned only in the constructor,
     * before the list is built.
     */
    private String selectedFont;
    /**
     * Null until setListener is called, so taps made before then are dropped.
     */
    private FontSelectListener listener;

    public FontPickerView(Context context, String selectedFont) {
        super(context);
        this.selectedFont = selectedFont;
        setupFontList();
    }

    private void setupFontList() {
        fontList = new ListView(getContext());
        final String[] fontsList = getResources().getStringArray(R.array.fontsList);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_checked, fontsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String font = getItem(position);
                View view = super.getView(position, convertView, parent);
                CheckedTextView textView = view.findViewById(android.R.id.text1);
                // The row's own text is used as the family name, so each entry previews the font
                // it names.
                textView.setTypeface(Typeface.create(font, Typeface.NORMAL));
                // Both branches are needed because a recycled row may still carry the check state
                // of the row it showed before.
                if (font.equals(selectedFont)) {
                    textView.setChecked(true);
                } else {
                    textView.setChecked(false);
                }
                return view;
            }
        };
        fontList.setAdapter(adapter);
        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    String item = adapter.getItem(position);
                    listener.onFontSelected(item);
                }
            }
        });
        // The list is added as the only child of this layout and sized to its content in both
        // directions.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(fontList, params);
    }

    public void setListener(FontSelectListener listener) {
        this.listener = listener;
    }
}
