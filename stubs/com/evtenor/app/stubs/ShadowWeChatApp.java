package com.evtenor.app.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evtenor.app.stubs.Providers.Account;
import com.evtenor.app.stubs.Providers.Provider;
import com.evtenor.app.stubs.Providers.Share;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Arrays;

/**
 * Stands in for the WeChat app: a Robolectric shadow of PendingIntent (Robolectric's own, extended) whose send,
 * for an intent to the WeChat app's entry activity, hands it to the WeChat app instead, as the phone does when the
 * WeChat SDK opens WeChat with a request. The app checks the request's checksum; its user
 * (Providers.signIn(WECHAT, ...)) agrees to a sign-in, and WeChat's server (WeChatServer) issues the code, or
 * cancels it (Providers.declineNextSignIn); a share is posted to the chat or moments (Providers.shared). Then
 * WeChat answers as it does, through the calling app's <package>.wxapi.WXEntryActivity, with the response bundle
 * and the checksum the SDK's handleIntent verifies. Every other pending intent goes on as Robolectric sends it.
 */
@Implements(PendingIntent.class)
public class ShadowWeChatApp extends ShadowPendingIntent {

    /** The WeChat app's own SDK level, sent with its answers. */
    private static final int WECHAT_SDK_INT = 0x26060001;

    @Implementation
    @Override
    protected void send(Context context, int code, Intent intent, PendingIntent.OnFinished onFinished,
                        Handler handler) throws PendingIntent.CanceledException {
        final Intent request = getSavedIntent();
        if (request == null || request.getComponent() == null
                || !"com.tencent.mm".equals(request.getComponent().getPackageName())) {
            super.send(context, code, intent, onFinished, handler);
            return;
        }
        final String caller = request.getStringExtra("_mmessage_appPackage");
        final String content = request.getStringExtra("_mmessage_content");
        byte[] checksum = com.tencent.mm.opensdk.channel.a.a.a(content,
                request.getIntExtra("_mmessage_sdkVersion", 0), caller);
        if (!Arrays.equals(checksum, request.getByteArrayExtra("_mmessage_checksum")))
            return;
        final String appId = Uri.parse(content).getQueryParameter("appid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer(caller, appId, request.getExtras());
            }
        });
    }

    private static void answer(String caller, String appId, Bundle request) {
        BaseResp resp;
        int type = request.getInt("_wxapi_command_type");
        if (type == 1) {
            SendAuth.Req req = new SendAuth.Req(request);
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = req.state;
            Account account = Providers.answering(Provider.WECHAT);
            String code = account == null || !"snsapi_userinfo".equals(req.scope)
                    ? null : Providers.wechat.issueCode(appId, account);
            if (code == null) {
                auth.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            } else {
                auth.errCode = BaseResp.ErrCode.ERR_OK;
                auth.code = code;
                auth.lang = "zh_CN";
                auth.country = "CN";
            }
            auth.transaction = req.transaction;
            resp = auth;
        } else if (type == 2) {
            SendMessageToWX.Req req = new SendMessageToWX.Req(request);
            String link = null;
            byte[] picture = null;
            if (req.message.mediaObject instanceof WXWebpageObject)
                link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
            else if (req.message.mediaObject instanceof WXImageObject)
                picture = ((WXImageObject) req.message.mediaObject).imageData;
            Providers.record(new Share(Provider.WECHAT, null, req.scene, req.message.title,
                    req.message.description, link, picture, req.message.thumbData));
            resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = req.transaction;
        } else {
            return;
        }
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + appId;
        Intent intent = new Intent();
        intent.setClassName(caller, caller + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
        intent.putExtras(extras);
        intent.putExtra("_mmessage_sdkVersion", WECHAT_SDK_INT);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, WECHAT_SDK_INT, "com.tencent.mm"));
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, intent).setup();
            if (controller.get().isFinishing())
                controller.pause().stop().destroy();
        } catch (ClassNotFoundException e) {
            // The app has no entry activity: WeChat cannot answer it.
        }
    }
}
