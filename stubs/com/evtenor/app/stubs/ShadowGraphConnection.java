/*
 * createConnection returns a PhoneConnection around the JDK's connection. The wrapper keeps the
 * length given by setChunkedStreamingMode(0) and hands it on only when setDoOutput(true) follows;
 * its overridden members forward to the wrapped connection as they are.
 */
package com.evtenor.app.stubs;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's HttpURLConnection where the Facebook SDK opens its Graph API connections
 * (a Robolectric shadow of GraphRequest.createConnection, which sets the same headers and chunked streaming):
 * Android's connection streams a request body only when there is one, while the JDK's that Robolectric hands out
 * fails a GET once chunked streaming is set. Everything else goes to the JDK's connection as it is.
 */
@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphConnection {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = new PhoneConnection((HttpURLConnection) url.openConnection());
        connection.setRequestProperty("User-Agent", (String) ReflectionHelpers.callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", java.util.Locale.getDefault().toString());
        connection.setChunkedStreamingMode(0);
        return connection;
    }

    /** Chunked streaming is applied when the request has a body (doOutput), as Android's connection does. */
    static class PhoneConnection extends HttpURLConnection {
        private final HttpURLConnection c;
        /**
         * -1 means no streaming mode was asked for. The 0 set in createConnection reaches the JDK
         * connection unchanged, and there a length of 0 or less picks its default chunk size.
         */
        private int chunk = -1;

        PhoneConnection(HttpURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        @Override
        public void setChunkedStreamingMode(int length) {
            chunk = length;
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            c.setDoOutput(doOutput);
            if (doOutput && chunk >= 0)
                c.setChunkedStreamingMode(chunk);
        }

        @Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        @Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public URL getURL() { return c.getURL(); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public String getContentEncoding() { return c.getContentEncoding(); }
        @Override public String getHeaderField(String name) { return c.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
    }
}
