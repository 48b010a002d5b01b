package server.routes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

import server.Answer;
import server.Exchange;
import server.StandInServer;
import server.Store;

import static server.routes.ReportsRoutes.items;
import static server.routes.ReportsRoutes.remove;

/**
 * Travel routes of the stand-in backend: the organisation's travel request form
 * (TRF) configuration, TRFs and their trips (travel requests: create, modify, cancel, delete,
 * undo a modification), the city list offered on submit, submitting a TRF into its workflow and
 * deleting it, and the TRF lists of the search endpoint. TRFs live in the store's "trfs" list, with the user_id,
 * status, date and approver_id that the home's counts read. Also daily allowance, mileage trips and the
 * places a self mileage trip's stops are picked from (registerAllowance, registerMileage, registerPlaces).
 */
public class TravelRoutes implements StandInServer.Routes {

    private static final String TRFS = "trfs";
    private static final String SAVED = "Saved", PENDING = "Pending approval", APPROVED = "Approved", REJECTED = "Rejected";
    private static final String DA_DAY_FIELDS = "Daily Allowance Daily Breakup";
    private static final String APPROVE = "Approve", REJECT = "Reject", TRF_STATE = "trf_approval";
    /** A trip estimated above this breaks the travel policy (a warning for the approver); above the second, a hard block. */
    static final double TRIP_COST_WARNING_LIMIT = 15000, TRIP_COST_BLOCKING_LIMIT = 50000;

    @Override
    public void register(StandInServer server) {
        registerWorkflow(server);
        registerTripExpenses(server);
        registerAllowance(server);
        registerMileage(server);
        registerPlaces(server);
        server.get("trf/v1/gettravelexpenseconfig/", exchange -> Answer.ok("Travel configuration", travelConfig(exchange.store())));

        // the extra fields of the TRF form (resource "trf") and of a daily-allowance day (the store's "da_day_extra_fields")
        server.get("extrafields/v1/extrafields", exchange -> "trf".equals(exchange.param("resource_name"))
                ? Answer.ok(new JSONObject().put("struct_details", trfExtraFields(exchange.store())))
                : DA_DAY_FIELDS.equals(exchange.param("resource_name")) ? Answer.ok(new JSONObject().put("struct_details", exchange.store().list("da_day_extra_fields"))) : null);

        // mode "1" creates a TRF; mode "2" with name renames it; mode "2" without a name submits it
        server.post("trf/v1/settrf/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            if ("1".equals(exchange.param("mode"))) {
                String name = exchange.param("name");
                if (name == null || name.trim().isEmpty()) return Answer.error(400, "Name is required");
                JSONObject trf = new JSONObject().put("trf_id", exchange.store().nextId("TRF"))
                        .put("name", name).put("description", exchange.param("description"))
                        .put("created_on", now()).put("requestor_id", user.getString("melrodex_id"))
                        .put("submitted_to_workflow", false).put("travel_requests", new JSONArray())
                        .put("contact_travel_admin", false).put("contact_city_admin", true).put("advance_req", false)
                        .put("is_report_attached", false)
                        .put("custom_trf_status", status(SAVED))
                        .put("user_id", user.getString("user_id")).put("status", "Saved").put("date", now().substring(0, 10));
                exchange.store().list(TRFS).put(trf);
                details(exchange, trf);
                return Answer.ok("Travel request created", new JSONObject().put("trf_id", trf.getString("trf_id")));
            }
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            if (exchange.param("name") != null) {
                trf.put("name", exchange.param("name")).put("description", exchange.param("description"));
                details(exchange, trf);
                return Answer.ok("Travel request updated", new JSONObject().put("trf_id", trf.getString("trf_id")));
            }
            if (trf.getJSONArray("travel_requests").length() == 0) return Answer.error(400, "Add a trip before submitting");
            String approverId = approver(exchange.store(), trf.getString("user_id"));
            if (!trf.has("twf_states")) trf.put("twf_states", new JSONArray());
            trf.getJSONArray("twf_states").put(new JSONObject().put("twfs_id", Integer.parseInt(exchange.store().nextId("")))
                    .put("actor_id", approverId).put("action_map", JSONObject.NULL));
            trf.put("submitted_to_workflow", true).put("twf_id", "TWF-" + trf.getString("trf_id")).put("is_completed", false).put("is_modify", true)
                    .put("custom_trf_status", status(PENDING))
                    .put("status", PENDING).put("approver_id", approverId);
            if (exchange.param("city_admin_arr") != null) {
                trf.put("city_admin", new JSONArray(exchange.param("city_admin_arr")));
            }
            for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
                request.put("is_modify", !"2".equals(request.getString("request_type")) && request.isNull("linked_travel_request"));
                for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                    if ("0".equals(value.getString("approval_status"))) value.put("approval_status", "pending");
                }
            }
            return Answer.ok("Travel request submitted", new JSONObject().put("trf_id", trf.getString("trf_id")));
        });

        server.get("trf/v1/gettrf/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            trf.put("number_of_trips", String.valueOf(trf.getJSONArray("travel_requests").length()));
            // the rules its trips break, as the workflow answers them, computed afresh (not kept with the TRF)
            return Answer.ok(new JSONObject(trf.toString()).put("policy_json", tripCostPolicies(trf)));
        });

        server.post("trf/v1/deletetrf/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            if (trf.getBoolean("submitted_to_workflow")) return Answer.error(400, "A submitted travel request can't be deleted");
            remove(exchange.store().list(TRFS), trf);
            return Answer.ok("Travel request deleted", new JSONObject());
        });

        // request_type "0" a new trip (trip ids are numbers, as the expense list reads them), "1" a modification of tr_id, "2" its cancellation
        server.post("trf/v1/settravelreq/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            String configs = exchange.param("travel_configs");
            if (configs == null) return Answer.error(400, "Trip details are required");
            JSONArray requests = trf.getJSONArray("travel_requests");
            String type = exchange.param("request_type");
            JSONObject original = exchange.param("tr_id") != null ? find(requests, exchange.param("tr_id")) : null;
            if ("0".equals(type) && original != null) {
                original.put("travel_values", values(exchange.store(), new JSONArray(configs)));
                return Answer.ok("Trip updated", new JSONObject().put("travel_request", original.getString("tr_id")));
            }
            JSONObject request = new JSONObject().put("tr_id", exchange.store().nextId(""))
                    .put("request_type", type == null ? "0" : type)
                    .put("is_modify", trf.getBoolean("submitted_to_workflow") && !"2".equals(type))
                    .put("travel_values", values(exchange.store(), new JSONArray(configs)));
            if (original != null) {
                if (!original.getBoolean("is_modify")) return Answer.error(400, "This trip can't be changed");
                request.put("linked_travel_request", original.getString("tr_id"));
                original.put("is_modify", false).put("linked_travel_request", request.getString("tr_id"));
                if (exchange.param("cancellation_reason") != null) original.put("cancellation_reason", exchange.param("cancellation_reason"));
                if (exchange.param("modification_reason") != null) original.put("modification_reason", exchange.param("modification_reason"));
            }
            requests.put(request);
            return Answer.ok("Trip saved", new JSONObject().put("travel_request", request.getString("tr_id")));
        });

        server.post("trf/v1/deletetravelreq/", exchange -> {
            for (JSONObject item : items(exchange.store().list(TRFS))) {
                JSONObject trf = item;
                JSONObject request = find(trf.getJSONArray("travel_requests"), exchange.param("tr_id"));
                if (request != null) {
                    if (trf.getBoolean("submitted_to_workflow")) return Answer.error(400, "A submitted trip can't be deleted");
                    remove(trf.getJSONArray("travel_requests"), request);
                    return Answer.ok("Trip deleted", new JSONObject());
                }
            }
            return Answer.error(400, "Trip not found");
        });

        // tr_id is the original trip; the modification or cancellation linked to it goes away
        server.post("trf/v1/undomodification/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            JSONArray requests = trf.getJSONArray("travel_requests");
            JSONObject original = find(requests, exchange.param("tr_id"));
            if (original == null || original.isNull("linked_travel_request")) return Answer.error(400, "Nothing to undo for this trip");
            JSONObject change = find(requests, original.getString("linked_travel_request"));
            if (change != null) remove(requests, change);
            original.put("is_modify", true).remove("linked_travel_request");
            original.remove("modification_reason");
            original.remove("cancellation_reason");
            return Answer.ok("Modification undone", new JSONObject());
        });

        // who books (self or on behalf) and how many passengers of each kind a TRF may hold
        server.get("travel-booking/v1/traveller_config/", exchange -> Answer.ok(new JSONObject().put("on_behalf", true)
                .put("is_traveler_config", true).put("role_name", "Employee")
                .put("travellers_config", new JSONObject().put("total_pax", "4").put("adult", "4").put("child", "2").put("infant", "1"))));

        // the currencies a trip's money field may use: the organisation's currencies
        server.get("trf/v1/allowedmoneytypecurrency/", exchange -> {
            JSONArray currencies = exchange.store().list("currencies");
            JSONArray codes = new JSONArray();
            for (JSONObject currency : items(currencies)) codes.put(currency.getString("currency_code"));
            return Answer.ok(new JSONObject().put("currency_list", currencies).put("allowed_currency", codes));
        });

        // the earliest date a trip may start ("0": no limit)
        server.get("trf/v1/walletactionsetting/", exchange -> Answer.ok(new JSONObject().put("back_date_conf", "0")));

        server.get("trf/v1/trip_delta/", exchange -> Answer.ok(new JSONObject()));

        // a TRF's trips by request type (SOURCE, DESTINATION, DEPARTURE_DATE, DEPARTURE_TIME: the fields of those value
        // types), and for the trip tr_id the expense's extra fields that bear a trip field's name, with its value
        server.get("trf/v1/getrequesttypevalues/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            JSONObject grouped = new JSONObject(), transactionMap = new JSONObject();
            for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
                JSONObject types = new JSONObject();
                for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                    JSONObject field = configField(exchange.store(), value.getJSONObject("travel_expense_config").getString("tec_id"));
                    if (field == null) continue;
                    Object values = value.get("values");
                    String text = !(values instanceof JSONObject) ? String.valueOf(values) : ((JSONObject) values).has("name")
                            ? ((JSONObject) values).getString("name") + " (" + ((JSONObject) values).optString("country") + ")"
                            : ((JSONObject) values).optString("requested_amount");
                    String type = REQUEST_TYPES.optString(field.getString("value_type"), null);
                    if (type != null) types.put(type, text);
                    if (!request.getString("tr_id").equals(exchange.param("tr_id"))) continue;
                    for (JSONObject extra : items(exchange.store().list("expense_extra_fields"))) {
                        if (extra.optString("name").equalsIgnoreCase(field.getString("name"))) transactionMap.put(extra.getString("field_id"), text);
                    }
                }
                grouped.put(request.getString("tr_id"), types);
            }
            return Answer.ok(new JSONObject().put("request_type_grouped_by_transaction", grouped).put("request_type_transaction_map", transactionMap));
        });

        // the user's recent cities, then the organisation's suggested ones
        server.get("transaction/v1/recentcitiesforuserlevel/", exchange -> {
            JSONArray cities = new JSONArray();
            for (JSONObject city : items(cities(exchange.store()))) {
                cities.put(new JSONObject(city.toString()).put("search_type", "Suggested Cities"));
            }
            return Answer.ok(cities);
        });

        // the city and country typeaheads (organisation/v1/<name>citytypeahead/, ...countrytypeahead/)
        server.get("organisation/v1/{typeahead}/", exchange -> {
            String name = exchange.path("typeahead");
            String query = exchange.param("query") == null ? "" : exchange.param("query").toLowerCase();
            JSONArray found = new JSONArray();
            if (name.endsWith("citytypeahead")) {
                for (JSONObject city : items(cities(exchange.store()))) {
                    if (city.getString("name").toLowerCase().contains(query)) found.put(city);
                }
                return Answer.ok(found);
            }
            if (name.endsWith("countrytypeahead")) {
                for (JSONObject country : items(exchange.store().list("countries"))) {
                    if (country.getString("name").toLowerCase().contains(query)) found.put(country);
                }
                return Answer.ok(found);
            }
            return null;
        });

        // airlines keyed by their code
        server.get("travel/v1/airlines_data/", exchange -> {
            JSONObject airlines = new JSONObject();
            for (String[] airline : new String[][]{{"AI", "Air India"}, {"6E", "IndiGo"}, {"UK", "Vistara"}}) {
                airlines.put(airline[0], new JSONObject().put("code", airline[0]).put("name", airline[1]));
            }
            return Answer.ok(airlines);
        });

        // passengers: the users this user controls (controlleduserscombined) or all the organisation's (fetchusers)
        StandInServer.Route users = exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            String query = exchange.param("name_param") != null ? exchange.param("name_param") : exchange.param("name");
            query = query == null ? "" : query.toLowerCase();
            JSONArray found = new JSONArray();
            for (JSONObject item : items(exchange.store().list("users"))) {
                String name = (item.optString("first_name") + " " + item.optString("last_name")).toLowerCase();
                if (item.has("first_name") && item.optString("org_id").equals(user.optString("org_id")) && name.contains(query)) {
                    JSONObject traveller = new JSONObject();
                    for (String key : new String[]{"melrodex_id", "title", "first_name", "middle_name", "last_name", "dob", "mobile_number", "email_id", "gender"}) {
                        traveller.put(key, item.opt(key));
                    }
                    found.put(traveller);
                }
            }
            return Answer.ok(found);
        };
        server.get("access/v2/controlleduserscombined/", users);
        server.get("access/v1/fetchusers/", users);

        // the cities of the TRF's trips, whose admins may be contacted on submit
        server.get("trf/v1/trfcitylist/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("trf_id"));
            if (trf == null) return Answer.error(400, "Travel request not found");
            JSONArray cities = new JSONArray();
            for (JSONObject tr : items(trf.getJSONArray("travel_requests"))) {
                for (JSONObject value : items(tr.getJSONArray("travel_values"))) {
                    Object city = value.get("values");
                    if (city instanceof JSONObject && ((JSONObject) city).has("name") && !contains(cities, (JSONObject) city)) {
                        cities.put(city);
                    }
                }
            }
            return Answer.ok(cities);
        });

        server.get("search/v1/search/", exchange -> {
            String type = exchange.param("content_type");
            // other parts' content types are theirs to answer (see the stand-in's pass-on rule)
            if (!type.contains("trf")) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray result = new JSONArray();
            for (JSONObject item : items(exchange.store().list(TRFS))) {
                JSONObject trf = item;
                boolean own = user.getString("melrodex_id").equals(trf.optString("requestor_id"));
                boolean submitted = trf.getBoolean("submitted_to_workflow");
                trf.put("number_of_trips", String.valueOf(trf.getJSONArray("travel_requests").length()));
                if (("mobile_trf_saved_employee".equals(type) && own && !submitted)
                        || ("mobile_trf_pending_employee".equals(type) && own && submitted)) {
                    result.put(trf);
                } else if (("pending_on_me_trf".equals(type) && user.getString("user_id").equals(trf.optString("approver_id")))
                        || ("trf_history".equals(type) && actedBy(trf, user.getString("user_id")))) {
                    result.put(workflow(exchange.store(), trf));
                }
            }
            return Answer.ok(new JSONObject().put("count", result.length()).put("result", result));
        });
    }

    /**
     * Expenses filed against a TRF's items (trf/v1/settravelexpense/: mode "1" a new group on the
     * item tv_id, mode "2" more expenses in the group te_id; txn_arr [{transaction_id}]) and the
     * trips a report may take (report/v1/get-all-reportable-trips/: the trips of the user's
     * approved TRFs that no report holds yet).
     */
    private static void registerTripExpenses(StandInServer server) {
        server.post("trf/v1/settravelexpense/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject value = null;
            for (JSONObject trf : items(exchange.store().list(TRFS))) {
                for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
                    for (JSONObject item : items(request.getJSONArray("travel_values"))) {
                        if (item.getString("trv_id").equals(exchange.param("tv_id"))) value = item;
                    }
                }
            }
            if (value == null) return Answer.error(400, "Travel item not found");
            JSONArray transactions = new JSONArray();
            for (JSONObject txn : items(new JSONArray(exchange.param("txn_arr")))) {
                JSONObject expense = exchange.store().find("expenses", "txn_id", txn.getString("transaction_id"));
                if (expense == null) expense = exchange.store().find("expenses", "id", txn.getString("transaction_id"));
                if (expense == null) return Answer.error(400, "Expense not found");
                transactions.put(new JSONObject().put("txn_det", expense));
            }
            if (!value.has("travel_expense")) value.put("travel_expense", new JSONArray());
            JSONObject group = null;
            for (JSONObject item : items(value.getJSONArray("travel_expense"))) {
                if (item.getString("te_id").equals(exchange.param("te_id"))) group = item;
            }
            if (group == null) {
                group = new JSONObject().put("te_id", exchange.store().nextId("TE")).put("travel_expense_transaction", new JSONArray());
                value.getJSONArray("travel_expense").put(group);
            }
            for (JSONObject txn : items(transactions)) group.getJSONArray("travel_expense_transaction").put(txn);
            return Answer.ok("Expense added to the travel request", new JSONObject().put("te_id", group.getString("te_id")));
        });

        server.get("report/v1/get-all-reportable-trips/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray trips = new JSONArray();
            for (JSONObject trf : items(exchange.store().list(TRFS))) {
                if (!user.getString("user_id").equals(trf.optString("user_id")) || !APPROVED.equals(trf.optString("status"))) continue;
                for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
                    if (request.has("report_id")) continue;
                    String from = "", to = "", date = "";
                    for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                        String config = value.getJSONObject("travel_expense_config").getString("tec_id");
                        Object values = value.get("values");
                        if (values instanceof JSONObject && ((JSONObject) values).has("name")) {
                            if (from.isEmpty()) from = ((JSONObject) values).getString("name");
                            else to = ((JSONObject) values).getString("name");
                        } else if ("date".equals(fieldType(exchange.store(), config))) {
                            date = values + " 00:00:00";
                        }
                    }
                    trips.put(new JSONObject().put("trip_id", request.getString("tr_id")).put("trip_name", trf.getString("name"))
                            .put("trip_detail", from + " to " + to).put("start_date", date).put("end_date", date));
                }
            }
            return Answer.ok(new JSONObject().put("count", trips.length()).put("reportable_trips", trips));
        });
    }

    /** The trips of the TRFs that a report holds (its trip_ids) take its report_id; those it no longer holds lose it. */
    static void holdTrips(Store store, JSONObject report) throws JSONException {
        List<String> held = new ArrayList<>();
        for (int i = 0; i < report.getJSONArray("trip_ids").length(); i++) held.add(report.getJSONArray("trip_ids").getString(i));
        for (JSONObject trf : items(store.list(TRFS))) {
            for (JSONObject trip : items(trf.getJSONArray("travel_requests"))) {
                if (held.contains(trip.getString("tr_id"))) trip.put("report_id", report.getString("report_id"));
                else if (report.getString("report_id").equals(trip.optString("report_id"))) trip.remove("report_id");
            }
        }
    }

    private static String fieldType(Store store, String configId) throws JSONException {
        JSONObject field = configField(store, configId);
        return field == null ? "" : field.getString("value_type");
    }

    private static JSONObject configField(Store store, String configId) throws JSONException {
        for (JSONObject header : items(travelConfig(store))) {
            for (JSONObject field : items(header.getJSONArray("config"))) {
                if (field.getString("id").equals(configId)) return field;
            }
        }
        return null;
    }

    /** The request type of a trip field, by its value type. */
    private static final JSONObject REQUEST_TYPES = new JSONObject(java.util.Map.of("fromcity", "SOURCE", "tocity", "DESTINATION",
            "date", "DEPARTURE_DATE", "time", "DEPARTURE_TIME"));

    /**
     * Daily allowance (DA) of a container's resource (e.g. container "report", resource_id the
     * report): its trips ("da_trips"), the days they span with their stay and meals (the
     * timeline; a day's changes in "da_days"), and the allowance they earn: DA_RATE a day, less
     * MEAL_RATE for each meal provided.
     */
    private static void registerAllowance(StandInServer server) {
        StandInServer.Route trips = exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray shown = new JSONArray();
            for (JSONObject trip : daTrips(exchange)) shown.put(shownTrip(exchange.store(), trip));
            return Answer.ok(shown);
        };
        server.get("daily-allowance/v1/travel-detail/", trips);
        server.get("daily-allowance/v1/tr-da-mapping/", trips);
        server.get("daily-allowance/v1/travel-history/", exchange -> Answer.ok(new JSONObject()));

        // one trip: entry_type "add" appends it, "modify" replaces the one with its travel_id, "delete" removes it
        server.put("daily-allowance/v1/travel-detail/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            if (exchange.param("container") == null || exchange.param("data") == null) return Answer.error(400, "Trip details are required");
            JSONArray stored = exchange.store().list("da_trips");
            for (JSONObject trip : items(new JSONArray(exchange.param("data")))) {
                JSONObject old = null;
                for (JSONObject item : items(stored)) {
                    if (item.optInt("travel_id") == trip.optInt("travel_id") && sameResource(exchange, item)) old = item;
                }
                if ("delete".equals(trip.optString("entry_type"))) {
                    if (old == null) return Answer.error(400, "Trip not found");
                    remove(stored, old);
                    return Answer.ok("Trip deleted", new JSONObject());
                }
                String error = tripError(trip);
                if (error != null) return Answer.error(400, error);
                trip.put("container", exchange.param("container")).put("resource_id", exchange.param("resource_id"))
                        .put("travel_type", exchange.param("travel_type"));
                if (old != null) {
                    trip.put("attachments", old.optJSONArray("attachments"));
                    remove(stored, old);
                } else {
                    trip.put("travel_id", Integer.parseInt(exchange.store().nextId("")));
                }
                stored.put(trip);
            }
            return Answer.ok("Trip saved", new JSONObject());
        });

        // the reviewed trips of a resource, all at once: they replace the ones it had
        server.post("daily-allowance/v1/travel-detail/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray posted = new JSONArray(exchange.param("data"));
            for (JSONObject trip : items(posted)) {
                String error = tripError(trip);
                if (error != null) return Answer.error(400, error);
            }
            JSONArray stored = exchange.store().list("da_trips");
            List<JSONObject> old = daTrips(exchange);
            for (int i = 0; i < posted.length(); i++) {
                JSONObject trip = posted.getJSONObject(i).put("container", exchange.param("container"))
                        .put("resource_id", exchange.param("resource_id"))
                        .put("travel_id", i < old.size() ? old.get(i).getInt("travel_id") : Integer.parseInt(exchange.store().nextId("")));
                if (i < old.size()) trip.put("attachments", old.get(i).optJSONArray("attachments"));
                stored.put(trip);
            }
            for (JSONObject trip : old) remove(stored, trip);
            return Answer.ok("Trips updated", new JSONObject());
        });

        server.post("daily-allowance/v1/add-attachment/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject trip = exchange.store().find("da_trips", "travel_id", Integer.parseInt(exchange.param("travel_id")));
            if (trip == null) return Answer.error(400, "Trip not found");
            if (!trip.has("attachments") || trip.isNull("attachments")) trip.put("attachments", new JSONArray());
            JSONArray urls = new JSONArray();
            String url = exchange.store().nextId("https://files.example/da/") + ".jpg";
            trip.getJSONArray("attachments").put(url);
            urls.put(url);
            return Answer.ok("Attachment added", urls);
        });

        // the days of the trips: one entry a day, the city stayed in, its stay type and meals
        server.get("daily-allowance/v1/travel-daily-breakup/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            return Answer.ok(days(exchange));
        });
        server.put("daily-allowance/v1/travel-daily-breakup/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            for (JSONObject day : items(new JSONArray(exchange.param("data")))) {
                JSONObject stored = exchange.store().find("da_days", "daily_trip_id", day.getLong("daily_trip_id"));
                if (stored == null) exchange.store().list("da_days").put(day);
                else stored.put("stay_type", day.opt("stay_type")).put("meals", day.getJSONObject("meals"));
            }
            return Answer.ok("Timeline updated", new JSONObject());
        });

        // what the days earn, by category (one: "Daily allowance") and in total. The timeline and the overview ask
        // alike (container "report", the report's id) and read two shapes: the owner's report while open gets the claim
        // (DaTimelineFragment's per-diem rows), any other the day by day overview (TravelAllowanceParser)
        server.get("daily-allowance/v1/travel-allowance/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONArray amounts = new JSONArray();
            double total = 0;
            for (JSONObject day : items(days(exchange))) {
                double amount = DA_RATE;
                JSONObject meals = day.getJSONObject("meals");
                for (String meal : new String[]{"1", "2", "3"}) if (meals.optBoolean(meal)) amount -= MEAL_RATE;
                total += amount;
                amounts.put(new JSONObject().put("base_amount", String.valueOf(amount)).put("currency_amount", amount).put("currency", "356"));
            }
            // the claim: the category's expense types (the organisation's admin types) and its amount by currency
            JSONObject report = "report".equals(exchange.param("container")) ? exchange.store().find(ReportsRoutes.REPORTS, "report_id", exchange.param("resource_id")) : null;
            if (report != null && report.optString("user_id").equals(exchange.user().optString("user_id")) && ReportsRoutes.editable(report)) {
                JSONArray types = new JSONArray();
                for (JSONObject type : items(exchange.store().list("expense_types"))) if (type.optBoolean("is_admin_type")) types.put(type.getString("id"));
                return Answer.ok(new JSONObject().put("category_map", new JSONObject().put("1", "Daily allowance")).put("txn_type_map", new JSONObject().put("1", types))
                        .put("category_amount", new JSONObject().put("1", total == 0 ? null : new JSONObject().put("356", new JSONObject().put("base_amount", String.valueOf(total)).put("currency_amount", total)))));
            }
            return Answer.ok(new JSONObject().put("category_map", new JSONObject().put("1", "Daily allowance"))
                    .put("category_amount", new JSONObject().put("1", amounts))
                    .put("total_amount", new JSONObject().put("356", new JSONObject().put("base_amount", String.valueOf(total)).put("currency_amount", total))));
        });
    }

    private static final double DA_RATE = 2000, MEAL_RATE = 400;

    private static boolean sameResource(Exchange exchange, JSONObject trip) throws JSONException {
        return trip.optString("container").equals(exchange.param("container")) && trip.optString("resource_id").equals(exchange.param("resource_id"));
    }

    private static List<JSONObject> daTrips(Exchange exchange) throws JSONException {
        List<JSONObject> trips = new ArrayList<>();
        for (JSONObject trip : items(exchange.store().list("da_trips"))) if (sameResource(exchange, trip)) trips.add(trip);
        return trips;
    }

    /** What a trip lacks or gets wrong, or null. */
    private static String tripError(JSONObject trip) {
        if (!trip.has("from_city") || !trip.has("to_city") || !trip.has("dep_date") || !trip.has("arrival_date")) return "Trip details are required";
        if (trip.optString("from_city").equals(trip.optString("to_city"))) return "From and to cities must differ";
        if ((trip.optString("arrival_date") + trip.optString("arrival_time")).compareTo(trip.optString("dep_date") + trip.optString("dep_time")) < 0) {
            return "Arrival can't be before departure";
        }
        return null;
    }

    /** A stored trip as the trip lists read it: the cities by id and name. */
    private static JSONObject shownTrip(Store store, JSONObject trip) throws JSONException {
        JSONObject shown = new JSONObject(trip.toString());
        shown.put("from_city", city(store, trip.optString("from_city"))).put("to_city", city(store, trip.optString("to_city")))
                .put("da_report", new JSONObject().put("travel_type", trip.optString("travel_type", "domestic")))
                .put("attachments", trip.has("attachments") && !trip.isNull("attachments") ? trip.getJSONArray("attachments") : new JSONArray());
        return shown;
    }

    private static JSONObject city(Store store, String id) throws JSONException {
        for (JSONObject city : items(cities(store))) {
            if (city.getString("id").equals(id)) return new JSONObject().put("id", Integer.parseInt(id)).put("name", city.getString("name"));
        }
        return new JSONObject().put("id", 0);
    }

    /** Every day of the resource's trips, from departure to arrival, with the day's changes. */
    private static JSONArray days(Exchange exchange) throws JSONException {
        JSONArray days = new JSONArray();
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE;
        for (JSONObject trip : daTrips(exchange)) {
            java.time.LocalDate day = java.time.LocalDate.parse(trip.getString("dep_date"), format);
            java.time.LocalDate last = java.time.LocalDate.parse(trip.getString("arrival_date"), format);
            for (int n = 0; !day.isAfter(last); n++, day = day.plusDays(1)) {
                long id = trip.getInt("travel_id") * 100L + n;
                JSONObject changed = exchange.store().find("da_days", "daily_trip_id", id);
                JSONObject meals = changed != null ? changed.getJSONObject("meals")
                        : new JSONObject().put("1", false).put("2", false).put("3", false);
                days.put(new JSONObject().put("daily_trip_id", id).put("travel_date", day.toString())
                        .put("city", city(exchange.store(), trip.optString("to_city")))
                        .put("stay_type", changed != null ? changed.opt("stay_type") : trip.opt("stay_type"))
                        .put("meals", meals).put("total_hours", 24).put("journey_hours", n == 0 ? 4 : 0).put("stay_hours", n == 0 ? 20 : 24));
            }
        }
        return days;
    }

    /**
     * Route tracking of a self-drive mileage expense ("mileage_trips"): a POST without a trip
     * starts a trip; each PUT adds the trip's GPS points ("lat,lng" in coordinate_json's
     * gps_point); the PUT with stop_trip ends it and answers the distance along the points (km)
     * with the first and last points and times, as the expense form reads them.
     */
    private static void registerMileage(StandInServer server) {
        server.post("automileage/v1/tripdistance/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            String id = exchange.store().nextId("TRIP");
            exchange.store().list("mileage_trips").put(new JSONObject().put("trip_id", id).put("points", new JSONArray()).put("times", new JSONArray()));
            return Answer.ok("Trip started", new JSONObject().put("trip_id", id));
        });
        server.put("automileage/v1/tripdistance/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject trip = exchange.store().find("mileage_trips", "trip_id", exchange.param("trip_id"));
            if (trip == null) return Answer.error(400, "Trip not found");
            JSONObject sent = new JSONObject(exchange.param("coordinate_json"));
            for (int i = 0; i < sent.getJSONArray("gps_point").length(); i++) {
                trip.getJSONArray("points").put(sent.getJSONArray("gps_point").getString(i));
                trip.getJSONArray("times").put(sent.getJSONArray("gps_timestamp").getLong(i));
            }
            if (!"1".equals(exchange.param("stop_trip"))) return Answer.ok("Points saved", new JSONObject());
            JSONArray points = trip.getJSONArray("points");
            if (points.length() == 0) return Answer.error(400, "No points in the trip");
            double km = 0;
            for (int i = 1; i < points.length(); i++) km += distanceKm(points.getString(i - 1), points.getString(i));
            trip.put("trip_distance", String.format(java.util.Locale.US, "%.2f", km)).put("stopped", true);
            return Answer.ok("Trip stopped", new JSONObject().put("trip_id", trip.getString("trip_id"))
                    .put("trip_distance", trip.getString("trip_distance"))
                    .put("start_position", points.getString(0)).put("stop_position", points.getString(points.length() - 1))
                    .put("start_time", String.valueOf(trip.getJSONArray("times").getLong(0)))
                    .put("stop_time", String.valueOf(trip.getJSONArray("times").getLong(points.length() - 1))));
        });
    }

    /**
     * Places for a self mileage trip's stops: the store's items with a name, lat and lng (the seed's
     * "places", ATMs, ...) found by the typed text and looked up by place_id; each user's favourite
     * places ("favorite_places"); and the places their expenses' stops (metadata location_info) went
     * to most often.
     */
    private static void registerPlaces(StandInServer server) {
        String[][] seed = {{"Head office", "80 Feet Road, Koramangala", "12.9352", "77.6245"},
                {"Client site", "100 Feet Road, Indiranagar", "12.9784", "77.6408"},
                {"City railway station", "Gubbi Thotadappa Road", "12.9779", "77.5713"},
                {"Airport", "KIAL Road, Devanahalli", "13.1986", "77.7066"}};
        try {
            for (String[] place : seed) {
                server.store().list("places").put(new JSONObject().put("place_id", server.store().nextId("PL")).put("name", place[0])
                        .put("address", place[1]).put("lat", Double.parseDouble(place[2])).put("lng", Double.parseDouble(place[3])));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.get("map/v1/place-auto-complete/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            String query = exchange.param("query") == null ? "" : exchange.param("query").trim().toLowerCase();
            JSONArray found = new JSONArray();
            for (JSONObject place : places(exchange.store())) {
                if (place.getString("place_address").toLowerCase().contains(query)) found.put(place);
            }
            return Answer.ok(found);
        });
        server.get("map/v1/place-details-api/", exchange -> {
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            for (JSONObject place : places(exchange.store())) {
                if (place.getString("place_id").equals(exchange.param("place_id"))) return Answer.ok(place);
            }
            return Answer.error(400, "Place not found");
        });
        server.get("access/v1/favorite_places/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray favourites = new JSONArray();
            for (JSONObject favourite : items(exchange.store().list("favorite_places"))) {
                if (favourite.getString("user_id").equals(user.getString("user_id"))) favourites.put(favourite);
            }
            return Answer.ok(favourites);
        });
        // favorite "1" saves (a new one, or the user's one with this id or place), "0" removes the one with this id
        server.post("access/v1/favorite_places/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray favourites = exchange.store().list("favorite_places");
            JSONObject saved = null;
            for (JSONObject favourite : items(favourites)) {
                if (favourite.getString("user_id").equals(user.getString("user_id")) && (favourite.getString("id").equals(exchange.param("id"))
                        || exchange.param("id") == null && favourite.getString("place_id").equals(exchange.param("place_id")))) saved = favourite;
            }
            if ("0".equals(exchange.param("favorite"))) {
                if (saved == null) return Answer.error(400, "Favourite place not found");
                remove(favourites, saved);
                return Answer.ok("Removed from favourites", new JSONObject().put("id", saved.getString("id")));
            }
            if (exchange.param("name") == null || exchange.param("name").trim().isEmpty()) return Answer.error(400, "Name is required");
            if (exchange.param("lat_long") == null || exchange.param("place_id") == null) return Answer.error(400, "Pick a place");
            if (saved == null) {
                saved = new JSONObject().put("id", exchange.store().nextId("FAV")).put("user_id", user.getString("user_id"));
                favourites.put(saved);
            }
            for (String key : new String[]{"name", "place_id", "address", "lat_long"}) saved.put(key, exchange.param(key));
            return Answer.ok("Saved to favourites", saved);
        });
        server.get("access/v1/frequent_places/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            java.util.Map<String, JSONObject> visited = new java.util.LinkedHashMap<>();
            for (JSONObject expense : items(exchange.store().list("expenses"))) {
                if (!user.getString("user_id").equals(expense.optString("user_id")) || !expense.has("metadata")) continue;
                JSONArray stops = new JSONObject(expense.getString("metadata")).optJSONArray("location_info");
                for (int i = 0; stops != null && i < stops.length(); i++) {
                    JSONObject stop = stops.getJSONObject(i);
                    if (!stop.has("placeId") || !stop.has("latLongString")) continue;
                    JSONObject place = visited.computeIfAbsent(stop.getString("placeId"), id -> new JSONObject());
                    place.put("place_id", stop.getString("placeId")).put("lat_long", stop.getString("latLongString"))
                            .put("address", stop.optString("address")).put("name", stop.optString("name", stop.optString("address")))
                            .put("visited_count", place.optInt("visited_count") + 1);
                    if (!place.has("last_visited") || expense.optString("date").compareTo(place.getString("last_visited")) > 0) {
                        place.put("last_visited", expense.optString("date"));
                    }
                }
            }
            List<JSONObject> frequent = new ArrayList<>(visited.values());
            frequent.sort((a, b) -> b.optInt("visited_count") - a.optInt("visited_count"));
            return Answer.ok(new JSONArray(frequent));
        });
    }

    /** The store's places: each item with a name, lat and lng, with its place_id and shown address. */
    static List<JSONObject> places(Store store) throws JSONException {
        List<JSONObject> places = new ArrayList<>();
        for (java.util.Iterator<String> lists = store.seed().keys(); lists.hasNext(); ) {
            String list = lists.next();
            JSONArray items = store.seed().optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !item.has("name") || !item.has("lat") || !item.has("lng")) continue;
                places.add(new JSONObject().put("place_id", item.optString("place_id", list + "-" + i)).put("lat", item.getDouble("lat")).put("lng", item.getDouble("lng"))
                        .put("place_address", item.getString("name") + ", " + item.optString("address", item.optString("vicinity"))));
            }
        }
        return places;
    }

    /** Great-circle distance in km between two "lat,lng" points. */
    private static double distanceKm(String from, String to) {
        String[] a = from.split(","), b = to.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(a[0])), lat2 = Math.toRadians(Double.parseDouble(b[0]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** The statuses a TRF goes through (custom statuses of container "2"), which its trips (container "6") share. */
    private static void registerWorkflow(StandInServer server) {
        server.get("custom-status/v1/status/", exchange -> !"2".equals(exchange.param("status_type")) && !"6".equals(exchange.param("status_type")) ? null
                : Answer.ok(new JSONArray().put(status(SAVED)).put(status(PENDING)).put(status(APPROVED)).put(status(REJECTED))));

        // a submitted TRF's workflow, by the TRF (container "2") or by the workflow's id; other_twfs: its earlier workflows (none)
        server.get("workflow/v1/resource-details/", exchange -> {
            if (!"2".equals(exchange.param("container"))) return null;
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("resource_id"));
            if (trf == null || !trf.has("twf_states")) return Answer.error(400, "This travel request has not been submitted");
            if ("true".equals(exchange.param("other_twfs"))) return Answer.ok(new JSONArray());
            return Answer.ok(workflow(exchange.store(), trf));
        });
        server.get("workflow/v1/track-workflows/{id}/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "twf_id", exchange.path("id"));
            if (trf == null) return null;
            if (exchange.user() == null) return Answer.error(401, "Please login again.");
            return Answer.ok(workflow(exchange.store(), trf));
        });

        // what the approver may do with each item of a TRF waiting on them
        server.get("workflow/v1/state-settings/{id}/", exchange -> !TRF_STATE.equals(exchange.path("id")) ? null
                : Answer.ok(new JSONObject().put("edit_expense_behalf", false).put("edit_expense_all", false)
                .put("add_expense", true).put("is_part_approval", true).put("is_recall", true)
                .put("is_download_pdf", false).put("is_split_allowed", false).put("is_confirmation_needed", false)
                .put("is_adhoc", false).put("comments_mandatory", false)
                .put("acceptable_line_items", new JSONObject().put("pending", new JSONArray().put(APPROVE).put(REJECT)))
                .put("container_status", "pending")));

        // the approver's action on every pending item (action_map: [{item_id: trv_id, action, currency_approved_amount}])
        server.post("workflow/v1/container-action/", exchange -> {
            JSONObject trf = exchange.store().find(TRFS, "trf_id", exchange.param("resource_id"));
            if (trf == null || !trf.has("twf_states")) return null;
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            JSONArray states = trf.getJSONArray("twf_states");
            JSONObject state = states.getJSONObject(states.length() - 1);
            if (!String.valueOf(state.getInt("twfs_id")).equals(exchange.param("twfs_id")) || !state.isNull("action_map")) {
                return Answer.error(400, "An action was already taken on this");
            }
            if (!user.getString("user_id").equals(state.getString("actor_id"))) return Answer.error(400, "This is not waiting on you");
            JSONArray actions;
            try {
                actions = new JSONArray(exchange.param("action_map"));
            } catch (Exception e) {
                return Answer.error(400, "Pick an action for every item");
            }
            JSONObject taken = new JSONObject(), amounts = new JSONObject();
            boolean approved = false;
            for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
                for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                    if (!"pending".equals(value.getString("approval_status"))) continue;
                    JSONObject picked = null;
                    for (JSONObject action : items(actions)) {
                        if (value.getString("trv_id").equals(action.optString("item_id"))) picked = action;
                    }
                    String action = picked == null ? null : picked.optString("action", null);
                    if (!APPROVE.equals(action) && !REJECT.equals(action)) return Answer.error(400, "Pick an action for every item");
                    if (APPROVE.equals(action) && picked.has("currency_approved_amount")) {
                        double asked = value.getJSONObject("values").getDouble("requested_amount"), amount;
                        try {
                            amount = Double.parseDouble(picked.getString("currency_approved_amount"));
                        } catch (NumberFormatException e) {
                            return Answer.error(400, "Enter a valid amount");
                        }
                        if (amount <= 0 || amount > asked) return Answer.error(400, "The approved amount must lie between 0 and the amount asked");
                        amounts.put(value.getString("trv_id"), picked.getString("currency_approved_amount"));
                    }
                    taken.put(value.getString("trv_id"), action);
                    approved = approved || APPROVE.equals(action);
                }
            }
            for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
                for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                    if (taken.has(value.getString("trv_id"))) {
                        value.put("approval_status", APPROVE.equals(taken.getString(value.getString("trv_id"))) ? "approved" : "rejected");
                        if (amounts.has(value.getString("trv_id"))) value.put("approved_amount", amounts.getString(value.getString("trv_id")));
                    }
                }
            }
            state.put("action_map", taken).put("action_taken_by", user.getString("user_id"));
            String status = approved ? APPROVED : REJECTED;
            // a rejected TRF can no longer be changed, only looked at in its workflow
            trf.put("is_completed", true).put("is_modify", approved).put("custom_trf_status", status(status)).put("status", status).remove("approver_id");
            return Answer.ok("Travel request " + status.toLowerCase(), new JSONObject());
        });
    }

    /** A TRF's workflow as the workflow screen reads it (TrfWorkflowControllerImpl.loadTrfFlow), with the policy rules each item breaks (policy_json by trv_id). */
    private static JSONObject workflow(Store store, JSONObject trf) throws JSONException {
        JSONObject requestor = store.find("users", "user_id", trf.getString("user_id"));
        JSONObject fields = new JSONObject();
        for (JSONObject header : items(travelConfig(store))) {
            for (JSONObject field : items(header.getJSONArray("config"))) fields.put(field.getString("id"), field);
        }
        JSONArray requests = new JSONArray();
        JSONArray lineItems = new JSONArray();
        for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
            JSONObject trip = new JSONObject().put("tr_id", request.getString("tr_id")).put("request_type", request.getString("request_type"))
                    .put("is_exit", false).put("modification_reason", request.opt("modification_reason"))
                    .put("cancellation_reason", request.opt("cancellation_reason"));
            if (!request.isNull("linked_travel_request")) {
                trip.put("linked_travel_request", new JSONObject().put("tr_id", request.getString("linked_travel_request")));
            }
            requests.put(trip);
            for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                JSONObject field = fields.getJSONObject(value.getJSONObject("travel_expense_config").getString("tec_id"));
                JSONObject item = new JSONObject().put("travel_request", request.getString("tr_id")).put("trv_id", value.getString("trv_id"))
                        .put("travel_expense_config", new JSONObject().put("tec_id", field.getString("id")).put("name", field.getString("name"))
                                .put("value_type", field.getString("value_type")).put("allowed_txn_type", field.optJSONArray("allowed_txn_type") != null ? field.getJSONArray("allowed_txn_type") : new JSONArray()))
                        .put("values", value.get("values")).put("approval_status", value.getString("approval_status"))
                        .put("action_flag", "pending".equals(value.getString("approval_status")))
                        .put("travel_expense", value.has("travel_expense") ? value.getJSONArray("travel_expense") : new JSONArray());
                if (value.get("values") instanceof JSONObject && value.getJSONObject("values").has("requested_amount")) {
                    String asked = value.getJSONObject("values").getString("requested_amount");
                    item.put("currency_info", new JSONObject().put("requested_amount", asked)
                            .put("approved_amount", "approved".equals(value.getString("approval_status")) ? value.optString("approved_amount", asked) : "0"));
                }
                lineItems.put(item);
            }
        }
        JSONArray states = new JSONArray();
        for (JSONObject state : items(trf.getJSONArray("twf_states"))) {
            JSONObject actor = store.find("users", "user_id", state.getString("actor_id"));
            JSONObject out = new JSONObject().put("twfs_id", state.getInt("twfs_id")).put("is_automatic", false)
                    .put("pending_with_actors", new JSONArray().put(person(actor))).put("action_map", state.get("action_map"));
            if (!state.isNull("action_map")) out.put("action_taken_by", person(store.find("users", "user_id", state.getString("action_taken_by"))));
            states.put(out);
        }
        JSONObject objectData = new JSONObject().put("name", trf.getString("name")).put("description", trf.optString("description"))
                .put("custom_trf_status", trf.get("custom_trf_status")).put("city_admin", new JSONArray())
                .put("contact_travel_admin", trf.getBoolean("contact_travel_admin")).put("contact_city_admin", trf.getBoolean("contact_city_admin"))
                .put("number_of_trips", String.valueOf(requests.length()))
                .put("user", person(requestor)).put("travel_requests", requests).put("policy_json", tripCostPolicies(trf));
        return new JSONObject().put("resource_id", trf.getString("trf_id")).put("twf_id", trf.getString("twf_id"))
                .put("is_completed", trf.getBoolean("is_completed")).put("is_recalled", false).put("created_on", trf.getString("created_on"))
                .put("object_data", objectData).put("line_items_data", lineItems).put("twf_states", states)
                .put("requestor", person(requestor))
                .put("current_state", new JSONObject().put("state_setting_id", TRF_STATE).put("emp_as_actor", false));
    }

    /** The trip cost rules that a TRF's items break, by trv_id (policy_json, read by the workflow and by the TRF's own trips). */
    private static JSONObject tripCostPolicies(JSONObject trf) throws JSONException {
        JSONObject policies = new JSONObject();
        for (JSONObject request : items(trf.getJSONArray("travel_requests"))) {
            for (JSONObject value : items(request.getJSONArray("travel_values"))) {
                if (value.get("values") instanceof JSONObject && value.getJSONObject("values").has("requested_amount")) {
                    double asked = Double.parseDouble(value.getJSONObject("values").getString("requested_amount"));
                    if (asked > TRIP_COST_WARNING_LIMIT) policies.put(value.getString("trv_id"), tripCostPolicy(asked));
                }
            }
        }
        return policies;
    }

    /** The trip cost rule that an estimate breaks, as the trip's policy dialog lists rules: [{rule: {type: {msg, notification}}}]. */
    private static JSONArray tripCostPolicy(double cost) throws JSONException {
        boolean blocking = cost > TRIP_COST_BLOCKING_LIMIT;
        String message = blocking ? "Trips estimated above INR " + (int) TRIP_COST_BLOCKING_LIMIT + " are not allowed"
                : "Trips estimated above INR " + (int) TRIP_COST_WARNING_LIMIT + " need your approver's attention";
        return new JSONArray().put(new JSONObject().put("trip_cost_limit",
                new JSONObject().put("amount", new JSONObject().put("msg", message).put("notification", blocking ? "B" : "W"))));
    }

    private static JSONObject person(JSONObject user) throws JSONException {
        return new JSONObject().put("melrodex_id", user.getString("melrodex_id"))
                .put("name", user.optString("first_name") + " " + user.optString("last_name"))
                .put("email_id", user.opt("email_id")).put("mobile_number", user.opt("mobile_number"));
    }

    private static boolean actedBy(JSONObject trf, String userId) throws JSONException {
        if (!trf.has("twf_states")) return false;
        for (JSONObject state : items(trf.getJSONArray("twf_states"))) {
            if (userId.equals(state.optString("action_taken_by"))) return true;
        }
        return false;
    }

    /**
     * The organisation's trip form: a header of fields, each with its value type as CreateTRActivity
     * builds it. Kept in the store, so a test may change it.
     */
    private static JSONArray travelConfig(Store store) throws JSONException {
        JSONArray config = store.list("trf_config");
        if (config.length() == 0) {
            config.put(new JSONObject().put("id", "1").put("header_config_name", "Itinerary").put("status", "0")
                    .put("config", new JSONArray()
                            .put(field("101", "Purpose", "STRING", true, 1))
                            .put(field("102", "From city", "fromcity", true, 2))
                            .put(field("103", "To city", "tocity", true, 3))
                            .put(field("104", "Departure date", "date", true, 4))
                            .put(field("105", "Estimated cost", "money", false, 5).put("default_curr_allowed", "356")
                                    .put("allowed_txn_type", new JSONArray().put(new JSONObject().put("id", "et2"))))
                            .put(field("106", "Flight", "FLIGHTBOOK", false, 6))));
        }
        return config;
    }

    /** Keeps a TRF form's travellers, policy holder and extra-field values as gettrf hands them back. */
    private static void details(Exchange exchange, JSONObject trf) throws JSONException {
        if (exchange.param("travellers_details") != null) {
            trf.put("travellers_details", new JSONObject(exchange.param("travellers_details")))
                    .put("booker_type", exchange.param("booker_type"));
            JSONObject holder = exchange.store().find("users", "melrodex_id", exchange.param("policy_holder_id"));
            if (holder != null) {
                JSONObject policyHolder = new JSONObject().put("policy_holder_id", holder.getString("melrodex_id"));
                for (String key : new String[]{"title", "first_name", "middle_name", "last_name", "dob", "mobile_number", "email_id"}) {
                    policyHolder.put(key, holder.opt(key));
                }
                trf.put("policy_holder", policyHolder);
            }
        }
        if (exchange.param("extra_information_dict") != null) trf.put("extra_field", exchange.param("extra_information_dict"));
    }

    /** The TRF form's extra fields: the travellers' frequent flyer numbers, by airline. Kept in the store. */
    private static JSONArray trfExtraFields(Store store) throws JSONException {
        JSONArray fields = store.list("trf_extra_fields");
        if (fields.length() == 0) {
            fields.put(new JSONObject().put("field_id", "201").put("name", "Frequent flyer numbers")
                    .put("name_type", "frequent_flyer_number").put("field_type", "frequent_flyer_number").put("values", "")
                    .put("is_mandate", false).put("res_owner_editable", true).put("is_hidden", false).put("is_invisible", false)
                    .put("index_number", 1).put("content_type", "trf").put("regex_json", new JSONObject()).put("is_expression", new JSONObject()));
        }
        return fields;
    }

    /** The cities trips are made between; kept in the store, so a test may change them. */
    private static JSONArray cities(Store store) throws JSONException {
        JSONArray cities = store.list("cities");
        if (cities.length() == 0) {
            String[][] seed = {{"1", "Bengaluru", "BLR"}, {"2", "Mumbai", "BOM"}, {"3", "New Delhi", "DEL"}, {"4", "Chennai", "MAA"}};
            for (String[] city : seed) {
                cities.put(new JSONObject().put("id", city[0]).put("name", city[1]).put("iata_code", city[2]).put("country", "India"));
            }
        }
        return cities;
    }

    private static JSONObject field(String id, String name, String type, boolean mandatory, int order) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("value_type", type).put("is_mandatory", mandatory)
                .put("values", "").put("ordering_value", order).put("status", "0");
    }

    /** The trip's posted config values in the form gettrf hands back. */
    private static JSONArray values(Store store, JSONArray configs) throws JSONException {
        JSONArray values = new JSONArray();
        for (JSONObject item : items(configs)) {
            JSONObject config = item;
            values.put(new JSONObject().put("travel_expense_config", new JSONObject().put("tec_id", config.getString("config_id")))
                    .put("values", config.get("values")).put("trv_id", store.nextId("TRV")).put("approval_status", "0"));
        }
        return values;
    }

    /** Who approves a user's TRF: another admin of the user's organisation, else the user. */
    private static String approver(Store store, String userId) throws JSONException {
        JSONObject requestor = store.find("users", "user_id", userId);
        for (JSONObject user : items(store.list("users"))) {
            if (user.optBoolean("has_role") && !user.getString("user_id").equals(userId)
                    && requestor != null && user.optString("org_id").equals(requestor.optString("org_id"))) {
                return user.getString("user_id");
            }
        }
        return userId;
    }

    private static JSONObject status(String name) throws JSONException {
        String[][] known = {{SAVED, "1", "#808080"}, {PENDING, "2", "#FF9800"}, {APPROVED, "3", "#4CAF50"}, {REJECTED, "4", "#F44336"}};
        JSONObject status = new JSONObject().put("name", name).put("is_success_status", APPROVED.equals(name));
        for (String[] item : known) {
            if (item[0].equals(name)) status.put("id", item[1]).put("color_code", item[2]);
        }
        return status;
    }

    private static JSONObject find(JSONArray requests, String trId) throws JSONException {
        for (JSONObject item : items(requests)) {
            if (item.getString("tr_id").equals(trId)) return item;
        }
        return null;
    }

    private static boolean contains(JSONArray cities, JSONObject city) throws JSONException {
        for (JSONObject item : items(cities)) {
            if (item.optString("name").equals(city.optString("name"))) return true;
        }
        return false;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
