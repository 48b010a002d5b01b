package app.core.common.callbacks;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The page's way back into the app (added to the web view as "Android"). A download of a blob:
 * URL can't be fetched by the system, so buildDownloadUrl turns it into script that reads the blob
 * in the page and hands it to saveDataUrl, which writes it to the app's downloads folder; any other
 * URL is loaded as it is.
 */
public class WebAppInterface {

    private final Context context;

    public WebAppInterface(Context context) {
        this.context = context;
    }

    public static String buildDownloadUrl(String url) {
        if (!url.startsWith("blob:")) return url;
        return "javascript:(function(){var request=new XMLHttpRequest();"
                + "request.open('GET','" + url + "',true);request.responseType='blob';"
                + "request.onload=function(){if(this.status==200){var reader=new FileReader();"
                + "reader.onloadend=function(){Android.saveDataUrl(reader.result);};"
                + "reader.readAsDataURL(this.response);}};request.send();})()";
    }

    /** Writes a "data:TYPE;base64,..." URL to a file in the app's downloads folder. */
    @JavascriptInterface
    public void saveDataUrl(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        String type = dataUrl.substring(dataUrl.indexOf(':') + 1, dataUrl.indexOf(';'));
        String extension = type.contains("/") ? type.substring(type.indexOf('/') + 1) : "bin";
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "download_" + System.currentTimeMillis() + "." + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT));
            Toast.makeText(context, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(context, "Could not save the file", Toast.LENGTH_LONG).show();
        }
    }
}
