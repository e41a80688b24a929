package a.f.c.a;

import com.google.i18n.phonenumbers.Phonenumber;

/**
 * The name the code uses for libphonenumber's Phonenumber.PhoneNumber.
 */
public class n extends Phonenumber.PhoneNumber {
}
