/*
 * Checks PrinterUtil.doPrint against the PrintSpooler shadow, which records the job name, the
 * layout and write outcomes and the file the printer received. Each test starts a fresh app
 * through HostExample.startApp. The three cases are a file copied byte for byte, a missing file
 * whose layout fails so write never runs, and a directory whose layout passes but whose read fails
 * during write.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import io.dcloud.uniplugin.example.HostExample;
import spooler.PrintSpooler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSpooler.class)
public class PrinterUtilTest {
    private Activity activity;

    @Before
    public void startApp() {
        activity = HostExample.startApp();
    }

    @Test
    public void copiesTheFileToThePrinterByteForByte() throws Exception {
        byte[] document = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, so a failure reproduces.
        new Random(7).nextBytes(document);
        File file = new File(activity.getCacheDir(), "document.pdf");
        Files.write(file.toPath(), document);
        new PrinterUtil().doPrint(activity, file.getPath());
        assertEquals("001", PrintSpooler.jobName);
        assertEquals("finished", PrintSpooler.layout);
        assertEquals("finished", PrintSpooler.write);
        assertArrayEquals(document, Files.readAllBytes(PrintSpooler.output.toPath()));
    }

    @Test
    public void aMissingFileFailsTheLayoutAndWritesNothing() {
        new PrinterUtil().doPrint(activity, new File(activity.getCacheDir(), "missing.pdf").getPath());
        // The layout fails with a zero page count; write and output stay null because the job
        // stops at the failed layout.
        assertEquals("failed: 文档页数为0", PrintSpooler.layout);
        assertNull(PrintSpooler.write);
        assertNull(PrintSpooler.output);
    }

    @Test
    public void aFileThatCannotBeReadFailsTheWrite() {
        File folder = activity.getCacheDir();
        // A directory exists, so layout passes, but reading it fails, and write reports that
        // error's message after "failed: ".
        new PrinterUtil().doPrint(activity, folder.getPath());
        assertEquals("finished", PrintSpooler.layout);
        assertEquals("failed: " + folder + " (Is a directory)", PrintSpooler.write);
    }
}
