// Stand-in for the obfuscated async HTTP client (com.b.a.a.a_2, used by ApiRequest): sends a form POST with
// the JDK's HttpURLConnection on a background thread and calls the handler back on the main thread.
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class a_2 {

    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http-client");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int httpPort;
    private final int httpsPort;
    private int timeoutMs = 10000;
    private String userAgent;

    // fixNoHttpResponse has no meaning for HttpURLConnection; the ports are used when a URL names none
    public a_2(boolean fixNoHttpResponse, int httpPort, int httpsPort) {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    // connect and read timeout
    public void a(int timeout) {
        timeoutMs = timeout;
    }

    // user agent
    public void a(String agent) {
        userAgent = agent;
    }

    // form POST of params to url
    public void a(final String url, final o params, final c handler) {
        final int timeout = timeoutMs;
        final String agent = userAgent;
        pool.execute(() -> {
            int status = 0;
            Header[] headers = null;
            byte[] body = null;
            try {
                URL u = new URL(url);
                if (u.getPort() == -1) {
                    int port = "https".equals(u.getProtocol()) ? httpsPort : httpPort;
                    u = new URL(u.getProtocol(), u.getHost(), port, u.getFile());
                }
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (agent != null) {
                    conn.setRequestProperty("User-Agent", agent);
                }
                byte[] form = encode(params).getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form);
                }
                status = conn.getResponseCode();
                headers = headersOf(conn);
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                body = in == null ? null : readAll(in);
                conn.disconnect();
            } catch (final IOException e) {
                final int s = status;
                final Header[] h = headers;
                final byte[] b = body;
                mainHandler.post(() -> handler.a(s, h, b, e));
                return;
            }
            final int s = status;
            final Header[] h = headers;
            final byte[] b = body;
            if (s >= 200 && s < 300) {
                mainHandler.post(() -> handler.a(s, h, b));
            } else {
                final IOException e = new IOException("HTTP status " + s);
                mainHandler.post(() -> handler.a(s, h, b, e));
            }
        });
    }

    private static String encode(o params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> f : params.fields.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(f.getValue() == null ? "" : f.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static Header[] headersOf(HttpURLConnection conn) {
        List<Header> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            for (String v : e.getValue()) {
                list.add(new BasicHeader(e.getKey(), v));
            }
        }
        return list.toArray(new Header[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
