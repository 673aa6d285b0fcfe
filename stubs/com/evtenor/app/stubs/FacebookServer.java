/*
 * Answers the Facebook SDK's requests that Providers routes here: the sign-in and share dialogs
 * answer by redirecting to the caller's redirect_uri, each token issued at sign-in maps to its
 * account for later /me calls, and any other request gets a Graph API error.
 */
package com.evtenor.app.stubs;

import com.evtenor.app.stubs.Providers.Account;
import com.evtenor.app.stubs.Providers.Provider;
import com.evtenor.app.stubs.Providers.Share;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for Facebook's servers as the Facebook SDK reaches them: the dialogs on m.facebook.com (dialog/oauth:
 * sign-in, answering the SDK's fbconnect://success redirect with an access token and a signed request for the
 * person signed in in the phone's browser, or access_denied when they cancel; dialog/share: posts the link and
 * quote as that person; dialog/feed likewise), the Graph API on graph.facebook.com (me, with the fields asked for; other calls get the
 * Graph API's error) and the profile pictures (platform-lookaside.fbsbx.com).
 */
class FacebookServer {

    private final String appId;
    /**
     * The signed_request is signed with this random per-server key, where Facebook signs with the
     * app secret, so the app cannot check it against its own secret.
     */
    private final byte[] key = Providers.token(16).getBytes(StandardCharsets.US_ASCII);
    private final Map<String, Account> tokens = Collections.synchronizedMap(new HashMap<String, Account>());
    private int posts;

    FacebookServer(String appId) {
        this.appId = appId;
    }

    void handle(HttpExchange exchange, String host) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = Providers.form(exchange.getRequestURI().getRawQuery());
        if (host.equals("platform-lookaside.fbsbx.com")) {
            Providers.picture(exchange, q.get("asid") == null ? null : Providers.account(Provider.FACEBOOK, q.get("asid")));
        } else if (host.equals("m.facebook.com") && path.endsWith("/dialog/oauth")) {
            String redirect = q.get("redirect_uri");
            Account account = appId.equals(q.get("client_id")) ? Providers.answering(Provider.FACEBOOK) : null;
            if (account == null) {
                Providers.redirect(exchange, redirect + "?error=access_denied&error_code=200"
                        + "&error_description=Permissions+error&error_reason=user_denied#_=_");
                return;
            }
            String token = "EAA" + Providers.token(24);
            tokens.put(token, account);
            JSONObject payload = new JSONObject();
            payload.put("algorithm", "HMAC-SHA256");
            payload.put("issued_at", System.currentTimeMillis() / 1000);
            payload.put("user_id", account.id);
            // The payload is encoded here with padded standard Base64, where Facebook uses
            // base64url for both parts.
            String body = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
            Providers.redirect(exchange, redirect + "#access_token=" + token + "&expires_in=5184000"
                    + "&granted_scopes=" + encode(q.containsKey("scope") ? q.get("scope") : "public_profile")
                    + "&signed_request=" + encode(signature + "." + body) + "&state=" + encode(q.get("state")));
        } else if (host.equals("m.facebook.com") && (path.endsWith("/dialog/share") || path.endsWith("/dialog/feed"))) {
            String redirect = q.get("redirect_uri");
            Account account = q.containsKey("access_token") ? tokens.get(q.get("access_token"))
                    : Providers.answering(Provider.FACEBOOK);
            if (account == null) {
                Providers.redirect(exchange, redirect + "?error_code=4201&error_message=User+canceled+the+Dialog+flow");
                return;
            }
            String link = q.containsKey("href") ? q.get("href") : q.containsKey("link") ? q.get("link") : q.get("media");
            Providers.record(new Share(Provider.FACEBOOK, account.id, 0, null, q.get("quote"), link, null, null));
            int post;
            synchronized (this) {
                post = ++posts;
            }
            Providers.redirect(exchange, redirect + "?post_id=" + account.id + "_" + post);
        } else if (host.equals("graph.facebook.com") && path.endsWith("/me")) {
            Account account = q.get("access_token") == null ? null : tokens.get(q.get("access_token"));
            if (account == null) {
                error(exchange, 190, "OAuthException", "Invalid OAuth access token.");
                return;
            }
            JSONObject me = new JSONObject();
            String fields = q.containsKey("fields") ? q.get("fields") : "id,name";
            for (String field : fields.split(",(?![^(]*\\))")) {
                String name = field.split("[.{(]")[0].trim();
                // Unknown field names are skipped here, while the Graph API answers them with an
                // error; modifiers such as picture.width(...) are cut off and ignored, so the
                // picture is always 200 by 200.
                if (name.equals("id"))
                    me.put("id", account.id);
                else if (name.equals("name"))
                    me.put("name", account.name);
                else if (name.equals("first_name"))
                    me.put("first_name", account.name.split(" ")[0]);
                else if (name.equals("last_name"))
                    me.put("last_name", account.name.substring(account.name.indexOf(' ') + 1));
                else if (name.equals("link"))
                    me.put("link", "https://www.facebook.com/app_scoped_user_id/" + account.id + "/");
                else if (name.equals("picture")) {
                    JSONObject data = new JSONObject();
                    data.put("height", 200);
                    data.put("width", 200);
                    data.put("is_silhouette", false);
                    data.put("url", "https://platform-lookaside.fbsbx.com/platform/profilepic/?asid=" + account.id
                            + "&height=200&width=200");
                    me.put("picture", new JSONObject().put("data", data));
                }
            }
            Providers.reply(exchange, 200, "application/json; charset=UTF-8", me.toString());
        } else {
            error(exchange, 100, "GraphMethodException", "Unsupported request.");
        }
    }

    private static void error(HttpExchange exchange, int code, String type, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("type", type);
        error.put("code", code);
        Providers.reply(exchange, 400, "application/json; charset=UTF-8", new JSONObject().put("error", error).toString());
    }

    private static String encode(String s) throws Exception {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
