/*
 * Opens remote documents on the device. When a local app can view spreadsheet or word-processing
 * types, openFileWithFallback downloads the file with DownloadManager into the app's external
 * Downloads folder and opens it through a FileProvider URI; otherwise it offers to show the URL in
 * the Google Drive web viewer. A download is tracked by a one-shot broadcast receiver that matches
 * the enqueued id, dismisses the progress dialog and reports the outcome by toast. A file already
 * stored under the derived name is opened at once, with no network use.
 */
package com.melrodex.utils;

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
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;

import java.io.File;
import java.util.List;

public class DocumentOpener {
    /**
     * Only the positive button opens the Drive viewer; cancel just closes the dialog.
     */
    public static void showDriveViewerDialog(Context context, String url) {
        new AlertDialog.Builder(context)
                .setTitle("Open")
                .setMessage("do you want to open excel through google drive")
                .setNegativeButton("cancel", null)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openInDriveViewer(context, url);
                    }
                }).show();
    }

    public static void downloadAndOpen(Context context, String url, String type){
        Uri uri;
        // The local name is a fixed prefix, the URL's last path segment and the given suffix, so a
        // URL ending in /report.xls with type .xlsx gives MELRODEX_report.xls.xlsx; a URL with no
        // slash is used whole, since lastIndexOf returns -1 and substring then starts at 0.
        String fileName = "MELRODEX_"+url.substring(url.lastIndexOf("/")+1)+type;
        File mediaFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // An existing file with this name is opened directly, and no download is started.
        if (mediaFile.exists()) {
            // The authority is the package name plus .provider, which must match a FileProvider
            // declared for the app or getUriForFile throws.
            uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider", mediaFile);
            openDocument(context, uri);
        } else {
            // Without a connection nothing is downloaded; the context is cast to EverythingDotMe
            // to show a connection-unavailable snackbar on its window's decor view, so here the
            // context must be that activity.
            if (MelrodexUtils.isNetworkConnected(context)) {
                try {
                    // The last argument makes the dialog indeterminate; whether it is still
                    // showing is what the receiver checks before acting.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, null,
                            context.getString(R.string.text_wait_while_downloading_file), true);

                    // Only spaces are percent-encoded, e.g. "a b.xls" becomes "a%20b.xls"; other
                    // characters pass through unchanged.
                    String encodedUrl = url.trim().replace(" ", "%20");
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(encodedUrl));
                    // Saving under the same name that the existence check uses lets a later call
                    // find this file.
                    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager downloadmanager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

                    // A one-element array lets the anonymous receiver read an id that is assigned
                    // after registration; until enqueue returns it holds -1.
                    final long[] enqueuedId = {-1};
                    // The receiver hears every download completion in the system, which is why it
                    // filters by id below.
                    context.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctxt, Intent intent) {
                            Cursor c = null;
                            try {
                                long downloadId = intent.getLongExtra(
                                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                                // A completion for some other download leaves the receiver
                                // registered and still waiting.
                                if (downloadId != enqueuedId[0]) {
                                    return;
                                }
                                // Once the dialog is no longer showing, the receiver unregisters
                                // and the broadcast is ignored.
                                if (!progressDialog.isShowing()) {
                                    ctxt.unregisterReceiver(this);
                                    return;
                                }
                                // Unregistering before the remaining steps makes the receiver
                                // one-shot even if a later step throws.
                                ctxt.unregisterReceiver(this);

                                progressDialog.dismiss();
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                // The row for this id supplies the final status and reason
                                // columns.
                                c = downloadmanager.query(query);
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                                    int status = c.getInt(columnIndex);
                                    int reason = c.getInt(columnReason);
                                    String message = "";

                                    // A successful download only shows a toast here and does not
                                    // open the file; other statuses and reasons produce no
                                    // message.
                                    if(status==DownloadManager.STATUS_SUCCESSFUL){
                                        message = ctxt.getString(R.string.text_file_successfully_downloaded_in_downloads_folder);
                                        UiUtils.showToast(ctxt, message);
                                    }

                                    // Reason holds the HTTP status code for failed downloads
                                    if(reason == 505) {
                                        message = "Download Failed, HTTP Version not supported";
                                        UiUtils.showToast(ctxt, message);
                                    } else if(reason == 400 || reason == 404){
                                        message = "File not found.";
                                        UiUtils.showToast(ctxt, message);
                                    }
                                }
                                c.close();
                            } catch (Exception e) {
                                // Any failure while reading the result is logged, the cursor is
                                // closed if one was obtained, and the generic unable-to-open toast
                                // is shown.
                                Log.e("EXCELTools", Log.getStackTraceString(e));
                                if (c != null) c.close();
                                UiUtils.showToast(ctxt, ctxt.getString(R.string.text_unable_to_open_file));
                            }
                        }
                    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    // The id returned here is the value that completion broadcasts carry in
                    // EXTRA_DOWNLOAD_ID.
                    enqueuedId[0] = downloadmanager.enqueue(request);
                } catch (Exception e) {
                    Log.e("EXCELTools", Log.getStackTraceString(e));

                    Toast.makeText(context, context.getText(
                            R.string.text_unable_to_open_file), Toast.LENGTH_LONG).show();
                }
            }
            else {
                ((EverythingDotMe) context).showSnackbarWithAction(((EverythingDotMe) context).getWindow().getDecorView(),
                        ((EverythingDotMe) context).getString(R.string.con_unavailable),
                        0, R.color.error_color, R.string.hint_settings
                );
            }
        }
    }

    /**
     * Starts an ACTION_VIEW activity for the URI; startActivity throws when no app can handle it,
     * and openDocument catches that.
     */
    public static void openWithIntent(Context context, Uri uri){
        Intent intent;
        // The MIME type is chosen by the URI suffix. Anything that is not an Excel or Word file
        // uses the type mapped from its extension.
        if(uri.toString().endsWith("xls") || uri.toString().endsWith("xlsx")){
            // Both xls and xlsx match this branch and get the same older spreadsheet type.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        }else if(uri.toString().endsWith("docx")){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        }else if(uri.toString().endsWith("doc")){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/msword");
        }else{
            intent = new Intent(Intent.ACTION_VIEW);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
            // When the extension maps to no known type, the wildcard lets any viewer offer itself.
            intent.setDataAndType(uri, mime != null ? mime : "*/*");
        }

        // The read grant lets the receiving app open a content URI; setFlags replaces any flags
        // already set on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Probes for a viewer by resolving a view intent built on a placeholder file URI; no file is
     * read, and the probe uses application/msword rather than the docx type.
     */
    public static boolean hasWordViewer(Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "test.docx")), "application/msword");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        int size = list.size();
        if(size > 0) return true;
        return false;
    }

    /**
     * Same probe with the spreadsheet type: true means at least one activity declares it can view
     * that type.
     */
    public static boolean hasExcelViewer(Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"test.xls")), "application/vnd.ms-excel");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        int size = list.size();
        if(size > 0) return true;
        return false;
    }

    public static final void openDocument(Context context, Uri fileUri) {
        // Any exception from starting the activity, such as no app handling the type, becomes a
        // long toast instead of a crash.
        try {
            // The FileProvider URI with its read grant opens the file on every Android version.
            openWithIntent(context, fileUri);
        } catch (Exception e) {
            Toast.makeText(context, context.getText(
                    R.string.text_unable_to_open_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The document URL is query-encoded and appended to the Drive viewer page, and the intent goes
     * to whatever handles that web page.
     */
    public static void openInDriveViewer(Context context, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("http://drive.google.com/viewer?url="+Uri.encode(url)), "text/html");
        context.startActivity(intent);
    }

    /**
     * A download is chosen when either kind of viewer exists, whatever kind the file is; a null
     * extension falls back to .docx.
     */
    public static void openFileWithFallback(Context ctx, String fileUrl, String defaultExtension) {
        if(hasExcelViewer(ctx) || hasWordViewer(ctx)){
            downloadAndOpen(ctx, fileUrl, defaultExtension == null ? ".docx" : defaultExtension);
        }else{
            showDriveViewerDialog(ctx, fileUrl);
        }
    }

}
