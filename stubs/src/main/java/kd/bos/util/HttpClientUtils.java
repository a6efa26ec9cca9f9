// Stand-in for the host platform: real HTTP requests (java.net), for the project's calls to other servers.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {

    private static final int TIMEOUT = 30000;

    private HttpClientUtils() {
    }

    public static String get(String url) {
        try {
            return send("GET", url, null, null, null, TIMEOUT, TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A form-encoded POST. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) {
        StringBuilder form = new StringBuilder();
        if (body != null) {
            for (Map.Entry<String, Object> e : body.entrySet()) {
                form.append(form.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=')
                        .append(encode(e.getValue() == null ? "" : e.getValue().toString()));
            }
        }
        try {
            return send("POST", url, header, "application/x-www-form-urlencoded;charset=UTF-8", form.toString(), TIMEOUT, TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return postjson(url, header, json, TIMEOUT, TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout, int readTimeout)
            throws IOException {
        return send("POST", url, header, "application/json;charset=UTF-8", json, connectionTimeout, readTimeout);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String send(String method, String url, Map<String, String> header, String contentType, String body,
                               int connectionTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(connectionTimeout);
        c.setReadTimeout(readTimeout);
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            String text = bytes.toString("UTF-8");
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + text);
            }
            return text;
        }
    }
}
