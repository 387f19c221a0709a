package com.seltedor.simplesdk.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

import com.seltedor.simplesdk.standin.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap encode and decode for real, so the sizes and pixels read back from
 * thumbData mean something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WeChatApp weChat;
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        weChat = new WeChatApp(app, null);
        WeChatShare.init(app, "wx0123456789abcdef");
    }

    @Test
    public void shareImageSendsImageAndThumbnailToTheScene() throws IOException {
        // "type_wechat_timeline" selects the timeline scene and "type_wechat_session" selects the
        // chat session.
        WeChatShare.shareImage(imageFile(400, 200), "type_wechat_timeline", result);
        SendMessageToWX.Req req = weChat.answerShare(BaseResp.ErrCode.ERR_OK, null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertSize(400, 200, ((WXImageObject) req.message.mediaObject).imageData);
        // An image thumbnail keeps its aspect with the longer side at 100. So 400×200 gives
        // 100×50, 200×400 gives 50×100, and 100×100 stays the same.
        assertSize(100, 50, req.message.thumbData);
        // onSuccess gets the literal string "success".
        assertEquals("success", result.success);

        WeChatShare.shareImage(imageFile(200, 400), "type_wechat_session", result);
        req = weChat.answerShare(BaseResp.ErrCode.ERR_OK, null);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertSize(50, 100, req.message.thumbData);

        WeChatShare.shareImage(imageFile(100, 100), "", result);
        assertSize(100, 100, weChat.answerShare(BaseResp.ErrCode.ERR_OK, null).message.thumbData);
    }

    @Test
    public void shareWebpageSendsPageWithThumbnailFromImageOrAppIcon() throws IOException {
        WeChatShare.shareWebpage("https://example.com/a", "Title", "Words", imageFile(300, 150), "type_wechat_timeline", result);
        SendMessageToWX.Req req = weChat.answerShare(BaseResp.ErrCode.ERR_OK, null);
        assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("Words", req.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // A webpage thumbnail is 100×100 whatever the source: here it comes from a 300×150 image.
        assertSize(100, 100, req.message.thumbData);
        WeChatShare.shareWebpage("https://example.com/a", "Title", "Words", imageFile(100, 100), "", result);
        assertSize(100, 100, weChat.answerShare(BaseResp.ErrCode.ERR_OK, null).message.thumbData);

        Application app = RuntimeEnvironment.getApplication();
        int[] green = new int[100 * 100];
        Arrays.fill(green, Color.GREEN);
        // Immutable, as an icon decoded from resources is.
        Bitmap icon = Bitmap.createBitmap(green, 100, 100, Bitmap.Config.ARGB_8888);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new BitmapDrawable(app.getResources(), icon));
        // Both an empty imgUrl and a missing file fall back to the app icon. A green middle pixel
        // shows the thumbnail was drawn from it, and an empty scene gives the chat session.
        for (String imgUrl : new String[]{"", folder.getRoot() + "/missing.png"}) {
            WeChatShare.shareWebpage("https://example.com/b", "Title", "Words", imgUrl, "", result);
            req = weChat.answerShare(BaseResp.ErrCode.ERR_OK, null);
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            Bitmap thumb = assertSize(100, 100, req.message.thumbData);
            assertEquals(Color.GREEN, thumb.getPixel(50, 50));
        }
        // The share must leave the app's icon bitmap usable.
        assertFalse(icon.isRecycled());

        // An adaptive icon is not a BitmapDrawable, so the icon must be drawn. The red middle
        // pixel shows the foreground was drawn over the white background.
        GradientDrawable foreground = new GradientDrawable();
        foreground.setColor(Color.RED);
        foreground.setSize(108, 108);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground));
        WeChatShare.shareWebpage("https://example.com/c", "Title", "Words", "", "", result);
        req = weChat.answerShare(BaseResp.ErrCode.ERR_OK, null);
        assertEquals(Color.RED, assertSize(100, 100, req.message.thumbData).getPixel(50, 50));
    }

    @Test
    public void badInputFailsWithoutReachingWeChat() throws IOException {
        // A file named .png that holds text cannot be decoded, which tells a parse error apart
        // from a missing file.
        File text = folder.newFile("notes.png");
        Files.writeString(text.toPath(), "not an image");
        String[][] cases = {
                {"", "图片地址为空"},
                {folder.getRoot() + "/missing.png", "图片地址错误"},
                {text.getPath(), "图片解析错误"},
        };
        for (String[] c : cases) {
            WeChatShare.shareImage(c[0], "", result);
            assertEquals(c[1], result.failure);
        }
        // An empty url fails before any image is looked at.
        WeChatShare.shareWebpage("", "Title", "Words", "", "", result);
        assertEquals("url不能为空", result.failure);
        // An image that exists but cannot be decoded fails the webpage share. Unlike a missing
        // file, it does not fall back to the icon.
        WeChatShare.shareWebpage("https://example.com", "Title", "Words", text.getPath(), "", result);
        assertEquals("图片错误", result.failure);
        // No failing case sent anything to WeChat.
        assertNull(weChat.nextRequest());
    }

    @Test
    public void cancelAndErrorAnswersFailAndLaterAnswersAreIgnored() throws IOException {
        String image = imageFile(10, 10);
        WeChatShare.shareImage(image, "", result);
        weChat.answerShare(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("取消微信分享", result.failure);

        WeChatShare.shareImage(image, "", result);
        weChat.answerShare(BaseResp.ErrCode.ERR_SENT_FAILED, "sent failed");
        assertEquals("sent failed", result.failure);

        // An answer that arrives after the error has already been reported reaches no callback, so
        // success stays null.
        SendMessageToWX.Resp late = new SendMessageToWX.Resp();
        late.errCode = BaseResp.ErrCode.ERR_OK;
        WeChatShare.onShareResponse(late);
        assertNull(result.success);
    }

    private String imageFile(int width, int height) throws IOException {
        // A solid blue bitmap saved as PNG, so the test knows the exact size of every source
        // image.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static Bitmap assertSize(int width, int height, byte[] image) {
        // Decodes the sent bytes to compare their size, and returns the bitmap for pixel checks.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertArrayEquals(new int[]{width, height}, new int[]{bitmap.getWidth(), bitmap.getHeight()});
        return bitmap;
    }

    private static class Result implements WeChatShare.ShareCallback {
        String success;
        String failure;

        @Override
        public void onSuccess(String shareResult) {
            success = shareResult;
        }

        @Override
        public void onFailure(String errorMessage) {
            failure = errorMessage;
        }
    }
}
