/*
 * Pins how the model classes turn server JSON into lists and carry them through a Parcel. Each
 * test builds its input inline, calls a static parser or a Parcelable CREATOR, and checks the
 * fields read back, so a renamed key or a change to the write or read order in a model fails here.
 * The extra-field test chains both steps: the parsed fields go through a Parcel first, and only
 * the copies read back are grouped, which shows the dependency data survives the trip.
 */
package com.melrodex.models;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lists and attachment rules that the dispute, alert and attachment screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelParsingTest {

    @Test
    public void disputeReasonsKeepOrderAndSkipEntriesThatAreNotObjects() {
        // The bare 7 in the middle of the array is not an object, so the parser is expected to
        // skip it and carry on; the third entry has no name and must still be kept.
        ArrayList<CardTxnDisputeModel> reasons = CardTxnDisputeModel.getListOfDisputes(
                "[{\"id\":\"ATM_CASH_NOT_DISPENSED\",\"name\":\"Cash not dispensed\"},7,{\"id\":\"FRAUDULENT_TXN\"}]");

        assertEquals(2, reasons.size());
        assertEquals("ATM_CASH_NOT_DISPENSED", reasons.get(0).getId());
        assertEquals("Cash not dispensed", reasons.get(0).getName());
        // A missing name comes back as null, not as an empty string.
        assertEquals(null, reasons.get(1).getName());
        // An object where an array is expected yields an empty list rather than an exception.
        assertTrue(CardTxnDisputeModel.getListOfDisputes("{\"error\":1}").isEmpty());
    }

    @Test
    public void alertsWithoutMessagesGiveAnEmptyList() {
        // A null body gives an empty list, not null and not an exception.
        assertTrue(AlertModel.parser(null).isEmpty());
        ArrayList<AlertModel> alerts = AlertModel.parser("[{\"name\":\"Asha\",\"role\":\"Admin\",\"message\":\"Submit by Friday\"}]");
        assertEquals("Admin", alerts.get(0).getRole());
        assertEquals("Submit by Friday", alerts.get(0).getMessage());
    }

    @Test
    public void billsSurviveBeingPassedBetweenScreens() {
        BillModel bill = new BillModel();
        bill.setId("11");
        bill.setUrl("http://files/11.jpg");
        bill.setSync(true);
        bill.setDelete(true);
        ArrayList<BillModel> bills = new ArrayList<>();
        bills.add(bill);

        // Writing and reading a typed list on one Parcel is how the list travels between screens;
        // the position must go back to 0 before reading, or the read starts past the written data.
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(bills);
        parcel.setDataPosition(0);
        ArrayList<BillModel> read = parcel.createTypedArrayList(BillModel.CREATOR);
        parcel.recycle();

        assertEquals("11", read.get(0).getId());
        assertEquals("http://files/11.jpg", read.get(0).getUrl());
        // Both flags are set true, so a flag dropped or swapped in writeToParcel fails here
        // instead of passing on a false default.
        assertTrue(read.get(0).isSync());
        assertTrue(read.get(0).isDelete());
    }

    @Test
    public void extraFieldsKeepTheirDependenciesWhenPassedBetweenScreens() {
        // Keys that every entry carries, kept identical so that only the dependency keys differ
        // between the four fields.
        String common = "\"content_type\":\"transaction\",\"is_mandate\":false,\"res_owner_editable\":true,\"is_hidden\":false,\"max_attachment\":0";
        // Field 110 lists 115 as guarded; 115 depends on field 110 for given key values; 114
        // depends on the built-in txn_type with no id; 116 is an expression whose composite parts
        // a and b name 110 and 114.
        ArrayList<ExtraFieldModel> fields = ExtraFieldModel.getExtraFieldsList("["
                + "{\"field_id\":\"110\",\"name\":\"Client\",\"index_number\":1,\"guardian\":[\"115\"]," + common + "},"
                + "{\"field_id\":\"115\",\"name\":\"Client contact\",\"index_number\":2,\"is_dependent_on\":{\"field\":\"client\",\"id\":\"110\",\"field_key\":[\"Acme Corp\"]}," + common + "},"
                + "{\"field_id\":\"114\",\"name\":\"Distance\",\"index_number\":3,\"is_dependent_on\":{\"field\":\"txn_type\",\"field_key\":[\"et-self\"]}," + common + "},"
                + "{\"field_id\":\"116\",\"name\":\"Cost centre\",\"index_number\":4,\"is_expression\":{\"composite\":\"a,b\",\"a\":\"110\",\"b\":\"114\"}," + common + "}]");

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(fields);
        parcel.setDataPosition(0);
        ArrayList<ExtraFieldModel> read = parcel.createTypedArrayList(ExtraFieldModel.CREATOR);
        parcel.recycle();

        // the distance shows for its expense type; the contact is filed under the client that guards it
        HashMap<String, ArrayList<ExtraFieldModel>> groups = ExtraFieldModel.getNativeDependentMap(read);
        // The test expects Distance alone under txn_type and the other three fields under
        // extraField, in index_number order.
        assertEquals("[Distance]", String.valueOf(groups.get("txn_type")));
        assertEquals("[Client, Client contact, Cost centre]", String.valueOf(groups.get("extraField")));
        // the cost centre is worked out again when the client changes
        assertEquals("[116]", String.valueOf(ExtraFieldModel.getConcatDepMap(read).get("110")));
    }

    @Test
    public void attachmentFieldsStartWithOneAddEntryAndAtMostFiveUploads() throws Exception {
        ExtraFieldModel field = new ExtraFieldModel();
        field.setName("Receipt");
        field.setMandate(true);
        // getAttachments is taken before any JSON is read; its bill list stays null until a
        // max_attachment value is parsed, as the last case shows.
        ExtraFieldModel.Attachments attachments = field.getAttachments();

        // A max_attachment of 3 sets the limit and seeds one entry named after the field, with an
        // asterisk added because the field is mandatory.
        attachments.getAttachmentFromJSON(new JSONObject("{\"max_attachment\":3}"));
        assertEquals(3, attachments.getUPLOAD_LIMIT());
        assertEquals(1, attachments.getmBills().size());
        assertEquals("Receipt*", attachments.getmBills().get(0).getName());

        ExtraFieldModel.Attachments wide = new ExtraFieldModel().getAttachments();
        wide.getAttachmentFromJSON(new JSONObject("{\"max_attachment\":8}"));
        // 8 is above the cap, so the limit is clamped to 5.
        assertEquals(5, wide.getUPLOAD_LIMIT());

        // a missing max_attachment leaves the field as it was
        ExtraFieldModel.Attachments untouched = new ExtraFieldModel().getAttachments();
        untouched.getAttachmentFromJSON(new JSONObject("{}"));
        assertEquals(null, untouched.getmBills());
        // The limit is already 5 before any JSON is read.
        assertEquals(5, untouched.getUPLOAD_LIMIT());
    }
}
