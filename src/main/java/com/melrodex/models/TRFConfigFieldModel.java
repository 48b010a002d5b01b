/*
 * Holds one configurable form field: id, name, display order, value type, default ids, a mandatory
 * flag, a status, and raw JSON arrays for nested fields, values and a context map. Its inner
 * Attachments object is created lazily on first access and tracks the bills for this field
 * together with an upload limit and an upload count. Attachments is an inner class, so each
 * instance reads the name and mandatory flag of the field that owns it.
 */
package com.melrodex.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class TRFConfigFieldModel {
    String id;
    int orderingPos;
    String name;
    String default_cur_id;
    String default_value_id;
    String valueType;
    String status;
    private boolean mandate;
    /**
     * Nested fields, values and the context map are kept as raw JSONArray objects and are not
     * parsed here.
     */
    JSONArray trfConfigFieldModels;
    JSONArray values;
    JSONArray contextMap;
    private Attachments attachments;

    public Attachments getAttachments() {
        // Because of lazy creation this getter never returns null, and repeated calls return the
        // same object until setAttachments replaces it.
        if (attachments == null) {
            attachments = new Attachments();
        }
        return attachments;
    }

    public JSONArray getContextMap() {
        return contextMap;
    }

    public String getDefault_cur_id() {
        return default_cur_id;
    }

    public String getDefault_value_id() {
        return default_value_id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrderingPos() {
        return orderingPos;
    }

    public String getStatus() {
        // A missing status becomes "0" and is stored, so the field and every later read agree.
        if (status == null) {
            status = "0";
        }
        return status;
    }

    public JSONArray getTrfConfigFieldModels() {
        return trfConfigFieldModels;
    }

    public String getValueType() {
        return valueType;
    }

    public JSONArray getValues() {
        return values;
    }

    public boolean isMandate() {
        return mandate;
    }

    public void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }

    public void setContextMap(JSONArray contextMap) {
        this.contextMap = contextMap;
    }

    public void setDefault_cur_id(String default_cur_id) {
        this.default_cur_id = default_cur_id;
    }

    public void setDefault_value_id(String default_value_id) {
        this.default_value_id = default_value_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMandate(boolean mandate) {
        this.mandate = mandate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderingPos(int orderingPos) {
        this.orderingPos = orderingPos;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTrfConfigFieldModels(JSONArray trfConfigFieldModels) {
        this.trfConfigFieldModels = trfConfigFieldModels;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public void setValues(JSONArray values) {
        this.values = values;
    }

    /**
     * Non-static, so it can only be created through an existing field model, and it keeps a
     * reference to that model.
     */
    public class Attachments {

        private int attachments;
        /**
         * Defaults are a limit of 5 and a count of 0, and each changes only through its setter.
         */
        private int UPLOAD_LIMIT = 5;
        private int uploadNumber = 0;
        /**
         * Both lists are null until set; mBills is also filled by getAttachmentFromJSON.
         */
        ArrayList<BillModel> mBills;
        ArrayList<BillModel> mDeleteBills;

        /**
         * Reads no JSON. It replaces mBills with a new list holding one BillModel of type 1, named
         * after the owning field with "*" appended when the field is mandatory; for example, field
         * "Visa" with mandate true gives "Visa*". Any bills in the previous list are dropped.
         */
        public void getAttachmentFromJSON() {
            TRFConfigFieldModel configFieldModel = TRFConfigFieldModel.this;
            mBills = new ArrayList<BillModel>();
            BillModel tempBill = new BillModel();
            tempBill.setType(1);
            tempBill.setName(configFieldModel.getName() + (configFieldModel.isMandate() ? "*" : ""));
            mBills.add(tempBill);
        }

        public int getAttachments() {
            return attachments;
        }

        public int getUPLOAD_LIMIT() {
            return UPLOAD_LIMIT;
        }

        public int getUploadNumber() {
            return uploadNumber;
        }

        public ArrayList<BillModel> getmBills() {
            return mBills;
        }

        public ArrayList<BillModel> getmDeleteBills() {
            return mDeleteBills;
        }

        public void setAttachments(int attachments) {
            this.attachments = attachments;
        }

        public void setUPLOAD_LIMIT(int UPLOAD_LIMIT) {
            this.UPLOAD_LIMIT = UPLOAD_LIMIT;
        }

        public void setUploadNumber(int uploadNumber) {
            this.uploadNumber = uploadNumber;
        }

        public void setmBills(ArrayList<BillModel> mBills) {
            this.mBills = mBills;
        }

        public void setmDeleteBills(ArrayList<BillModel> mDeleteBills) {
            this.mDeleteBills = mDeleteBills;
        }
    }
}
