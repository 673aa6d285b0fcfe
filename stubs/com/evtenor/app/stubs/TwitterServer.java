package com.evtenor.app.stubs;

import com.evtenor.app.stubs.Providers.Account;
import com.evtenor.app.stubs.Providers.Provider;
import com.evtenor.app.stubs.Providers.Share;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for Twitter's server (api.twitter.com) as twitter4j reaches it with its default URLs: OAuth 1.0a
 * (oauth/request_token, the sign-in page oauth/authorize, oauth/access_token; every request's HMAC-SHA1 signature
 * is checked against the app's consumer secret and the token's secret), users/show.json, statuses/update.json and
 * statuses/update_with_media.json (a repeated text is refused as a duplicate, as Twitter does); and its picture
 * server (pbs.twimg.com). The sign-in page answers for the person signed in in the phone's browser
 * (Providers.signIn(TWITTER, ...)): it sends the browser on to the app's callback with a verifier, or with
 * "denied" when they cancel (Providers.declineNextSignIn).
 */
class TwitterServer {

    private final String consumerKey;
    private final String consumerSecret;
    /** request token -> {secret, callback, verifier, account id} */
    private final Map<String, String[]> requestTokens = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** access token -> secret; the token starts with the user's id, as Twitter's do. */
    private final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Status ids here start at 1000 and go up by one per post, unlike Twitter's large time-based
     * ids.
     */
    private long nextStatus = 1000;

    TwitterServer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    void handle(HttpExchange exchange, String host) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Providers.form(exchange.getRequestURI().getRawQuery());
        if (host.equals("pbs.twimg.com")) {
            // /profile_images/<id>/photo_<size>.jpg
            String[] parts = path.split("/");
            Providers.picture(exchange, parts.length > 2 ? Providers.account(Provider.TWITTER, parts[2]) : null);
            return;
        }
        if (path.equals("/oauth/authorize")) {
            page(exchange, query.get("oauth_token"));
            return;
        }
        byte[] body = Providers.body(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? Providers.form(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
        Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        String tokenSecret = "";
        if (token != null) {
            String[] request = requestTokens.get(token);
            tokenSecret = request != null ? request[0] : accessTokens.get(token);
        }
        // Only the consumer key, the token and the signature are checked here; oauth_timestamp and
        // oauth_nonce are not, so a request with an old timestamp or a reused nonce still passes,
        // whereas Twitter refuses it.
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null
                || !signed(exchange, host, path, query, form, oauth, tokenSecret)) {
            error(exchange, 401, 32, "Could not authenticate you.");
            return;
        }
        if (path.equals("/oauth/request_token")) {
            String requestToken = Providers.token(16);
            String secret = Providers.token(16);
            requestTokens.put(requestToken, new String[]{secret, param(oauth, form, "oauth_callback"), null, null});
            Providers.reply(exchange, 200, "text/html; charset=utf-8", "oauth_token=" + requestToken
                    + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token")) {
            String[] request = token == null ? null : requestTokens.get(token);
            if (request == null || request[2] == null || !request[2].equals(param(oauth, form, "oauth_verifier"))) {
                Providers.reply(exchange, 401, "text/plain",
                        "Error processing your OAuth request: Invalid oauth_verifier parameter");
                return;
            }
            requestTokens.remove(token);
            Account account = Providers.account(Provider.TWITTER, request[3]);
            String accessToken = account.id + "-" + Providers.token(16);
            String secret = Providers.token(16);
            accessTokens.put(accessToken, secret);
            // Both user_id and screen_name carry the account id here, while Twitter sends the
            // user's handle as screen_name.
            Providers.reply(exchange, 200, "text/html; charset=utf-8", "oauth_token=" + accessToken
                    + "&oauth_token_secret=" + secret + "&user_id=" + account.id + "&screen_name=" + account.id);
        } else if (path.equals("/1.1/users/show.json")) {
            Account account = Providers.account(Provider.TWITTER, query.get("user_id"));
            if (user(token) == null || account == null) {
                error(exchange, 404, 50, "User not found.");
                return;
            }
            Providers.reply(exchange, 200, "application/json;charset=utf-8", user(account).toString());
        } else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            Account account = user(token);
            String text = form.get("status");
            byte[] picture = null;
            if (path.endsWith("update_with_media.json")) {
                Map<String, byte[]> parts = Providers.multipart(exchange, body);
                text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : null;
                picture = parts.get("media[]");
            }
            if (account == null || text == null) {
                error(exchange, 403, 170, "Missing required parameter: status.");
                return;
            }
            if (statuses.contains(account.id + "\n" + text)) {
                error(exchange, 403, 187, "Status is a duplicate.");
                return;
            }
            statuses.add(account.id + "\n" + text);
            Providers.record(new Share(Provider.TWITTER, account.id, 0, null, text, null, picture, null));
            JSONObject status = new JSONObject();
            long id;
            synchronized (this) {
                id = nextStatus++;
            }
            status.put("id", id);
            status.put("id_str", String.valueOf(id));
            status.put("text", text);
            status.put("created_at", date());
            status.put("user", user(account));
            Providers.reply(exchange, 200, "application/json;charset=utf-8", status.toString());
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** The sign-in page: the person signed in in the browser authorises the app, or cancels. */
    private void page(HttpExchange exchange, String token) throws Exception {
        String[] request = token == null ? null : requestTokens.get(token);
        if (request == null) {
            Providers.reply(exchange, 403, "text/html; charset=utf-8",
                    "<html><body>This page is no longer valid.</body></html>");
            return;
        }
        // No page is shown here: the browser goes straight on to the callback, while Twitter first
        // shows a page on which the person confirms or cancels.
        Account account = Providers.answering(Provider.TWITTER);
        String callback = request[1] + (request[1].contains("?") ? "&" : "?");
        if (account == null) {
            requestTokens.remove(token);
            Providers.redirect(exchange, callback + "denied=" + token);
            return;
        }
        request[2] = Providers.token(16);
        request[3] = account.id;
        Providers.redirect(exchange, callback + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
    }

    /** An OAuth parameter, sent in the Authorization header or in the body. */
    private static String param(Map<String, String> oauth, Map<String, String> form, String name) {
        return oauth.containsKey(name) ? oauth.get(name) : form.get(name);
    }

    private Account user(String accessToken) {
        if (accessToken == null || !accessTokens.containsKey(accessToken))
            return null;
        return Providers.account(Provider.TWITTER, accessToken.substring(0, accessToken.indexOf('-')));
    }

    private static JSONObject user(Account account) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", Long.parseLong(account.id));
        user.put("id_str", account.id);
        user.put("name", account.name);
        // The screen name is the account id, not a handle as on Twitter.
        user.put("screen_name", account.id);
        // This server answers HTTPS only: both picture URLs are https ones.
        String picture = "https://pbs.twimg.com/profile_images/" + account.id + "/photo_normal.jpg";
        user.put("profile_image_url", picture);
        user.put("profile_image_url_https", picture);
        // The current time on each call, while Twitter gives the date the account was made.
        user.put("created_at", date());
        return user;
    }

    private static String date() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        JSONObject o = new JSONObject();
        o.put("errors", new JSONArray().put(error));
        Providers.reply(exchange, status, "application/json;charset=utf-8", o.toString());
    }

    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> map = new HashMap<String, String>();
        if (header == null || !header.startsWith("OAuth "))
            return map;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find())
            map.put(m.group(1), Providers.decode(m.group(2)));
        return map;
    }

    /** Checks the request's HMAC-SHA1 signature (OAuth 1.0a). */
    private boolean signed(HttpExchange exchange, String host, String path, Map<String, String> query,
                           Map<String, String> form, Map<String, String> oauth, String tokenSecret) throws Exception {
        List<String> params = new ArrayList<String>();
        for (Map<String, String> source : new Map[]{query, form, oauth})
            for (Map.Entry<String, String> e : source.entrySet())
                if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
                    params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        Collections.sort(params);
        String base = exchange.getRequestMethod() + "&" + encode("https://" + host + path) + "&"
                + encode(String.join("&", params));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret))
                .getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.US_ASCII)));
        return signature.equals(oauth.get("oauth_signature"));
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
