// Stand-in for the obfuscated phone-number library's number holder (com.a.a.a.j, used by PhoneUtils):
// j.a_2 is a parsed phone number, handing on to libphonenumber's Phonenumber.PhoneNumber.
package com.a.a.a;

import com.google.i18n.phonenumbers.Phonenumber;

public class j {

    public static class a_2 {

        final Phonenumber.PhoneNumber number;

        a_2(Phonenumber.PhoneNumber number) {
            this.number = number;
        }

        // country calling code
        public int a() {
            return number.getCountryCode();
        }
    }
}
