/*
 * Shares either a local image file or a webpage link to WeChat, sent to the timeline when the
 * action is "type_wechat_timeline" and to a chat session for any other value. init keeps the
 * application context and registers its own API instance. Each share method stores its callback,
 * checks its input, builds a WXMediaMessage with a 100-pixel thumbnail compressed by
 * ThumbCompressor, and sends the request. onShareResponse maps the returned code to that callback
 * and then clears it. init must run before any share, because sendReq uses api and the icon
 * fallback uses context.
 */
package com.seltedor.simplesdk.wechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.seltedor.simplesdk.util.ThumbCompressor;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeChatShare {
    private static Context context;
    private static IWXAPI api;
    /**
     * Holds the callback of the latest share; it is cleared after one response, so a later
     * response is ignored.
     */
    public static ShareCallback callback;

    /**
     * Returns null if the package or icon cannot be found. An icon that is not a BitmapDrawable,
     * such as an adaptive or vector icon, is drawn onto a new bitmap of its own size.
     */
    private static Bitmap getAppIcon(Context context) {
        ApplicationInfo app = null;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            app = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        Drawable drawable = pm.getApplicationIcon(app);
        if (drawable == null)
            return null;
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept; for example, 200x100 to
     * 100x100 uses sx 0.5 and sy 1.0.
     */
    private static Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
        int width = src.getWidth();
        int height = src.getHeight();
        // 缩放比例
        Matrix matrix = new Matrix();
        float sx = (float) dstWidth / width;
        float sy = (float) dstHeight / height;
        matrix.postScale(sx, sy);
        // 创建一个新的宽和高的图片
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
    }

    private static String buildTransaction(final String type) {
        // Appends the current milliseconds to the type, for example "webpage12345"; a null type
        // gives the milliseconds alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static void init(Context context, String appId) {
        WeChatShare.context = context.getApplicationContext();
        api = WXAPIFactory.createWXAPI(WeChatShare.context, appId, true);
        api.registerApp(appId);
    }

    public static void onShareResponse(SendMessageToWX.Resp resp) {
        Log.i("WeChatShare","wxCallback:errStr="+resp.errStr);
        Log.i("WeChatShare","wxCallback:errCode="+resp.errCode);
        // With no callback stored, the response is only logged.
        if(callback==null){
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) { //用户同意
            callback.onSuccess("success");
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onFailure("取消微信分享");
        } else {//错误
            callback.onFailure(resp.errStr);
        }
        callback = null;
    }

    public static void shareImage(String imgUrl, String action, ShareCallback callback) {
        Log.i("WeChatShare", "shareImg");
        // The callback must not be null, because every early failure calls it directly.
        WeChatShare.callback = callback;
        if (TextUtils.isEmpty(imgUrl)) {
            WeChatShare.callback.onFailure("图片地址为空");
            return;
        }
        File file = new File(imgUrl);
        if (!file.exists()) {
            WeChatShare.callback.onFailure("图片地址错误");
            return;
        }

        //获取图片宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes only the size and allocates no pixels; if decoding fails, outWidth and outHeight
        // are not positive and the check below rejects the file.
        BitmapFactory.decodeFile(imgUrl, options);
        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            WeChatShare.callback.onFailure("图片解析错误");
            return;
        }
        float rate = (float) bitmapWidth / (float) bitmapHeight;

        final int THUMB_SIZE = 100;
        int dstHeight = THUMB_SIZE;
        int dstWidth = THUMB_SIZE;
        // The longer side becomes 100 and the shorter side keeps the ratio, truncated: 400x200
        // gives rate 2.0 and a 100x50 thumbnail, 200x400 gives 50x100, and a square stays 100x100.
        if (bitmapWidth > bitmapHeight) { //宽大于高
            dstHeight = (int) (THUMB_SIZE / rate);
        } else if (bitmapWidth < bitmapHeight) {//高大于宽
            dstWidth = (int) (THUMB_SIZE * rate);
        }
        Log.i("WechatShare", "bitmapWidth=" + bitmapWidth + ",bitmapHeight=" + bitmapHeight + ",rate" + rate +
                ",dstHeight=" + dstHeight + ",dstWidth=" + dstWidth);
        Bitmap bitmap = BitmapFactory.decodeFile(imgUrl);
        if (bitmap == null) {
            WeChatShare.callback.onFailure("图片错误");
            return;
        }

        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        // A source at the thumbnail's size comes back itself and is recycled after compressing.
        if (thumbBmp != bitmap) {
            bitmap.recycle();
        }
        msg.thumbData = ThumbCompressor.toByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Plain milliseconds here, whereas shareWebpage prefixes the value with "webpage".
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if ("type_wechat_timeline".equals(action)) {//分享到朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else { //分享给朋友
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
    }

    public static void shareWebpage(String url, String title, String description,
                                    String imgUrl, String action, ShareCallback callback) {
        Log.i("WeChatShare", "shareWebpageUrl");
        WeChatShare.callback = callback;
        if (TextUtils.isEmpty(url)) {
            WeChatShare.callback.onFailure("url不能为空");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        //缩略图
        boolean isAppIcon = false;
        Bitmap thumb = null;
        // An empty path or a file that does not exist falls back to the app icon; a file that
        // exists but fails to decode leaves thumb null and reaches the "图片错误" branch below.
        if(!TextUtils.isEmpty(imgUrl)){
            File file = new File(imgUrl);
            if (file.exists()) {
                thumb = BitmapFactory.decodeFile(imgUrl);
            } else {
                isAppIcon = true;
                thumb = getAppIcon(context);
                if (thumb == null) {
                    WeChatShare.callback.onFailure("无图片使用");
                    return;
                }
            }
        } else {
            isAppIcon = true;
            thumb = getAppIcon(context);
            if (thumb == null) {
                WeChatShare.callback.onFailure("无图片使用");
                return;
            }
        }

        if (thumb != null && !thumb.isRecycled()) {
            final int THUMB_SIZE = 100;
            // Always exactly 100x100, so a non-square source is stretched.
            Bitmap thumbBmp = scaleBitmap(thumb, THUMB_SIZE, THUMB_SIZE);
            // The app icon bitmap belongs to the icon drawable, so only a decoded file is
            // recycled. A source already 100x100 comes back itself and is recycled only after
            // compressing.
            if (!isAppIcon && thumbBmp != thumb) {
                thumb.recycle();
            }
            // The flag is false only when the thumbnail is the app icon bitmap itself, that is
            // when the icon is already 100x100.
            msg.thumbData = ThumbCompressor.toByteArray(thumbBmp, !isAppIcon || thumbBmp != thumb);
        } else {
            WeChatShare.callback.onFailure("图片错误");
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Prefixing "webpage" makes transactions from this method different from those of
        // shareImage.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        if ("type_wechat_timeline".equals(action)) {//分享到朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else { //分享给朋友
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        api.sendReq(req);
    }

    public interface ShareCallback {
        void onSuccess(String shareResult);

        void onFailure(String errorMessage);
    }
}
