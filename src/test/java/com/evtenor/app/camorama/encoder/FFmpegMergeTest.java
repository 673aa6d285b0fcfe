/*
 * Checks which thread a failed merge reports on. The test starts the merge, then keeps pumping the
 * main looper until the error listener has recorded its thread or five seconds have passed.
 */
package com.evtenor.app.camorama.encoder;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The inputs do not exist, so FFmpegKit (its stand-in) cannot open them and the merge fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evtenor.app.camorama.ffmpegkit")
public class FFmpegMergeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFailedMergeIsReportedOnTheUiThread() throws Exception {
        File dir = tmp.getRoot();
        FFmpegMerge merge = new FFmpegMerge();
        merge.init(new File(dir, "out.mp4").getPath(),
                new String[]{new File(dir, "a.mp4").getPath(), new File(dir, "b.mp4").getPath()});
        // A one-slot array lets the anonymous listener store its thread. If no error arrives, the
        // slot stays null and assertSame fails.
        final Thread[] reportedOn = new Thread[1];
        merge.runMerge(new FFmpegMerge.OnErrorListener() {
            @Override
            public void onError(int code) {
                reportedOn[0] = Thread.currentThread();
            }
        });

        long deadline = System.currentTimeMillis() + 5000;
        while (reportedOn[0] == null && System.currentTimeMillis() < deadline) {
            // Under Robolectric, posted work runs only when the main looper is idled, so the loop
            // pumps it itself. The short sleep keeps the loop from spinning while the merge is
            // under way.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), reportedOn[0]);
    }
}
