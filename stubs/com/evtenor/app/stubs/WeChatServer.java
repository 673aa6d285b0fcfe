package com.evtenor.app.stubs;

import com.evtenor.app.stubs.Providers.Account;
import com.evtenor.app.stubs.Providers.Provider;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for WeChat's open-platform server (api.weixin.qq.com: sns/oauth2/access_token, sns/userinfo) and its
 * picture server (thirdwx.qlogo.cn). Codes come from the WeChat app (ShadowWeChatApp) when its user agrees to a
 * sign-in; a code buys one access token; a token gives its user's profile. Errors come as WeChat gives them:
 * HTTP 200 with errcode and errmsg.
 */
class WeChatServer {

    private final String appId;
    private final String secret;
    private final Map<String, Account> codes = Collections.synchronizedMap(new HashMap<String, Account>());
    private final Map<String, Account> tokens = Collections.synchronizedMap(new HashMap<String, Account>());

    WeChatServer(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    /** The WeChat app asks for a code for its user, for the app with this id. */
    String issueCode(String forAppId, Account account) {
        if (!appId.equals(forAppId))
            return null;
        String code = Providers.token(16);
        codes.put(code, account);
        return code;
    }

    void handle(HttpExchange exchange, String host) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = Providers.form(exchange.getRequestURI().getRawQuery());
        if (host.equals("thirdwx.qlogo.cn")) {
            // /mmopen/<openid>/132
            String[] parts = path.split("/");
            Providers.picture(exchange, parts.length > 2 ? Providers.account(Provider.WECHAT, parts[2]) : null);
        } else if (path.equals("/sns/oauth2/access_token")) {
            if (!appId.equals(q.get("appid")) || !secret.equals(q.get("secret"))) {
                error(exchange, 40125, "invalid appsecret");
                return;
            }
            Account account = q.get("code") == null ? null : codes.remove(q.get("code"));
            if (account == null || !"authorization_code".equals(q.get("grant_type"))) {
                error(exchange, 40029, "invalid code");
                return;
            }
            String token = Providers.token(24);
            tokens.put(token, account);
            JSONObject o = new JSONObject();
            o.put("access_token", token);
            o.put("expires_in", 7200);
            o.put("refresh_token", Providers.token(24));
            o.put("openid", account.id);
            o.put("scope", "snsapi_userinfo");
            if (account.unionId != null)
                o.put("unionid", account.unionId);
            json(exchange, o);
        } else if (path.equals("/sns/userinfo")) {
            Account account = q.get("access_token") == null ? null : tokens.get(q.get("access_token"));
            if (account == null || !account.id.equals(q.get("openid"))) {
                error(exchange, 40001, "invalid credential, access_token is invalid or not latest");
                return;
            }
            JSONObject o = new JSONObject();
            o.put("openid", account.id);
            o.put("nickname", account.name);
            o.put("sex", account.sex);
            o.put("language", "zh_CN");
            o.put("city", "");
            o.put("province", "");
            o.put("country", "");
            o.put("headimgurl", "https://thirdwx.qlogo.cn/mmopen/" + account.id + "/132");
            o.put("privilege", new JSONArray());
            // Only an app bound to an open-platform account gets the union id.
            if (account.unionId != null)
                o.put("unionid", account.unionId);
            json(exchange, o);
        } else {
            error(exchange, 40066, "invalid url");
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws Exception {
        JSONObject o = new JSONObject();
        o.put("errcode", code);
        o.put("errmsg", message);
        json(exchange, o);
    }

    private static void json(HttpExchange exchange, JSONObject o) throws IOException {
        Providers.reply(exchange, 200, "application/json; encoding=utf-8", o.toString());
    }
}
