/*
 * Turns a "latitude,longitude" string into readable place text on a background thread and reports
 * it to a callback. The caller passes that string and a numeric position as the two execute
 * arguments; doInBackground stores them in fields, asks the platform Geocoder for one result, and
 * returns either all address lines joined or just the locality. onPreExecute can show an
 * indeterminate progress dialog, and onPostExecute closes it and hands the text, the original
 * coordinates and the position to the listener so replies can be matched to their request.
 */
package sms.parse;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import app.core.common.logging.AppLogger;

import java.io.IOException;
import java.util.List;

public class GeocodeTask extends AsyncTask<String, String, String> {
    Context context;
    /**
     * latLng and position are set in doInBackground and read in onPostExecute, which AsyncTask
     * runs after it.
     */
    String latLng;

    int position;

    /**
     * returnCity selects the short locality result instead of the full address text.
     */
    public GeocodeTask(Context context, boolean showProgress, GeocodeTask.GeocodeCallback listener, boolean returnCity) {
        this.context = context;
        this.showProgress = showProgress;
        this.listener = listener;
		this.localityOnly = returnCity;
    }

    public interface GeocodeCallback {
        public void onAddressResult(String address, String latLng, int position);
    }

    ProgressDialog progressDialog;
    GeocodeCallback listener;
    boolean showProgress;
	boolean localityOnly;

    @Override
    public void onPreExecute() {
        // Any failure while showing the dialog is swallowed and the task goes on without it.
        try {
            if (showProgress) {
                progressDialog = ProgressDialog.show(context,
                        "Fetching Address", "Please wait...", true);
            }
        } catch(Exception e){}
    }

    @Override
    protected String doInBackground(String... args) {

        // args[0] must hold two comma-separated decimals and args[1] an integer; a bad args[1]
        // throws here, outside any catch.
        latLng = args[0];

        position = Integer.parseInt(args[1]);

        List<Address> addresses = null;

        Geocoder geocoder = new Geocoder(context);

        int i = 0;

        try {
            // Retries up to five times only while the geocoder returns null; an empty list also
            // ends the loop.
            while ((addresses == null) && (i < 5)) {
                try {
                    addresses = geocoder
                            .getFromLocation(
                                    Double.parseDouble(latLng.split(",")[0]),
                                    Double.parseDouble(latLng.split(",")[1]),
                                    1);
                }
                catch (IOException e) {
                    AppLogger.getInstance(context)
                            .log("Exception while Geocoding for latlng" + latLng + ":\n"
                                            + Log.getStackTraceString(e),
                                    AppLogger.LogLevel.INFO, context);
                    // An I/O failure is logged and stops the retries at once.
                    break;
                }
                i++;
            }
        } catch(Exception exe){
            // Malformed coordinates land here and are only logged, leaving addresses null and the
            // result empty.
            Log.e("onMarkerClick",Log.getStackTraceString(exe));
        }

        StringBuilder address = new StringBuilder();

        if (addresses != null && addresses.size() > 0 && addresses.get(0) != null) {

            // Appends lines from index 0 until getAddressLine returns null, with no separator
            // between them.
            for (i = 0; addresses.get(0).getAddressLine(i) != null; i++) {
                address.append(addresses.get(0).getAddressLine(i));
            }
        }

        AppLogger.getInstance(context)
                .log("address found=" + address.toString(), AppLogger.LogLevel.INFO, context);

		// Full-address mode returns "" when the geocoder gave no result.
		if (!localityOnly)
			return (addresses != null && addresses.size() > 0) ? address.toString() : "";

		try {
			// An empty locality falls back to the sub-admin area; a null locality throws and the
			// catch yields "".
			return (addresses != null && addresses.size() > 0) && (addresses.get(0) != null) ? (addresses.get(0).getLocality().isEmpty() ? addresses.get(0).getSubAdminArea() : addresses.get(0).getLocality()) : "";
		} catch(Exception exe){
			return "";
		}
    }

    @Override
    public void onPostExecute(String address) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch(Exception e){}
        try {
            // Listener errors are logged at ERROR level instead of propagating.
            listener.onAddressResult(address, latLng, position);
        } catch (Exception e) {
            AppLogger.getInstance(context)
                    .log("ReverseGeo: onPostExecute " + Log.getStackTraceString(e),
                            AppLogger.LogLevel.ERROR,
                            context);
        }
    }

}
