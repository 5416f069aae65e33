// Stand-in for the obfuscated phone-number library's util (com.a.a.a.h, used by PhoneUtils.formatPhoneNumber):
// parse and format, handing on to libphonenumber's PhoneNumberUtil; h.a_2 is the number format.
package com.a.a.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class h {

    public enum a_2 {
        NATIONAL(PhoneNumberUtil.PhoneNumberFormat.NATIONAL),
        E164(PhoneNumberUtil.PhoneNumberFormat.E164);

        final PhoneNumberUtil.PhoneNumberFormat format;

        a_2(PhoneNumberUtil.PhoneNumberFormat format) {
            this.format = format;
        }
    }

    private static final h instance = new h();

    // getInstance
    public static h a() {
        return instance;
    }

    // parse number for the region
    public j.a_2 a(String number, String region) throws g {
        try {
            return new j.a_2(PhoneNumberUtil.getInstance().parse(number, region));
        } catch (NumberParseException e) {
            throw new g(e);
        }
    }

    // format
    public String a(j.a_2 number, a_2 format) {
        return PhoneNumberUtil.getInstance().format(number.number, format.format);
    }
}
