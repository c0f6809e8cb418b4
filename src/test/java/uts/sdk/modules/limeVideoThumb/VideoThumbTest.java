/*
 * Checks getVideoThumbByJs with Robolectric's media retriever shadow playing the decoder: only a
 * frame registered for a source and time can be extracted. Each test starts an app and writes a
 * few bytes as a video file, so any frame has to come from the shadow. Success and complete
 * receive the path of a JPEG saved in the cache directory. Fail and complete receive one fixed
 * message when no frame is found.
 */
package uts.sdk.modules.limeVideoThumb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uts.sdk.modules.limeVideoThumb.IndexKt.getVideoThumbByJs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import io.dcloud.uniplugin.example.HostExample;
import io.dcloud.uts.Recording;

@RunWith(RobolectricTestRunner.class)
public class VideoThumbTest {
    private Activity activity;
    private File video;
    private final Recording success = new Recording();
    private final Recording fail = new Recording();
    private final Recording complete = new Recording();

    @Before
    public void startApp() throws Exception {
        activity = HostExample.startApp();
        video = new File(activity.getCacheDir(), "video.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }

    private void thumb(String path, Number time) {
        GetVideoThumbOptionsJSONObject options = new GetVideoThumbOptionsJSONObject();
        options.setPath(path);
        options.setTime(time);
        options.setSuccess(success);
        options.setFail(fail);
        options.setComplete(complete);
        getVideoThumbByJs(options);
    }

    @Test
    public void savesTheFrameAtTimeAsJpegFromAFileAContentUriAndAUrl() throws Exception {
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        String content = "content://media/external/video/media/7";
        String url = "https://example.com/video.mp4";
        // Frames are registered in microseconds while thumb takes milliseconds: 1500 ms matches
        // 1,500,000 µs, and 2000 ms matches 2,000,000 µs.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1_500_000, frame);
        // The content URI's frame is registered at 0, so the null time passed for it below has to
        // reach the decoder as 0 for success.
        ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(content), 0, frame);
        // A URL source is keyed together with its request headers, here an empty map.
        ShadowMediaMetadataRetriever.addFrame(url, new HashMap<>(), 2_000_000, frame);
        thumb(video.getPath(), 1500);
        thumb(content, null);
        thumb(url, 2000);
        assertEquals(List.of(), fail.calls);
        assertEquals(3, success.calls.size());
        assertEquals(success.calls, complete.calls);
        for (Object path : success.calls) {
            File jpeg = new File((String) path);
            assertEquals(activity.getCacheDir(), jpeg.getParentFile());
            assertTrue(jpeg.getName().matches("video_cover_\\d+\\.jpg"));
            byte[] bytes = Files.readAllBytes(jpeg.toPath());
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the frame was saved as JPEG.
            assertEquals((byte) 0xFF, bytes[0]);
            assertEquals((byte) 0xD8, bytes[1]);
        }
    }

    @Test
    public void copiesABundledAssetToTheCacheBeforeDecoding() throws Exception {
        // A relative static/ path names a packaged asset, which is copied into the
        // lime-video-thumb folder of the cache before decoding.
        thumb("static/clip.mp4", 0);
        File[] copies = new File(activity.getCacheDir(), "lime-video-thumb").listFiles();
        // Exactly one copy is made, equal byte for byte to the asset.
        assertEquals(1, copies.length);
        try (InputStream asset = activity.getAssets().open("static/clip.mp4")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copies[0].toPath()));
        }
        // No frame is registered for the copy, so the decoder finds none.
        assertEquals(List.of("获取视频封面失败"), fail.calls);
    }

    @Test
    public void failsForAMissingFileAndForAFileWithoutFrame() {
        // A missing file and an existing file with no registered frame each give the same failure
        // message, and complete mirrors fail.
        thumb(new File(activity.getCacheDir(), "missing.mp4").getPath(), 0);
        thumb(video.getPath(), 0);
        assertEquals(List.of("获取视频封面失败", "获取视频封面失败"), fail.calls);
        assertEquals(List.of(), success.calls);
        assertEquals(fail.calls, complete.calls);
    }
}
