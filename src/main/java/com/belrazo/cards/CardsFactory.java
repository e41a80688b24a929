package com.belrazo.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the view of a transaction card (a workflow's "card" property: a JSON card, or plain text).
 * A JSON card is an object with an optional "title" and a "body" array of elements; an element
 * with "text" becomes a line (weight "bolder" or a "title"/"label" key in bold), one with "facts"
 * becomes "title: value" lines, and nested "items"/"columns" are walked in order.
 */
public final class CardsFactory {
    private static int brandingColor = 0xFF2D7FF9;

    private CardsFactory() {
    }

    /** The colour of links and emphasised text in the next cards built. */
    public static void setBrandingColor(int color) {
        brandingColor = color;
    }

    /**
     * @param card     the card content
     * @param active   false dims the card (the transaction no longer waits for anyone)
     * @param listener receives clicks on the card, may be null
     */
    public static View createDetailView(Context context, String card, boolean active, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(card)) {
            try {
                Object json = card.trim().startsWith("[") ? new JSONArray(card) : new JSONObject(card);
                if (json instanceof JSONObject) {
                    JSONObject object = (JSONObject) json;
                    String title = object.optString("title");
                    if (!TextUtils.isEmpty(title)) {
                        addLine(layout, title, true);
                    }
                    addElements(layout, object.optJSONArray("body"));
                } else {
                    addElements(layout, (JSONArray) json);
                }
            } catch (JSONException e) {
                addLine(layout, card, false);
            }
        }
        layout.setAlpha(active ? 1f : 0.6f);
        if (listener != null) {
            layout.setOnClickListener(listener);
        }
        return layout;
    }

    private static void addElements(LinearLayout layout, JSONArray elements) {
        if (elements == null) {
            return;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                String text = elements.optString(i);
                if (!TextUtils.isEmpty(text)) {
                    addLine(layout, text, false);
                }
                continue;
            }
            String text = element.optString("text");
            if (!TextUtils.isEmpty(text)) {
                boolean bold = "bolder".equalsIgnoreCase(element.optString("weight"));
                addLine(layout, text, bold);
            }
            for (String key : new String[]{"title", "label"}) {
                String value = element.optString(key);
                if (!TextUtils.isEmpty(value) && TextUtils.isEmpty(text)) {
                    addLine(layout, value, true);
                }
            }
            JSONArray facts = element.optJSONArray("facts");
            if (facts != null) {
                for (int f = 0; f < facts.length(); f++) {
                    JSONObject fact = facts.optJSONObject(f);
                    if (fact != null) {
                        addLine(layout, fact.optString("title") + ": " + fact.optString("value"), false);
                    }
                }
            }
            addElements(layout, element.optJSONArray("items"));
            addElements(layout, element.optJSONArray("columns"));
        }
    }

    private static void addLine(LinearLayout layout, String text, boolean bold) {
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(brandingColor);
        }
        layout.addView(view);
    }
}
