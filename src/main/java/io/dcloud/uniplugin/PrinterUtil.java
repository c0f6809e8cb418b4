/*
 * Prints an existing file through Android's print framework. doPrint sets monochrome, A4 landscape
 * and minimum margins, then hands the system print UI an adapter. The framework later calls the
 * adapter's onLayout and onWrite, which check that the file exists and copy its bytes unchanged
 * into the print output, so the file must already be in the PDF form the framework reads.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterUtil {
    //此处的context，建议传入activity的context
    public void doPrint(Context context, String filePath) {
        //获取系统的打印管理类
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);

        //构建 打印参数，PrintAttributes实际上是封装了打印机参数和文档（设置边距等）的
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        //1，设置单色
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        //2，设置边距
        builder.setMinMargins(new PrintAttributes.Margins(300, 200, 300, 200));
        //3，设置媒介
        PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.ISO_A4;
        // asLandscape swaps width and height, so the A4 page is laid out wide.
        mediaSize = mediaSize.asLandscape();
        builder.setMediaSize(mediaSize);

        Log.d("Printer", "11");


        // print only opens the print UI and returns; layout and writing happen later in the
        // adapter, so a missing file is reported through onLayoutFailed, not here.
        printManager.print("001", new MyPrintPdfAdapter(context,filePath), builder.build());

        Log.d("Printer", "22");
    }


    /**
     * Holds the file path and answers the framework's callbacks without rendering any pages
     * itself.
     */
    private class MyPrintPdfAdapter extends PrintDocumentAdapter {

        private final Context context;
        private final String mFilePath;

        MyPrintPdfAdapter(Context context, String path) {
            this.context = context;
            this.mFilePath = path;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            // Respond to cancellation request
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            File pdfFile = new File(this.mFilePath);
            if (pdfFile.exists()) {
                // No page count is set, so the print service counts pages from the written PDF;
                // true marks the layout as changed so onWrite runs.
                callback.onLayoutFinished(new PrintDocumentInfo
                        .Builder("name")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build(), true);

            } else {
                // Reached only when the file does not exist.
                callback.onLayoutFailed("文档页数为0");
            }
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // Respond to cancellation request
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            // Declared outside the try so finally can close whatever was opened.
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(mFilePath);
                out = new FileOutputStream(destination.getFileDescriptor());
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                byte[] buf = new byte[1024];
                int bytesRead;

                while ((bytesRead = in.read(buf)) > 0) {
                    out.write(buf, 0, bytesRead);
                }
                // Reports all pages written, whatever range was asked for, since the file is sent
                // whole.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                e.printStackTrace();
                callback.onWriteFailed(e.getMessage());
            } finally {
                try {
                    // Each stream is closed in its own try so a failure closing one still lets the
                    // other close.
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
