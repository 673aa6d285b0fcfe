package com.evtenor.app.stubs;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the sign-in providers' servers (WeChat, Twitter, Facebook) and is the one class a run uses for
 * them: start/stop, the person signed in at each provider's app or page, and what was shared through them.
 * One HTTPS server (a JDK SSLServerSocket, one HTTP/1.1 request a connection, see SocketExchange) listens on port 443 of the address the providers' host names
 * resolve to (src/test/resources/hosts), with the key of target/providers.p12, the file the test JVM trusts
 * (javax.net.ssl.trustStore); it hands each request to the provider whose host it names. start() also puts the
 * WeChat app on the phone (its package with its signature, as the WeChat SDK checks it).
 */
public final class Providers {

    public enum Provider { WECHAT, TWITTER, FACEBOOK }

    /** A person's account at a provider. */
    public static final class Account {
        public final Provider provider;
        public final String id;
        public final String name;
        /** WeChat: 1 male, 2 female, 0 unknown. */
        public final int sex;
        /** WeChat only: the id across the developer's apps; null when the app is bound to no open-platform account. */
        public final String unionId;
        /** The profile picture, a JPEG. */
        public final byte[] picture;

        Account(Provider provider, String id, String name, int sex, String unionId, byte[] picture) {
            this.provider = provider;
            this.id = id;
            this.name = name;
            this.sex = sex;
            this.unionId = unionId;
            this.picture = picture;
        }
    }

    /** What a provider received in one share. */
    public static final class Share {
        public final Provider provider;
        /** The account it was shared as (null: WeChat, whose app shares as its own user). */
        public final String accountId;
        /** WeChat: 0 chat, 1 moments. */
        public final int scene;
        public final String title;
        public final String text;
        public final String link;
        /** The picture shared (WeChat image, Twitter media), or null. */
        public final byte[] picture;
        /** WeChat: the thumbnail shown with the message. */
        public final byte[] thumb;

        Share(Provider provider, String accountId, int scene, String title, String text, String link,
              byte[] picture, byte[] thumb) {
            this.provider = provider;
            this.accountId = accountId;
            this.scene = scene;
            this.title = title;
            this.text = text;
            this.link = link;
            this.picture = picture;
            this.thumb = thumb;
        }
    }

    private static SSLServerSocket server;
    private static ExecutorService executor;
    static final Map<Provider, Account> signedIn = Collections.synchronizedMap(new HashMap<Provider, Account>());
    static final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<String, Account>());
    private static final Map<Provider, Boolean> declines = Collections.synchronizedMap(new HashMap<Provider, Boolean>());
    private static final List<Share> shares = Collections.synchronizedList(new ArrayList<Share>());
    static WeChatServer wechat;
    static TwitterServer twitter;
    static FacebookServer facebook;
    private static final SecureRandom random = new SecureRandom();

    private Providers() {
    }

    /**
     * Starts the providers' server, empty, for the app of this context: each provider knows the app by the
     * credentials the app was registered with (its string resources weixin_app_id / weixin_secret,
     * twitter_app_id / twitter_secret, facebook_app_id). Puts the WeChat app on the phone.
     */
    public static synchronized void start(Context context) throws Exception {
        stop();
        signedIn.clear();
        accounts.clear();
        declines.clear();
        shares.clear();
        wechat = new WeChatServer(string(context, "weixin_app_id"), string(context, "weixin_secret"));
        twitter = new TwitterServer(string(context, "twitter_app_id"), string(context, "twitter_secret"));
        facebook = new FacebookServer(string(context, "facebook_app_id"));
        installWeChat(context);
        // A new phone: the Facebook SDK, loaded once for all runs, keeps no account of an earlier one.
        if (FacebookSdk.isInitialized())
            AccessToken.setCurrentAccessToken(null);
        // This phone has no Google Play services: the Facebook SDK's look-up of the advertising id finds no service.
        shadowOf((Application) context.getApplicationContext())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        // The sandbox's own TLS (Conscrypt), as the app's connections use: the JDK's TLS fails there on its
        // elliptic-curve classes.
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress address = InetAddress.getByName("api.weixin.qq.com");
        SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(443, 50, address);
        server = socket;
        executor = Executors.newCachedThreadPool();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                accept(socket);
            }
        });
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // closed already
            }
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Creates an account and signs it in at the provider's app (WeChat) or in the phone's browser (Twitter,
     * Facebook): the sign-in that follows is this person's. pictureColor: the colour of its profile picture.
     */
    public static Account signIn(Provider provider, String id, String name, int sex, String unionId, int pictureColor) {
        Account account = new Account(provider, id, name, sex, unionId, picture(pictureColor));
        accounts.put(provider + "/" + id, account);
        signedIn.put(provider, account);
        return account;
    }

    /** The person cancels the next sign-in at this provider (in its app or on its page). */
    public static void declineNextSignIn(Provider provider) {
        declines.put(provider, true);
    }

    /** Everything shared through this provider so far, oldest first. */
    public static List<Share> shared(Provider provider) {
        List<Share> list = new ArrayList<Share>();
        synchronized (shares) {
            for (Share share : shares)
                if (share.provider == provider)
                    list.add(share);
        }
        return list;
    }

    // ---- for the providers' parts ----

    /** The person who answers a sign-in at this provider now, or null when they cancel it. */
    static Account answering(Provider provider) {
        if (Boolean.TRUE.equals(declines.remove(provider)))
            return null;
        return signedIn.get(provider);
    }

    static Account account(Provider provider, String id) {
        return accounts.get(provider + "/" + id);
    }

    static void record(Share share) {
        shares.add(share);
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static String string(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** The WeChat app's package, signed with the certificate the SDK accepts (it keeps it in WXApiImplComm). */
    private static void installWeChat(Context context) throws Exception {
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static byte[] picture(int rgb) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void accept(SSLServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client.setSoTimeout(15000);
                            handle(new SocketExchange(client));
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            try {
                                client.close();
                            } catch (IOException e) {
                                // closed already
                            }
                        }
                    }
                });
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or one client's handshake failed
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            if (host.equals("api.weixin.qq.com") || host.equals("thirdwx.qlogo.cn"))
                wechat.handle(exchange, host);
            else if (host.equals("api.twitter.com") || host.equals("pbs.twimg.com"))
                twitter.handle(exchange, host);
            else if (host.endsWith("facebook.com") || host.equals("platform-lookaside.fbsbx.com"))
                facebook.handle(exchange, host);
            else
                reply(exchange, 404, "text/plain", "no such host");
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- HTTP helpers ----

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty())
            return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return parts;
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    static void picture(HttpExchange exchange, Account account) throws IOException {
        if (account == null)
            reply(exchange, 404, "text/plain", "no such picture");
        else
            reply(exchange, 200, "image/jpeg", account.picture);
    }
}
