package com.seltedor.simplesdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.seltedor.simplesdk.standin.WeChatApiServer;
import com.seltedor.simplesdk.standin.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    private static final String APP_ID = "wx0123456789abcdef";
    private static final String APP_SECRET = "app-secret";

    private WeChatApiServer api;
    private WeChatApp weChat;
    private Activity host;
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        api = new WeChatApiServer(APP_ID, APP_SECRET);
        weChat = new WeChatApp(RuntimeEnvironment.getApplication(), api);
        // Points the SDK's API calls at the local server, so that requestCount sees every one of
        // them and the tokens can be checked with issued.
        WeChatLogin.apiBaseUrl = api.baseUrl();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Tests that need a fresh start or another secret call init again after this one.
        WeChatLogin.init(host, APP_ID, APP_SECRET);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void fullAuthorizationSavesTheIssuedToken() {
        ActivityController<WeChatLoginActivity> loginActivity = startLogin();
        SendAuth.Req req = weChat.authorize();
        assertEquals("snsapi_userinfo", req.scope);
        result.await();

        assertNull(result.failure);
        assertTrue(api.issued(result.token));
        assertEquals(api.openId(), result.openId);
        assertTrue(loginActivity.get().isFinishing());
        assertEquals(result.token, prefs().getString("wx_token", null));
        assertEquals(api.openId(), prefs().getString("wx_openid", null));
        // The server's expires_in is 7200, and the saved value is an absolute time in epoch
        // seconds. Requiring more than now + 7000 leaves 200 seconds of slack for the test itself
        // while still ruling out a relative 7200 or a time in milliseconds.
        assertTrue(prefs().getLong("wx_expires_time", 0) > System.currentTimeMillis() / 1000 + 7000);
    }

    @Test
    public void savedTokenAnswersAtOnceWithoutRequest() {
        String token = logIn();
        int requests = api.requestCount();
        WeChatLogin.init(host, APP_ID, APP_SECRET);
        Result again = new Result();
        // Passing false lets the saved token answer. The assertions below run without awaiting, so
        // the callback must already have run inside login.
        WeChatLogin.login(host, false, again);

        assertEquals(token, again.token);
        assertEquals(api.openId(), again.openId);
        assertEquals(requests, api.requestCount());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void dueTokenIsRefreshed() {
        String oldToken = logIn();
        // An expiry only 300 seconds ahead makes the SDK refresh rather than answer from the saved
        // token.
        prefs().edit().putLong("wx_expires_time", System.currentTimeMillis() / 1000 + 300).commit();
        WeChatLogin.init(host, APP_ID, APP_SECRET);
        Result refreshed = new Result();
        WeChatLogin.login(host, false, refreshed);
        refreshed.await();

        assertNull(refreshed.failure);
        // The server hands back the same refresh token but a new access token, so a changed token
        // proves the refresh endpoint was reached.
        assertNotEquals(oldToken, refreshed.token);
        assertTrue(api.issued(refreshed.token));
        assertEquals(refreshed.token, prefs().getString("wx_token", null));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void comingBackFromWeChatWithoutAnswerCancels() {
        ActivityController<WeChatLoginActivity> loginActivity = startLogin();
        assertNotNull(weChat.nextRequest());
        // Leaving the activity and coming back with no answer delivered imitates the user
        // returning from WeChat by the back key.
        loginActivity.pause().stop().restart().start().resume();

        // This message differs from the user-cancel message in the refusal test only by its last
        // digit, which tells the two paths apart.
        assertEquals("取消微信授权8", result.failure);
        assertTrue(loginActivity.get().isFinishing());
    }

    @Test
    public void refusedOrRepeatedStateIsNotExchanged() {
        startLogin();
        // Copies the state the SDK sent, then answers with a code that would really exchange, but
        // with a wrong state. The failure must come from the state check alone.
        SendAuth.Req req = new SendAuth.Req(weChat.nextRequest());
        SendAuth.Resp forged = new SendAuth.Resp();
        forged.code = api.issueCode(APP_ID, req.scope);
        forged.state = "not-" + req.state;
        WeChatLogin.onAuthResponse(forged);
        assertEquals("微信授权失败", result.failure);

        // The right state, but after the failed answer cleared it.
        result.failure = null;
        forged.state = req.state;
        WeChatLogin.onAuthResponse(forged);
        assertEquals("微信授权失败", result.failure);
        // Running queued work first means that any exchange posted by the SDK would have been
        // counted before the check below.
        idleMainLooper();
        assertEquals(0, api.requestCount());
    }

    @Test
    public void refusalsFromWeChatReachOnFailure() {
        startLogin();
        weChat.refuseAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("取消微信授权7", result.failure);

        startLogin();
        weChat.refuseAuth(BaseResp.ErrCode.ERR_AUTH_DENIED, "auth denied");
        assertEquals("auth denied", result.failure);
        // Neither refusal is sent to the API.
        assertEquals(0, api.requestCount());
    }

    @Test
    public void apiErrcodeReachesOnFailure() {
        // The server answers errcode 40125, "invalid appsecret"; errmsg goes unchanged to
        // onFailure, and no token is saved.
        WeChatLogin.init(host, APP_ID, "wrong-secret");
        startLogin();
        weChat.authorize();
        result.await();

        assertEquals("invalid appsecret", result.failure);
        assertEquals("", prefs().getString("wx_token", ""));
    }

    @Test
    public void unreachableApiIsNetworkError() {
        startLogin();
        // Stopping the server after the request reached WeChat makes the later code exchange fail
        // to connect.
        api.stop();
        weChat.authorize();
        result.await();

        assertEquals("网络错误", result.failure);
    }

    @Test
    public void refreshRefusedWith40030AuthorizesAgain() {
        logIn();
        // With a revoked refresh token and an expiry of 0, the refresh is refused with 40030. The
        // SDK then starts a new authorization rather than failing.
        prefs().edit().putString("wx_refresh_token", "revoked").putLong("wx_expires_time", 0).commit();
        WeChatLogin.init(host, APP_ID, APP_SECRET);
        Result again = new Result();
        WeChatLogin.login(host, false, again);

        Intent[] next = new Intent[1];
        // The activity starts only after the HTTP answer has been handled on the main thread, so
        // the loop keeps running it. The array lets the lambda hand the Intent out.
        runMainLooperUntil(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(WeChatLoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertNull(again.failure);
    }

    /** Logs in through full authorization and gives the token. */
    private String logIn() {
        startLogin();
        weChat.authorize();
        result.await();
        assertNull(result.failure);
        return result.token;
    }

    /** Calls login and starts WeChatLoginActivity from the Intent that it sent, as Android does. */
    private ActivityController<WeChatLoginActivity> startLogin() {
        // Every call shares the one result object, so a later answer overwrites the fields of an
        // earlier one. The assertion below fails if login answered from a saved token instead.
        WeChatLogin.login(host, true, result);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WeChatLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WeChatLoginActivity.class, intent).setup();
    }

    private static SharedPreferences prefs() {
        // The same file that PreferenceStore writes, "simplesdk", so the tests can read and change
        // what the SDK saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("simplesdk", Context.MODE_PRIVATE);
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for five seconds at most. */
    private static void runMainLooperUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            // The server and the HTTP workers run on other threads, so each round runs the looper
            // and then sleeps 10 ms to give them real time to answer.
            idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Records what the SDK reported. Tests that reuse it clear failure by hand, and await stops at
     * the first token or failure it sees.
     */
    private static class Result implements WeChatLogin.LoginCallback {
        String token;
        String openId;
        String failure;

        @Override
        public void onSuccess(String token, String openId) {
            this.token = token;
            this.openId = openId;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
        }

        void await() {
            runMainLooperUntil(() -> token != null || failure != null);
        }
    }
}
