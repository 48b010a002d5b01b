package app.network;

import android.content.Context;

import e.a.a.n_2;
import e.a.a.o_2;
import e.a.a.x.j_2;

import java.io.File;

public class VolleySingleton {

    private static VolleySingleton instance;
    private o_2 requestQueue;
    /**
     * Holds the first context passed in. Contexts given to later getInstance calls are ignored.
     */
    private static Context context;

    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }


    public static  synchronized VolleySingleton getInstance(Context context) {
        if(instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(n_2<T> req) {
        // Caching is turned off for every request, whatever it asked for.
        req.setShouldCache(false);
        getRequestQueue().a(req);
    }


    /**
     * Built and started once, on first use, with its cache in "volley" under the context's cache
     * directory.
     */
    public o_2 getRequestQueue() {
        if (requestQueue == null) {
            File cacheDir = new File(context.getCacheDir()+"/volley");

            e.a.a.x.e_2 cache = new e.a.a.x.e_2(cacheDir);
            requestQueue = new o_2(cache, new e.a.a.x.c_2(new j_2()));
            requestQueue.g();
        }
        return requestQueue;
    }


}
