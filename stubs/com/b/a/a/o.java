// Stand-in for the obfuscated async HTTP client's request params (com.b.a.a.o, used by ApiTask/ApiRequest):
// the form fields of one POST; a put of a key already there replaces its value.
package com.b.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class o {

    final Map<String, String> fields = new LinkedHashMap<>();

    public void a(String key, String value) {
        fields.put(key, value);
    }
}
