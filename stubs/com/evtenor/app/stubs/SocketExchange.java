package com.evtenor.app.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP/1.1 exchange on a socket of the providers' stand-in server (Providers): reads the request line,
 * the headers and a Content-Length body; the reply is sent with "Connection: close".
 */
class SocketExchange extends HttpExchange {

    private final Socket socket;
    private final String method;
    private final URI uri;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private final InputStream body;
    private final OutputStream out;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private int status = -1;

    SocketExchange(Socket socket) throws IOException {
        this.socket = socket;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String[] request = line(in).split(" ");
        method = request[0];
        uri = URI.create(request.length > 1 ? request[1] : "/");
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0)
                requestHeaders.add(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        String length = requestHeaders.getFirst("Content-Length");
        byte[] data = new byte[length == null ? 0 : Integer.parseInt(length)];
        in.readFully(data);
        body = new ByteArrayInputStream(data);
        out = socket.getOutputStream();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                b.write(c);
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        return uri;
    }

    @Override
    public String getRequestMethod() {
        return method;
    }

    @Override
    public HttpContext getHttpContext() {
        // Gives null here, while the JDK's server returns the context the handler was registered
        // on.
        return null;
    }

    @Override
    public void close() {
        try {
            out.flush();
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    @Override
    public InputStream getRequestBody() {
        return body;
    }

    @Override
    public OutputStream getResponseBody() {
        return out;
    }

    /** length -1: no body. */
    @Override
    public void sendResponseHeaders(int code, long length) throws IOException {
        status = code;
        // The reason phrase is Found for any 3xx and OK for everything else, and a length of 0
        // sends Content-Length: 0, whereas the JDK's server treats 0 as a chunked body of any
        // length.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code / 100 == 3 ? " Found" : " OK")
                .append("\r\nContent-Length: ").append(Math.max(0, length)).append("\r\nConnection: close\r\n");
        for (Map.Entry<String, List<String>> e : responseHeaders.entrySet())
            for (String value : e.getValue())
                head.append(e.getKey()).append(": ").append(value).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    @Override
    public int getResponseCode() {
        return status;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    public String getProtocol() {
        // Always HTTP/1.1 here; the JDK's server returns the protocol given in the request line.
        return "HTTP/1.1";
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Both streams are ignored here, while in the JDK they replace the streams the exchange hands
     * out.
     */
    @Override
    public void setStreams(InputStream i, OutputStream o) {
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
