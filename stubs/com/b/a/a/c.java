// Stand-in for the obfuscated async HTTP client's response handler (com.b.a.a.c, used by ApiRequest):
// the client calls one of these two back on the main thread.
package com.b.a.a;

import org.apache.http.Header;

public abstract class c {

    // success: a 2xx reply
    public abstract void a(int statusCode, Header[] headers, byte[] responseBody);

    // failure: any other status, or no reply (statusCode 0, error tells why)
    public abstract void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
