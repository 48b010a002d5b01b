/*
 * Checks the parsers that turn server answers into model lists: each test feeds a literal JSON
 * string and asserts on the returned models, or on a Pagination it passes in. Robolectric supplies
 * an Application so StatusListParser can be built with a context. ReportListParser is built with
 * null, and the other parsers are called statically. Besides the normal path, the tests fix what
 * each parser gives for input that is not JSON, is not an array, or lacks a field: null, an empty
 * list, a zero amount, or a thrown JSONException.
 */
package api.parser;

import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportModel;
import com.melrodex.models.StatusModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.TransactionWithBudget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The list answers the screens page and pick from: budgets of a split, report statuses, paged
 * results, transaction lists and trip lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseListParsersTest {

    @Test
    public void budgetTransactionsJoinAllocationsWithEntityDetails() {
        // The allocation map sits one level inside an object of the same name, and entity_details
        // is keyed by the same id t1, so the parser has to join the two by that key; b2 has no
        // balance_amount.
        String body = "{\"error_type\":\"multiple\",\"entity_allocation_map\":{"
                + "\"entity_allocation_map\":{\"t1\":[{\"id\":\"b1\",\"budget_name\":\"Travel\",\"balance_amount\":500},"
                + "{\"id\":\"b2\",\"budget_name\":\"Food\"}]},"
                + "\"entity_details\":{\"t1\":{\"entity_id\":\"t1\",\"merchant_name\":\"Cafe\",\"approved_amount\":\"120.50\",\"entity_date\":\"2024-03-01 10:00:00\"}}}}";

        List<TransactionWithBudget> transactions = BudgetParser.parseBudgetTransactions(body);

        // parseErrorType reads the top-level error_type from the same body the transactions come
        // from.
        assertEquals("multiple", BudgetParser.parseErrorType(body));
        assertEquals(1, transactions.size());
        TransactionWithBudget transaction = transactions.get(0);
        assertEquals("t1", transaction.getTransactionId());
        assertEquals("Cafe", transaction.getTransactionName());
        assertEquals("120.50", transaction.getTransactionAmount());
        // Both allocations listed under t1 become that transaction's available budgets, in the
        // order given.
        assertEquals(2, transaction.getAvailableBudgets().size());
        assertEquals(500, transaction.getAvailableBudgets().get(0).getBalanceAmount());
        // a missing amount is 0
        assertEquals(0, transaction.getAvailableBudgets().get(1).getBalanceAmount());
    }

    @Test
    public void budgetAnswersThatAreNotJsonGiveNothing() {
        // Unparseable text and null both give null rather than throwing, and an object with no
        // allocation map gives an empty list rather than null.
        assertNull(BudgetParser.parseErrorType("not json"));
        assertNull(BudgetParser.parseErrorType(null));
        assertTrue(BudgetParser.parseBudgetTransactions("{}").isEmpty());
    }

    @Test
    public void statusesFallBackToGreyAndRejectNonArrays() throws JSONException {
        // The parser needs a context, here the Robolectric application.
        StatusListParser parser = new StatusListParser(RuntimeEnvironment.getApplication());
        List<StatusModel> statuses = parser.parseStatuses("[{\"id\":\"1\",\"name\":\"Approved\",\"color_code\":\"\",\"is_success_status\":true},"
                + "{\"id\":\"2\",\"name\":\"Rejected\",\"color_code\":\"#ff0000\",\"is_success_status\":false}]");

        assertEquals(2, statuses.size());
        // The first status has an empty color_code, which is replaced by grey #808080.
        assertEquals("#808080", statuses.get(0).getColor());
        assertEquals("Rejected", statuses.get(1).getValue());
        // parse must throw JSONException when the top level is an object; if the next line is
        // reached, it did not throw and the test fails.
        try {
            parser.parse("{\"id\":\"1\"}");
            throw new AssertionError("an object is not a status list");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void pagesAdvanceTheStartIndexAndKeepTheTotal() {
        Pagination pagination = new Pagination();
        // The start index is advanced by the length of the page read, so 20 plus the 3 entries
        // gives 23.
        pagination.setStartIndex(20);

        // result holds the array as a JSON string rather than a nested array, so the parser has to
        // parse it a second time; count becomes the total.
        JSONArray page = PageResultParser.parseResultPage("{\"count\":42,\"result\":\"[{},{},{}]\"}", pagination);

        assertEquals(3, page.length());
        assertEquals(23, pagination.getStartIndex());
        assertEquals(42, pagination.getTotal());

        // a result that is not an array gives no page but still sets the total
        assertNull(PageResultParser.parseResultPage("{\"count\":7,\"result\":\"none\"}", pagination));
        // The total is taken from the second answer even though no page came back, while the start
        // index stays at 23 because no entries were read.
        assertEquals(7, pagination.getTotal());
        assertEquals(23, pagination.getStartIndex());
    }

    @Test
    public void transactionsThatAreNotJsonGiveEmptyResults() {
        // Bad input gives an empty model whose id is null, or an empty list, rather than an
        // exception; a valid array keeps currency_amount as the same string.
        assertNull(TransactionParser.parseTransactionString("oops").getTxn_id());
        assertTrue(TransactionParser.parseTransactionList("oops").isEmpty());
        assertEquals("9.75", TransactionParser.parseTransactionList("[{\"txn_id\":\"x1\",\"currency_amount\":\"9.75\"}]").get(0).getCurrency_amount());
    }

    @Test
    public void aReportWithTripsKeepsItsExpensesThatHaveNoTrip() throws JSONException {
        ArrayList<JSONObject> trips = new ArrayList<>();
        // Only trip T1 is known here, and it has an empty reported_trip_details list.
        trips.add(new JSONObject("{\"trip_id\":\"T1\",\"url\":\"u\",\"reported_trip_details\":[]}"));

        List<TransactionModelNew> rows = TransactionParser.parseTransactionsWithTrips(
                "[{\"txn_id\":\"a\",\"trip_id\":\"T1\",\"amount\":\"5\"},{\"txn_id\":\"b\",\"amount\":\"7\"}]", trips);

        // Two expenses give exactly two rows, so the trip adds no row of its own in this case.
        assertEquals(2, rows.size());
        // the expense without a trip is a plain row, listed before the trip's rows
        assertEquals("b", rows.get(0).getTxn_id());
        // A view type below 3 is what the test takes as a plain expense row; the type of the
        // trip's row is not checked.
        assertTrue(rows.get(0).getViewTrype() < 3);
        assertEquals("a", rows.get(1).getTxn_id());
    }

    @Test
    public void tripsWithoutADaReportAreStillListed() throws JSONException {
        // Trip 7 has no da_report, so the travel type read from it is null while the top-level
        // dep_date is kept; trip 8 takes its travel type from its da_report.
        List<AllowanceTripDetails> trips = TripJsonMapper.parseTrips(new JSONArray("[{\"travel_id\":7,\"dep_date\":\"2024-03-01\"},"
                + "{\"travel_id\":8,\"da_report\":{\"travel_type\":\"international\"}}]"));

        assertEquals(2, trips.size());
        assertEquals("2024-03-01", trips.get(0).getDepDate());
        assertNull(trips.get(0).getTravelType());
        assertEquals("international", trips.get(1).getTravelType());
    }

    @Test
    public void policyRulesWithoutViolationsShowTheirOwnMessage() {
        // One report whose policy_json maps a category to a list of per-expense objects, each of
        // which maps rule ids to a message and a notification code.
        String reports = "[{\"user\":\"user-1\",\"status\":\"Draft\",\"amount\":\"900\",\"name\":\"Pune visit\","
                + "\"date\":\"2024-03-01 10:00:00\",\"description\":\"Client workshop\",\"editable\":true,"
                + "\"organisation\":\"org-1\",\"report_id\":\"r-1\",\"multiple_trip_attach\":false,"
                + "\"policy_json\":{\"cat-1\":[{\"txn-1\":{\"r1\":{\"msg\":\"Over the meal limit\",\"notification\":\"W\"},"
                + "\"r2\":{\"msg\":\"Bill missing\",\"notification\":\"B\"}}}]}}]";

        // Built with null, so this parsing path must not need the constructor argument.
        List<ReportModel> parsed = new ReportListParser(null).parseReports(reports);

        assertEquals(1, parsed.size());
        // The policy list holds the msg of each rule in the order the rules appear, because there
        // is no violation list to use instead.
        assertEquals(Arrays.asList("Over the meal limit", "Bill missing"), parsed.get(0).getPolicyArray());
    }
}
