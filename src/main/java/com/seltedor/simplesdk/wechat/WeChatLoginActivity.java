/*
 * Invisible activity that starts a WeChat authorization request as soon as it is created and
 * registers itself with WeChatLogin so that it can be finished when the answer arrives.
 */
package com.seltedor.simplesdk.wechat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.seltedor.simplesdk.LoadingDialog;

// 仅是为了引导微信授权而存在,不可见的Activity
public class WeChatLoginActivity extends Activity {
    private static String TAG = "WeChatLoginActivity";
    private boolean isFirstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVisible(false);
        WeChatLogin.loginActivity = this;
        LoadingDialog.show(this, "微信授权中...", null);
        WeChatLogin.setActivityLaunched(true);
        WeChatLogin.requestAuth();
    }

    @Override
    protected void onDestroy() {
        LoadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume comes right after onCreate. Any later resume means the user has come
        // back here while this activity still exists and the launched flag is set, so it is
        // reported as a cancellation.
        if (!isFirstResume) {
            if(WeChatLogin.isActivityLaunched()){//表示被取消了
                Log.d(TAG, "取消微信授权9");
                WeChatLogin.onAuthCancelled();
                finish();
            }
        }
        isFirstResume = false;
    }
}
