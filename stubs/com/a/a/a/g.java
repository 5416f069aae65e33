// Stand-in for the obfuscated phone-number library's parse exception (com.a.a.a.g, caught by PhoneUtils):
// wraps libphonenumber's NumberParseException.
package com.a.a.a;

public class g extends Exception {

    public g(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
