package spooler;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the device's print spooler: a Robolectric shadow of PrintManager.print that calls
 * the adapter as the framework does (onStart, onLayout, onWrite into a file that plays the
 * printer's output once the layout finished, onFinish) and keeps what happened for the caller.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    public static String jobName;
    /** "finished", "failed: " with the message, or "cancelled"; null until the adapter answers. */
    public static String layout;
    public static String write;
    /** The printer's output, or null when nothing was written. */
    public static File output;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobName = printJobName;
        layout = null;
        write = null;
        output = null;
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout = "finished";
                spool(adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                layout = "failed: " + error;
            }

            @Override
            public void onLayoutCancelled() {
                layout = "cancelled";
            }
        }, new Bundle());
        adapter.onFinish();
        return null;
    }

    private static void spool(PrintDocumentAdapter adapter) {
        try {
            File file = File.createTempFile("printer-output", ".bin");
            file.deleteOnExit();
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
            output = file;
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            write = "finished";
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            write = "failed: " + error;
                        }

                        @Override
                        public void onWriteCancelled() {
                            write = "cancelled";
                        }
                    });
            destination.close();
        } catch (Exception e) {
            write = "failed: " + e;
        }
    }
}
