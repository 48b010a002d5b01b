/*
 * Signs the first stored user in on the server from Backend.start and writes the returned id and
 * token into the app's melrodex_pref preferences. It then checks that CategoryLoader.getInstance
 * fetches the categories and caches them as a JSON array string under the key category.
 */
package app.category;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrodex.android.v2.Backend;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.MelrodexApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The signed-in user's expense categories are fetched from the server and kept for the screens. */
@RunWith(RobolectricTestRunner.class)
public class CategoryLoaderTest {

    @Test
    public void categoriesAreFetchedAndCached() throws Exception {
        StandInServer server = Backend.start();
        String[] session = server.store().signIn(server.store().list("users").getJSONObject(0));
        MelrodexApplication app = (MelrodexApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        // commit writes synchronously, so the session is in place before the loader starts.
        prefs.edit().putString("melrodex-cid", session[0]).putString("melrodex-token", session[1]).commit();

        CategoryLoader.getInstance(app);
        // The fetch completes asynchronously, so the test waits until the cache key appears.
        Idle.until(() -> prefs.getString("category", null) != null);

        JSONArray cached = new JSONArray(prefs.getString("category", null));
        assertEquals(server.store().list("categories").length(), cached.length());
        JSONObject first = cached.getJSONObject(0);
        assertEquals(server.store().list("categories").getJSONObject(0).getString("name"), first.getString("name"));
        // The first cached category is expected to carry a state of 1.
        assertEquals("1", first.getString("state"));
    }
}
