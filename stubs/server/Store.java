package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the stand-in server holds, in memory: the seed (stubs/server/seed.json) as loaded and
 * changed by the routes, its named lists, and the open sessions (see StandInServer).
 */
public final class Store {

    private final JSONObject seed;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private String atStart;
    private long lastId;

    private Store(JSONObject seed) {
        this.seed = seed;
    }

    static Store load(String file) throws IOException {
        try {
            return new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("the seed " + file + " is no JSON object", e);
        }
    }

    public JSONObject seed() {
        return seed;
    }

    /** Keeps the data as they stand when the server starts (the seed and what routes files add to it) for reset(). */
    synchronized void keepStart() {
        atStart = seed.toString();
    }

    /**
     * Test helper: puts the data back as they were when the server started and closes the sessions,
     * so that a test finds no other test's changes (the server lives as long as the test JVM).
     */
    public synchronized void reset() {
        try {
            JSONObject start = new JSONObject(atStart);
            List<String> names = new ArrayList<>();
            seed.keys().forEachRemaining(names::add);
            for (String name : names) seed.remove(name);
            for (Iterator<String> it = start.keys(); it.hasNext(); ) {
                String name = it.next();
                seed.put(name, start.get(name));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sessions.clear();
    }

    /** The seed's array of that name, made empty on first use when the seed has none. */
    public synchronized JSONArray list(String name) {
        JSONArray list = seed.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            try {
                seed.put(name, list);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return list;
    }

    /** The first object of the list whose key has the value (compared as text), or null. */
    public synchronized JSONObject find(String list, String key, Object value) {
        JSONArray items = list(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has(key) && item.optString(key).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    /** A new id, unique within this server: the prefix and a number. */
    public synchronized String nextId(String prefix) {
        return prefix + (++lastId);
    }

    /** Opens a session for the user: {cid, token}, the values of the MELRODEX-CID and MELRODEX-TOKEN headers. */
    public synchronized String[] signIn(JSONObject user) {
        String cid = user.optString("user_id");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return new String[]{cid, token};
    }

    /** Closes the session of that token. */
    public synchronized void signOut(String token) {
        sessions.remove(token);
    }

    /** The user of the session, or null; the cid is the user's id, or that id without its non-alphanumeric characters (as the SSO link carries it). */
    public synchronized JSONObject user(String cid, String token) {
        JSONObject user = token == null ? null : sessions.get(token);
        return user != null && (user.optString("user_id").equals(cid) || linkCid(user.optString("user_id")).equals(cid)) ? user : null;
    }

    /** A user's id as the SSO link carries it: without its non-alphanumeric characters. */
    public static String linkCid(String userId) {
        return userId.replaceAll("[^A-Za-z0-9]", "");
    }
}
