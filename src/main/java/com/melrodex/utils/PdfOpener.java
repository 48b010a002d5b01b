/*
 * Opens a PDF given as a web URL or a local path. openPdf is the entry point: if no app handles
 * application/pdf, it offers to open the URL in a web viewer. Web URLs are downloaded with
 * DownloadManager into the app's external Downloads folder and reused by file name on later calls.
 * Local and downloaded files are handed to the viewer through a FileProvider whose authority is
 * the package name plus .provider.
 */
package com.melrodex.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;

import app.core.common.logging.AppLogger;

import java.io.File;
import java.util.List;

public class PdfOpener {

    /**
     * Shared by every download; each receiver keeps the dialog shown for its own download.
     */
    static ProgressDialog progressDialog;

    public static void confirmOpenWithDrive(final Context context, final String url) {

        // Dialog strings are literal English, not resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Open")
            .setMessage("do you want to open pdf through google drive")
            .setNegativeButton("cancel", null)
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openInDriveViewer(context, url);
                }
            })
            .show();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void downloadAndOpenPdf(Context ctx, String url) {
        final Context context = ctx;
        // The file name is the text after the last slash, so a URL ending in /a/report.pdf is
        // stored as report.pdf; two URLs with the same last segment share one file, and a query
        // string stays part of the name.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        // An existing file is opened directly, with no network check or download.
        if (file.exists()) {
            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            openPdfUri(context, path);
        } else if (MelrodexUtils.isNetworkConnected(ctx)) {
            try {
                progressDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.text_wait_while_downloading_pdf), true);
                final ProgressDialog dialog = progressDialog;
                // A one-element array lets the anonymous receiver read the id assigned after
                // registration; it holds -1 until enqueue returns.
                final long[] enqueuedId = {-1};

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
                final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The receiver is registered before the download is enqueued and compares each
                // completion id against enqueuedId.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        // Acts only on its own download, then unregisters so later
                        // completion broadcasts are ignored.
                        long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (download_id != enqueuedId[0]) return;
                        ctx.unregisterReceiver(this);
                        if (dialog.isShowing()) dialog.dismiss();

                        // Looks up the final status; only STATUS_SUCCESSFUL opens the file, and
                        // other statuses just dismiss the dialog and close the cursor.
                        DownloadManager.Query q = new DownloadManager.Query().setFilterById(download_id);
                        Cursor c = manager.query(q);
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Uri path = FileProvider.getUriForFile(ctx, ctx.getApplicationContext()
                                    .getPackageName() + ".provider", file);
                                openPdfUri(ctx, path);
                            }
                        }
                        c.close();
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // enqueue starts the download and returns the id the receiver waits for.
                enqueuedId[0] = manager.enqueue(request);

            } catch (Exception e) {
                // A failure anywhere in setup shows a toast and tries to dismiss the dialog; an
                // error from dismiss is ignored, since the dialog may not have been created.
                Toast.makeText(context, "Sorry, Unable to open this file.", Toast.LENGTH_LONG).show();
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
            }
        } else {
            // The offline path requires the context to be an EverythingDotMe; it shows a snackbar
            // with a settings action instead of downloading.
            EverythingDotMe everythingMe = (EverythingDotMe) context;
            everythingMe.showSnackbarWithAction(
                everythingMe.getWindow().getDecorView(),
                everythingMe.getString(R.string.con_unavailable), 0,
                R.color.error_color, R.string.hint_settings);
        }
    }

    public static boolean isPdfViewerAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file need not exist; the intent only probes whether any activity resolves for the
        // PDF MIME type.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "test.pdf");

        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resList.size() > 0)
            return true;
        else
            return false;
    }

    public static final void openPdfUri(Context ctx, Uri path) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        // The read-permission grant lets the viewer open the FileProvider content URI.
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(pdfIntent);
    }

    public static void openInDriveViewer(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL is encoded so its own query characters stay inside the url parameter; text/html
        // sends the page to a browser.
        intent.setDataAndType(Uri.parse("http://drive.google.com/viewer?url=" + Uri.encode(url)), "text/html");
        ctx.startActivity(intent);
    }

    public static void openPdf(Context ctx, String url){
        if(isPdfViewerAvailable(ctx)){
            if(url.startsWith("http://") || url.startsWith("https://")){
                PdfOpener.downloadAndOpenPdf(ctx, url);
            }else{
                try {
                    File file = new File(url);
                    Uri path = FileProvider.getUriForFile(ctx, ctx.getApplicationContext()
                        .getPackageName() + ".provider", file);
                    PdfOpener.openPdfUri(ctx, path);
                } catch (Exception e) {
                    // FileProvider errors, such as a path outside the configured roots, are logged
                    // rather than shown to the user.
                    AppLogger.getInstance(ctx).log("PDFToolLocal: " + MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "PDFTools/showPDFUrl");
                }
            }
        }else{
            PdfOpener.confirmOpenWithDrive(ctx, url);
        }
    }

}
