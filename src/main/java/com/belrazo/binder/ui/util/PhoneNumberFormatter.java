package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.vo.ContactInfo;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class PhoneNumberFormatter {

    /**
     * Format phone number to the international format when it is valid.
     *
     * @param userPhone: the user phone number from api
     * @return the formatted number, or the raw number if it can't be formatted
     */
    public static String formatPhoneNumber(String userPhone) {

        // Starts as the raw input, so any failure below returns the number unchanged.
        String phone = userPhone;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phone_after_parse = phoneUtil.parse(userPhone, null);
            boolean isValid = phoneUtil.isValidNumber(phone_after_parse);

            // Only numbers that pass the validity check are reformatted; others come back exactly
            // as given.
            if (isValid) {
                phone = phoneUtil.format(phone_after_parse,
                        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception e) {
            // fall back to the raw number
        }
        return phone;
    }

    /**
     * user must not be null; a null or empty phone is returned as is.
     */
    public static String getFormattedUserPhone(User2 user) {
        String phone = user.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        return formatPhoneNumber(phone);
    }

    public static String getFormattedContactPhone(ContactInfo contact) {
        String phone = contact.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }
        return formatPhoneNumber(phone);
    }
}
