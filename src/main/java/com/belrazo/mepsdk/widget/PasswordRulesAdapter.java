/*
 * A list adapter over the org's password rules that also judges a password against them.
 * isPasswordValid stores the password it is given. Both that check and each row's colour in
 * getView go through isMet, which reads the stored password. So rows reflect the last password
 * passed to isPasswordValid, or "" before any call. setData replaces the rule list, and a null
 * list leaves it empty.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.vo.PasswordRule;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The org's password rules as a list ("At least 8 characters", ...); isPasswordValid checks a
 * password against them, and each row then shows in the brand colour once its rule is met.
 */
public class PasswordRulesAdapter extends BaseAdapter {
    private final Context context;
    private final List<PasswordRule> rules = new ArrayList<>();
    /**
     * Shared between isPasswordValid and getView; isMet counts over it.
     */
    private String password = "";

    public PasswordRulesAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<PasswordRule> rules) {
        this.rules.clear();
        if (rules != null) {
            this.rules.addAll(rules);
        }
    }

    /**
     * True when the password meets every rule (and is not empty).
     */
    public boolean isPasswordValid(String password) {
        // The password is stored before the empty check, so an empty or null password also resets
        // what the rows are coloured against.
        this.password = password == null ? "" : password;
        if (this.password.isEmpty()) {
            return false;
        }
        // With no rules, any non-empty password is valid.
        for (PasswordRule rule : rules) {
            if (!isMet(rule)) {
                return false;
            }
        }
        return true;
    }

    private boolean isMet(PasswordRule rule) {
        // Counts the characters of the rule's kind and compares the total with the rule's minimum.
        // For "Ab1!", a digit rule of count 2 sees one digit and fails. An unrecognised type
        // counts every character, so such a rule of count 8 is a plain length check.
        int count = 0;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            switch (String.valueOf(rule.getType())) {
                case "lowercase":
                    if (Character.isLowerCase(c)) count++;
                    break;
                case "uppercase":
                    if (Character.isUpperCase(c)) count++;
                    break;
                case "digit":
                    if (Character.isDigit(c)) count++;
                    break;
                case "special":
                    // Anything that is not a letter or digit counts as special, spaces included.
                    if (!Character.isLetterOrDigit(c)) count++;
                    break;
                default:
                    count++;
            }
        }
        return count >= rule.getCount();
    }

    private int textOf(PasswordRule rule) {
        switch (String.valueOf(rule.getType())) {
            case "lowercase":
                return R.string.At_least_d_lowercase_letters;
            case "uppercase":
                return R.string.At_least_d_uppercase_letters;
            case "digit":
                return R.string.At_least_d_numbers;
            case "special":
                return R.string.At_least_d_special_characters;
            default:
                return R.string.At_least_d_characters;
        }
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    @Override
    public PasswordRule getItem(int position) {
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row only when it is a TextView; the rule's count fills the formatted
        // string resource.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        PasswordRule rule = getItem(position);
        row.setText(context.getString(textOf(rule), rule.getCount()));
        row.setTextColor(isMet(rule) ? ThemeManager.getInstance().getPrimaryColor() : Color.GRAY);
        return row;
    }
}
