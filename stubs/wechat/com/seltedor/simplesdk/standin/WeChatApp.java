/*
 * Stand-in for the WeChat app (a host program), for tests under Robolectric. It installs a package
 * com.tencent.mm signed as the WeChat OpenSDK expects, so that the SDK's sendReq delivers, reads
 * each request back from the Intent that the SDK started, and answers it as WeChat would, to where
 * an app's wxapi.WXEntryActivity hands answers: WeChatLogin.onAuthResponse and
 * WeChatShare.onShareResponse.
 */
package com.seltedor.simplesdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.seltedor.simplesdk.wechat.WeChatLogin;
import com.seltedor.simplesdk.wechat.WeChatShare;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    private final Application application;
    private final WeChatApiServer api;

    /** Installs the WeChat package; auth requests get their codes from api. */
    public WeChatApp(Application application, WeChatApiServer api) throws ReflectiveOperationException {
        this.application = application;
        this.api = api;
        // The signature that the SDK checks is read from the SDK itself.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    /**
     * The extras of the next Intent started for WeChat, or null when none was sent. Intents for
     * other components are passed over.
     */
    public Bundle nextRequest() {
        ShadowApplication shadow = shadowOf(application);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent.getExtras();
            }
        }
        return null;
    }

    /** The user authorizes: a code from the API for the requesting app, with the request's state. */
    public SendAuth.Req authorize() {
        Bundle request = requireRequest();
        SendAuth.Req req = new SendAuth.Req(request);
        String appId = Uri.parse(request.getString(ConstantsAPI.CONTENT)).getQueryParameter("appid");
        SendAuth.Resp resp = authResponse(req, BaseResp.ErrCode.ERR_OK, null);
        resp.code = api.issueCode(appId, req.scope);
        // Unlike WeChat, which answers by starting the app's WXEntryActivity, this calls
        // onAuthResponse directly on the calling thread.
        WeChatLogin.onAuthResponse(resp);
        return req;
    }

    /** The user cancels or denies the auth request: errCode is ERR_USER_CANCEL or ERR_AUTH_DENIED. */
    public SendAuth.Req refuseAuth(int errCode, String errStr) {
        SendAuth.Req req = new SendAuth.Req(requireRequest());
        WeChatLogin.onAuthResponse(authResponse(req, errCode, errStr));
        return req;
    }

    /** Answers the next share request with errCode, and gives the request as WeChat read it. */
    public SendMessageToWX.Req answerShare(int errCode, String errStr) {
        SendMessageToWX.Req req = new SendMessageToWX.Req(requireRequest());
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.transaction = req.transaction;
        // Likewise delivered straight to onShareResponse, with no Activity in between.
        WeChatShare.onShareResponse(resp);
        return req;
    }

    private static SendAuth.Resp authResponse(SendAuth.Req req, int errCode, String errStr) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.state = req.state;
        resp.transaction = req.transaction;
        return resp;
    }

    private Bundle requireRequest() {
        Bundle request = nextRequest();
        if (request == null) {
            throw new IllegalStateException("no request reached WeChat");
        }
        return request;
    }
}
