package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 at a free port (the JDK's com.sun.net.httpserver) that answers the paths the request
 * classes call, under SmsConstants.apiBaseUrl, with the status codes and JSON that they and their
 * parsers read. It keeps what the app posts in memory (Store); what it holds at start is the seed,
 * stubs/server/seed.json (read from the working directory, the project's root under Maven).
 *
 * Start: {@code StandInServer server = StandInServer.start();} starts it once (later calls give the
 * same server) and {@code server.baseUrl()} is "http://127.0.0.1:PORT/", the value for
 * SmsConstants.apiBaseUrl (the start harness and the tests set it). Requests are answered one at a
 * time, on the server's own thread; each is printed to standard output with its status.
 *
 * Routes files: one for each area of the app, stubs/server/routes/NAME.java, NAME one of
 * CoreRoutes, RequestsRoutes, AccountRoutes, ExpensesRoutes, ReportsRoutes,
 * TravelRoutes, MoneyRoutes. The server finds each that exists by that name; none is edited to
 * add another. The class is public, has a public no-argument constructor and implements
 * {@link Routes}:
 *
 * <pre>
 * package server.routes;
 *
 * import org.json.JSONObject;
 * import server.Answer;
 * import server.StandInServer;
 *
 * public class ExpensesRoutes implements StandInServer.Routes {
 *     public void register(StandInServer server) {
 *         server.post("expense/v1/add/", exchange -> {
 *             JSONObject user = exchange.user();          // the signed-in user, or null
 *             if (user == null) return Answer.error(401, "Please login again.");
 *             String amount = exchange.param("amount");   // form field, JSON key or query value
 *             if (amount == null) return Answer.error(400, "Amount is required");
 *             JSONObject expense = new JSONObject().put("id", exchange.store().nextId("exp"))
 *                     .put("amount", amount).put("user_id", user.getString("user_id"));
 *             exchange.store().list("expenses").put(expense);
 *             return Answer.ok(expense);                    // 200 {"res_code":0,"res_str":"","res_data":{...}}
 *         });
 *         server.get("expense/v1/{id}/", exchange -> ...exchange.path("id")...);
 *     }
 * }
 * </pre>
 *
 * <ul>
 * <li>Registering: {@code server.get/post/put/delete(path, route)} or {@code server.route(method,
 * path, route)}. A path is relative to the base URL, as the request class appends it to
 * apiBaseUrl; a leading or trailing "/" doesn't matter; a segment "{name}" matches any one segment,
 * read with {@code exchange.path("name")}. The first matching route answers; a route that returns
 * null leaves the request to the next matching one (several parts may share a path, each answering
 * its own cases); a path that none answers gets 404 {"res_str": "no route for METHOD PATH"}.</li>
 * <li>Reading the request ({@link Exchange}): {@code method()}, {@code path(name)},
 * {@code query(name)}, {@code form(name)} (x-www-form-urlencoded or multipart fields), {@code
 * form()} (all of them), {@code json()} (the body as a JSONObject, or null), {@code body()} (the
 * body as text), {@code file(name)} (a multipart file part: {@code bytes}, {@code fileName}),
 * {@code param(name)} (form, then JSON body, then query), {@code header(name)}, {@code user()}
 * (the seed user whose session the MELRODEX-CID and MELRODEX-TOKEN headers name, or null), and
 * {@code store()}.</li>
 * <li>Answering ({@link Answer}): {@code Answer.ok(data)} or {@code Answer.ok(message, data)} give
 * 200 and the envelope {"res_code": 0, "res_str": message, "res_data": data} that ResponseParser
 * reads; {@code Answer.error(status, message)} gives that status and {"res_str": message} (400 and
 * 401 are what the request classes read as the server's message); {@code Answer.raw(status,
 * text)} sends a body as it is (a JSON array, a plain value). {@code .header(name, value)} adds a
 * response header.</li>
 * <li>Data ({@link Store}): {@code store().seed()} is the seed's JSONObject (mutable);
 * {@code store().list(name)} a named JSONArray, the seed's array of that name at first (users,
 * categories, currencies, wallets, cards, ...) or a new empty one; {@code store().find(list, key,
 * value)} the first object of a list whose key has that value; {@code store().nextId(prefix)} a new
 * id; {@code store().signIn(user)} opens a session and gives its cid and token; {@code
 * store().reset()} (for tests) puts the data back as they were at start and closes the sessions. The home screen's
 * counts (AccountRoutes) read other parts' lists by name and fields ("user_id", "approver_id",
 * "status", "date", "amount"): see AccountRoutes for the names.</li>
 * </ul>
 */
public final class StandInServer {

    /** An area's routes file: registers its routes on the server. */
    public interface Routes {
        void register(StandInServer server);
    }

    /** Answers one request. */
    public interface Route {
        Answer answer(Exchange exchange) throws Exception;
    }

    private static final String[] ROUTES_FILES = {"CoreRoutes", "RequestsRoutes", "AccountRoutes",
            "ExpensesRoutes", "ReportsRoutes", "TravelRoutes", "MoneyRoutes"};
    private static final String SEED = "stubs/server/seed.json";

    private static StandInServer running;

    private final HttpServer http;
    private final Store store;
    private final List<Object[]> routes = new ArrayList<>();

    private StandInServer() throws IOException {
        store = Store.load(SEED);
        for (String name : ROUTES_FILES) {
            Class<?> type;
            try {
                type = Class.forName("server.routes." + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                ((Routes) type.getDeclaredConstructor().newInstance()).register(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not load the routes file " + name, e);
            }
        }
        store.keepStart();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts the server once; later calls give the running one. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("the stand-in server could not start", e);
            }
        }
        return running;
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash that the request paths follow. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public Store store() {
        return store;
    }

    public void route(String method, String path, Route route) {
        routes.add(new Object[]{method, segments(path), route});
    }

    public void get(String path, Route route) {
        route("GET", path, route);
    }

    public void post(String path, Route route) {
        route("POST", path, route);
    }

    public void put(String path, Route route) {
        route("PUT", path, route);
    }

    public void delete(String path, Route route) {
        route("DELETE", path, route);
    }

    private static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    private void handle(HttpExchange http) throws IOException {
        String method = http.getRequestMethod();
        String path = http.getRequestURI().getPath();
        Answer answer;
        try {
            answer = answer(method, segments(path), http);
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.error(500, "stand-in server: " + e);
        }
        System.out.println("stand-in server: " + method + " " + http.getRequestURI() + " -> " + answer.status);
        byte[] body = answer.bytes != null ? answer.bytes : answer.body.getBytes("UTF-8");
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            http.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        http.getResponseHeaders().add("Content-Type", answer.contentType);
        http.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer answer(String method, String[] path, HttpExchange http) throws Exception {
        Exchange exchange = new Exchange(http, store);
        for (Object[] route : routes) {
            String[] pattern = (String[]) route[1];
            if (!route[0].equals(method) || pattern.length != path.length) continue;
            exchange.pathParams.clear();
            boolean matches = true;
            for (int i = 0; i < path.length && matches; i++) {
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    exchange.pathParams.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
                } else {
                    matches = pattern[i].equals(path[i]);
                }
            }
            if (!matches) continue;
            Answer answer = ((Route) route[2]).answer(exchange);
            if (answer != null) return answer;
        }
        return Answer.error(404, "no route for " + method + " " + String.join("/", path));
    }
}
