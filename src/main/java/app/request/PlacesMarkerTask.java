/*
 * Fetches nearby-places JSON off the main thread, then on the main thread parses it and drops a
 * numbered pin marker on the map for each place. Each place is also appended to a list that backs
 * an adapter, and the adapter is refreshed. Marker taps scroll the adapter to the marker's index.
 * execute must be given five arguments in this order: GoogleMap, URL string, place list,
 * AtmFinderAdapter and Resources. doInBackground stores them in fields that onPostExecute and
 * addMarkers read later.
 */
package app.request;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AtmFinderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlacesMarkerTask extends AsyncTask<Object, String, String> {

    /**
     * Assigned in doInBackground and read on the main thread after it returns.
     */
    String googlePlacesData;
    String url;
    ArrayList<HashMap<String, String>> places;
    AtmFinderAdapter atmFinderAdapter;
    GoogleMap map;
    Resources resources;

    @Override
    protected String doInBackground(Object... inputObj) {
        try {

            map = (GoogleMap)inputObj[0];
            url = (String) inputObj[1];
            places = (ArrayList<HashMap<String, String>>) inputObj[2];
            // The fetch runs before the adapter and resources are read, and any exception here is
            // only logged. The method then returns whatever googlePlacesData holds, which is null
            // if the fetch did not complete.
            googlePlacesData = new HttpFetcher().fetchUrl(url);
            atmFinderAdapter=(AtmFinderAdapter)inputObj[3];
            resources=(Resources)inputObj[4];

        } catch (Exception e) {
            Log.d("GooglePlacesReadTask", e.toString());
        }
        return googlePlacesData;
    }

    @Override
    protected void onPostExecute(String result) {
        PlacesJsonParser placesJsonParser = new PlacesJsonParser();
        // Each map is expected to carry "lat", "lng", "place_name" and "vicinity" strings.
        List<HashMap<String, String>> placesList = placesJsonParser.parse(result);
        addMarkers(placesList);
    }

    private void addMarkers(List<HashMap<String, String>> list) {

        for (int i = 0; i < list.size(); i++) {

            MarkerOptions markerOptions = new MarkerOptions();
            HashMap<String, String> googlePlace = list.get(i);

            double lat = Double.parseDouble(googlePlace.get("lat"));
            double lng = Double.parseDouble(googlePlace.get("lng"));
            String placeName = googlePlace.get("place_name");
            String vicinity = googlePlace.get("vicinity");
            LatLng latLng = new LatLng(lat, lng);
            markerOptions.position(latLng);
            // Numbering is one-based, so the third place gets the title "3. " followed by its
            // name.
            markerOptions.title((i+1)+". "+ placeName);
            markerOptions.snippet(vicinity);

            // Each marker gets a fresh 85 by 85 bitmap that serves as its icon.
            Bitmap bitmap = Bitmap.createBitmap(85, 85, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint=new Paint();
            paint.setTextSize(38);
            // From the tenth place on (i = 9), the number has two digits, so the text shrinks from
            // 38 to 32.
            if(i>8)
                paint.setTextSize(32);
            Typeface tf= Typeface.create("Arial", Typeface.BOLD);
            paint.setTypeface(tf);
            paint.setColor(Color.BLACK);

            BitmapFactory.Options o=new BitmapFactory.Options();
            o.inMutable=true;
            // The pin drawable is rendered at its intrinsic size and then scaled to fill the 85 by
            // 85 icon.
            Bitmap bmp= drawableToBitmap(R.drawable.asset73xxxhdpi);
            bmp=Bitmap.createScaledBitmap(bmp, 85, 85, true);

            // Pin icon with the place's number drawn on top
            canvas.drawBitmap(bmp,0,0, paint);
            int text_x=33;
            // This shifts two-digit numbers left, so "10" starts at x = 25 instead of 33; 47 is
            // the text baseline.
            if(i>8)
                text_x=text_x-8;
            canvas.drawText((i+1)+"",text_x,47,paint);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

            Marker mMarker = map.addMarker(markerOptions);
            // The tag is the loop index i, which the click listener below reads back.
            mMarker.setTag(i);
            // This only changes the zoom level to 14, and it repeats for every marker without
            // recentering the camera.
            map.animateCamera(CameraUpdateFactory.zoomTo(14.0f));

            // The adapter is notified after each append rather than once after the loop.
            places.add(googlePlace);
            atmFinderAdapter.notifyDataSetChanged();

        }
        // Registered after all markers are placed. Returning false lets the map also run its
        // default marker-click behaviour.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Reads back an Integer from the clicked marker and has the adapter scroll to that
                // place.
                int position= (Integer) marker.getTag();
                atmFinderAdapter.scrollToPosition(position);
                return false;
            }
        });
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap with the same intrinsic width and height, so the
     * result has the drawable's native size.
     */
    private Bitmap drawableToBitmap(int drawableId) {
        Drawable drawable = resources.getDrawable(drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
