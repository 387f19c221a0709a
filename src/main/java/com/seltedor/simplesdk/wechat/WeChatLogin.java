/*
 * Runs WeChat OAuth login through static shared state. init reads saved tokens from preferences
 * into loginCache and registers the WeChat API. login then takes one of three paths: it answers at
 * once with a cached token that is still valid, refreshes the token through the refresh_token
 * endpoint, or opens WeChatLoginActivity, which calls requestAuth. The authorization response
 * passed to onAuthResponse is checked against the random state and its code is exchanged for
 * tokens. Successful exchanges and refreshes both go through saveToken before the stored callback
 * is told, and init must run before login because login reads loginCache and requestAuth uses api.
 */
package com.seltedor.simplesdk.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.d.a.f.l;
import com.d.a.f.o;
import com.d.a.k;
import com.seltedor.simplesdk.LoadingDialog;
import com.seltedor.simplesdk.model.AuthTokenResult;
import com.seltedor.simplesdk.util.PreferenceStore;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONObject;

public class WeChatLogin {
    private static String TAG = "WeChatLogin";
    public static String appId = "";
    public static String appSecret = "";
    /**
     * Address of the WeChat API that the token requests go to.
     */
    public static String apiBaseUrl = "https://api.weixin.qq.com";
    public static IWXAPI api;
    private static PreferenceStore prefs;
    /**
     * In-memory copy of the saved token fields, created by loadCache during init; it is null until
     * init runs.
     */
    private static LoginCache loginCache;
    /**
     * Only one callback is held; a later login call replaces it, and every response still in
     * flight reports to the latest one.
     */
    private static LoginCallback callback;
    /**
     * WeChatLoginActivity sets this to true before requesting authorization, and its onResume
     * reads it to treat a later resume as a cancellation.
     */
    private static boolean activityLaunched = false;//授权Activity是否已拉起微信
    /**
     * Set by WeChatLoginActivity in onCreate so that responses and network errors here can finish
     * it.
     */
    public static WeChatLoginActivity loginActivity;
    private static Context context;
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    /**
     * State value of the pending authorization request; onAuthResponse reads it and clears it.
     */
    private static String authState;

    public static void requestAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Draws 130 random bits and writes them in base 32, which gives at most 26 characters (130
        // / 5); leading zeros are dropped, so the string can be shorter.
        authState = new BigInteger(130, STATE_RANDOM).toString(32);
        req.state = authState;
        api.sendReq(req);
    }

    /**
     * A forced login or an empty refresh token always opens the authorization activity; otherwise
     * a cached access token with more than five minutes left is returned without a network call,
     * and a shorter one triggers a refresh.
     */
    public static void login(final Activity act, boolean forceLogin, LoginCallback callback) {
        WeChatLogin.callback = callback;
        if (forceLogin || TextUtils.isEmpty(loginCache.refreshToken)) {
            startLoginActivity(act);
        } else {
            if (isTokenValid()) {
                // Uses the parameter, which is the same object that was just stored in the field.
                callback.onSuccess(loginCache.accessToken, loginCache.openId);
            } else {
                refreshToken();
            }
        }
    }

    private static void initApi(Context ctx) {
        // Only the application context is passed in, so the API object does not refer to the
        // calling Activity.
        api = WXAPIFactory.createWXAPI(ctx.getApplicationContext(), appId, true);
        api.registerApp(appId);
    }

    public static void init(Context ctx, String appid, String appsecret) {
        appId = appid;
        appSecret = appsecret;
        context = ctx;
        // prefs must be assigned before loadCache, which reads from it.
        prefs = PreferenceStore.getInstance(ctx);
        loadCache();
        initApi(ctx);
    }

    public static void onAuthResponse(SendAuth.Resp resp) {
        Log.i(TAG, "wxCallback:" + resp.errStr);
        //先finish掉微信回调起来的界面
        if (loginActivity != null) {
            loginActivity.finish();
        }
        // The state is read and cleared before any check, so each request can match at most one
        // response; a second response finds null and fails.
        String expectedState = authState;
        authState = null;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) { //用户同意
            // A missing pending state or a mismatched one ends in failure without the code being
            // exchanged.
            if (expectedState == null || !expectedState.equals(resp.state)) {
                if (callback != null) {
                    callback.onFailure("微信授权失败");
                }
                return;
            }
            requestAccessToken(resp.code);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            if (callback != null) {
                callback.onFailure("取消微信授权7");
            }
        } else {//错误
            if (callback != null) {
                callback.onFailure(resp.errStr);
            }
        }
    }

    private static void requestAccessToken(String code) {
        // Exchanges the one-time code for tokens; the request carries appId, appSecret and the
        // code.
        String getTokenUrl = apiBaseUrl + "/sns/oauth2/access_token?appid=" + appId +
                "&secret=" + appSecret + "&code=" + code + "&grant_type=authorization_code";

        l request = k.a(getTokenUrl);
        k.a().a(16, request, new com.d.a.f.k<JSONObject>() {

            @Override
            public void a(int what) {
                // Closes the loading dialog that the b override below shows.
                LoadingDialog.dismiss();
            }

            @Override
            public void a(int what, o<JSONObject> response) {
                // A body containing errcode is treated as an error; otherwise all five fields are
                // read, and if one is missing the JSONException is caught and only printed, so no
                // callback runs.
                AuthTokenResult tokenResult = new AuthTokenResult();
                JSONObject jsonResult = response.e();
                try {
                    if (jsonResult.has("errcode")) {//失败
                        tokenResult.errCode = jsonResult.getInt("errcode");
                        tokenResult.errMsg = jsonResult.getString("errmsg");
                        if (callback != null) {
                            callback.onFailure(tokenResult.errMsg);
                        }
                    } else {//成功
                        tokenResult.accessToken = jsonResult.getString("access_token");
                        tokenResult.expiresIn = jsonResult.getLong("expires_in");
                        tokenResult.refreshToken = jsonResult.getString("refresh_token");
                        tokenResult.openId = jsonResult.getString("openid");
                        tokenResult.scope = jsonResult.getString("scope");
                        // The cache and preferences are updated before onSuccess, so code in the
                        // callback that calls login again sees the new token.
                        saveToken(tokenResult);
                        if (callback != null) {
                            callback.onSuccess(tokenResult.accessToken, tokenResult.openId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Log.d(TAG, "getToken,网络错误:" + exception.toString());
                if (callback != null) {
                    callback.onFailure("网络错误");
                }
                // Finishes the authorization activity after a failed exchange.
                loginActivity.finish();
            }

            @Override
            public void b(int what) {
                // Uses the context stored by init.
                LoadingDialog.show(context, "获取授权信息...", null);
            }
        });
    }

    public static void setActivityLaunched(boolean activityLaunched) {
        WeChatLogin.activityLaunched = activityLaunched;
    }

    private static void startLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, WeChatLoginActivity.class);
        activity.startActivity(intent);
    }

    private static void saveToken(AuthTokenResult tokenResult) {
        loginCache.accessToken = tokenResult.accessToken;
        loginCache.openId = tokenResult.openId;
        loginCache.refreshToken = tokenResult.refreshToken;
        // expires_in is relative, so the current epoch second is added; for example, expires_in
        // 7200 at second 1000 gives an expiresAt of 8200.
        loginCache.expiresAt = tokenResult.expiresIn + System.currentTimeMillis() / 1000;
        // The refresh expiry is not taken from the response; it is set to a fixed 2505600 seconds
        // from now.
        loginCache.refreshExpiresAt = System.currentTimeMillis() / 1000 + 2505600;
        // These five keys are the same ones that loadCache reads back.
        prefs.putString("wx_token", loginCache.accessToken);
        prefs.putString("wx_openid", loginCache.openId);
        prefs.putString("wx_refresh_token", loginCache.refreshToken);
        prefs.putLong("wx_expires_time", loginCache.expiresAt);
        prefs.putLong("wx_rt_expires_time", loginCache.refreshExpiresAt);
        prefs.commit();
    }

    public interface LoginCallback {
        void onSuccess(String token, String openId);

        void onFailure(String message);
    }

    public static boolean isActivityLaunched() {
        return activityLaunched;
    }

    public static void onAuthCancelled() {
        if (callback != null) {
            callback.onFailure("取消微信授权8");
        }
    }

    /**
     * With nothing saved, the strings default to empty and the times to 0, so login goes to the
     * authorization activity because the refresh token is empty.
     */
    private static void loadCache() {
        loginCache = new LoginCache();
        loginCache.accessToken = prefs.getString("wx_token", "");
        loginCache.openId = prefs.getString("wx_openid", "");
        loginCache.expiresAt = prefs.getLong("wx_expires_time", 0L);
        loginCache.refreshToken = prefs.getString("wx_refresh_token", "");
        loginCache.refreshExpiresAt = prefs.getLong("wx_rt_expires_time", 0L);
        Log.i(TAG, "loginCache:openid=" + loginCache.openId);
    }

    private static boolean isTokenValid() {
        Log.d(TAG, "tokenIsValid:expTime=" + loginCache.expiresAt + ", SystemTime=" + System.currentTimeMillis() / 1000);
        // Valid only while more than 300 seconds remain; for example, with expiresAt 1000 and a
        // current time of 700 the difference is exactly 300, so the token counts as invalid and a
        // refresh follows.
        return loginCache.expiresAt - System.currentTimeMillis() / 1000 > 5 * 60;
    }

    private static void refreshToken() {
        // The refresh request sends the stored refresh token and appId but no secret.
        String refreshTokenUrl = apiBaseUrl + "/sns/oauth2/refresh_token?appid=" +
                appId + "&grant_type=refresh_token&refresh_token=" + loginCache.refreshToken;
        l request = k.a(refreshTokenUrl);
        k.a().a(16, request, new com.d.a.f.k<JSONObject>() {

            @Override
            public void a(int what) {
                LoadingDialog.dismiss();
            }

            @Override
            public void a(int what, o<JSONObject> response) {
                AuthTokenResult tokenResult = new AuthTokenResult();
                JSONObject jsonResult = response.e();
                try {
                    if (jsonResult.has("errcode")) {//失败
                        tokenResult.errCode = jsonResult.getInt("errcode");
                        tokenResult.errMsg = jsonResult.getString("errmsg");
                        //刷新的refreshToken过期了，或者无效了，需要重新获取refreshToken
                        if (tokenResult.errCode == 40001 || tokenResult.errCode == 40030) {
                            startLoginActivity((Activity) context);
                        } else {
                            if (callback != null) {
                                callback.onFailure(tokenResult.errMsg);
                            }
                        }
                    } else { //成功
                        tokenResult.accessToken = jsonResult.getString("access_token");
                        tokenResult.expiresIn = jsonResult.getLong("expires_in");
                        tokenResult.refreshToken = jsonResult.getString("refresh_token");
                        tokenResult.openId = jsonResult.getString("openid");
                        tokenResult.scope = jsonResult.getString("scope");
                        saveToken(tokenResult);
                        if (callback != null) {
                            callback.onSuccess(tokenResult.accessToken, tokenResult.openId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                Log.d(TAG, "refreshToken,网络错误:" + exception.toString());
                if (callback != null) {
                    callback.onFailure("网络错误");
                }
                // Unlike the exchange path, this path checks for null, because a refresh can run
                // without the authorization activity ever being opened.
                if (loginActivity != null) {
                    loginActivity.finish();
                }
            }

            @Override
            public void b(int what) {
                LoadingDialog.show(context, "获取授权信息...", null);
            }
        });
    }
}
