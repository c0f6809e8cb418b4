/*
 * Checks the share module's entry points in a simulated app. shareWithSystemByJs either starts a
 * system chooser and calls success and complete, or calls fail and complete with the same error
 * and starts nothing. Recording callbacks keep each argument, so a test can compare them in order
 * after several calls. The last test checks how getResourcePathByJs maps local uni-app paths and
 * returns null for remote, SVG and data inputs.
 */
package uts.sdk.modules.limeShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.limeShare.IndexKt.getResourcePathByJs;
import static uts.sdk.modules.limeShare.IndexKt.shareWithSystemByJs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import io.dcloud.uniplugin.example.HostExample;
import io.dcloud.uts.Recording;
import io.dcloud.uts.UniError;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Activity activity;
    /**
     * Shared by every share call in one test, so each calls list grows in call order.
     */
    private final Recording success = new Recording();
    private final Recording fail = new Recording();
    private final Recording complete = new Recording();

    @Before
    public void startApp() {
        activity = HostExample.startApp();
    }

    private void share(String type, String title, String summary, String path) {
        ShareOptionJSONObject options = new ShareOptionJSONObject();
        options.setType(type);
        options.setTitle(title);
        options.setSummary(summary);
        options.setPath(path);
        options.setSuccess(success);
        options.setFail(fail);
        options.setComplete(complete);
        shareWithSystemByJs(options);
    }

    @Test
    public void sharesTextAndFilesThroughTheChooser() throws Exception {
        share("text", "发送给", "hello", null);
        // The module starts a chooser that wraps the real send intent, which is read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("发送给", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // For a text share, success and complete both receive the same message string.
        assertEquals(List.of("分享成功"), success.calls);
        assertEquals(List.of("分享成功"), complete.calls);

        File video = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        share("video", null, null, "file://" + video.getPath());
        chooser = shadowOf(activity).getNextStartedActivity();
        // With no title given, the chooser gets the module's default title.
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(0, fail.calls.size());
    }

    @Test
    public void refusedSharesReportTheirCodeToFailAndComplete() {
        share("audio", null, null, null);
        share("image", null, null, null);
        share("image", null, null, "https://example.com/a.png");
        share("file", null, null, "/no/such/file.txt");
        share("text", null, "", null);
        // Expected in call order: audio is not an accepted type (9010001), image without a path
        // (9010002), image with a remote URL and a file that doesn't exist (9010003 both), text
        // with an empty summary (9010004).
        int[] codes = {9010001, 9010002, 9010003, 9010003, 9010004};
        String[] messages = {"分享失败：类型不对", "分享失败：缺少文件路径", "分享失败：文件路径不正确",
                "分享失败：文件路径不正确", "分享失败：文本内容为空"};
        assertEquals(codes.length, fail.calls.size());
        for (int i = 0; i < codes.length; i++) {
            UniError error = (UniError) fail.calls.get(i);
            assertEquals(codes[i], error.getErrCode());
            assertEquals(messages[i], error.getErrMsg());
            assertEquals("lime-share", error.getErrSubject());
            // complete receives an error equal to the one fail got, at the same position.
            assertEquals(error, complete.calls.get(i));
        }
        assertEquals(0, success.calls.size());
        // A refused share starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resolvesLocalPathsAndRefusesRemoteOrInlineOnes() {
        assertEquals("/sdcard/a.png", getResourcePathByJs("file:///sdcard/a.png"));
        assertEquals(activity.getFilesDir().getPath() + "/a.png", getResourcePathByJs("unifile://a.png"));
        assertEquals("/android_asset/static/a.png", getResourcePathByJs("static/a.png"));
        assertNull(getResourcePathByJs("http://example.com/a.png"));
        assertNull(getResourcePathByJs("<svg xmlns='http://www.w3.org/2000/svg'/>"));
        assertNull(getResourcePathByJs("data:image/png;base64,AAAA"));
    }
}
