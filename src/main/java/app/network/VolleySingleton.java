/*
 * Holds one Volley request queue for the process. The queue is created on first use with a disk
 * cache in a "volley" folder under the context's cache directory and an HttpURLConnection network
 * stack, then started.
 */
package app.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import android.content.Context;


import java.io.File;

public class VolleySingleton {

    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    /**
     * Static and set only by the first getInstance call, so contexts passed later are ignored.
     */
    private static Context context;

    private VolleySingleton(Context context) {
        this.context = context;
        // Must follow the context assignment, because building the queue reads the cache directory
        // from it.
        requestQueue = getRequestQueue();
    }


    public static  synchronized VolleySingleton getInstance(Context context) {
        if(instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Caching is switched off for every request added here.
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }


    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            File cacheDir = new File(context.getCacheDir()+"/volley");

            DiskBasedCache cache = new DiskBasedCache(cacheDir);
            requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }


}
