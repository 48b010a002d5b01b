/*
 * Node in a tree of configuration entries, holding ids, name, value and action strings, approval
 * and amount strings, state flags, lists of actions and allowed transaction types, and its own
 * child nodes. It is a Parcelable so a whole tree can be passed between Android components:
 * writeToParcel writes each field and then the children through writeTypedList, and the Parcel
 * constructor reads them back through CREATOR. Both methods share one fixed field order with no
 * names or version marker. Any new field must go in at the same position in both, or every field
 * after it is read into the wrong place.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TRFConfigTreeModel implements Parcelable {
    String tec_id, tev_id;
    String tec_name, tec_value;
    String tec_action;
    String te_id;
    boolean isPending, isFailed;
    boolean isTransaction, isAddNewPref;
    String fieldType, approvalStatus;
    String mBookingId;
    int selected;
    String policy;
    boolean action_flag;
    String approved_amount, previousApprovedAmount, draft_amount;
    ArrayList<String> actions, transactionTypeAllowed;
    ArrayList<TRFConfigTreeModel> childs;

    public TRFConfigTreeModel() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; for example, swapping approved_amount and
     * draft_amount on this side alone would give each one the other's value.
     */
    protected TRFConfigTreeModel(Parcel in) {
        tec_id = in.readString();
        tev_id = in.readString();
        tec_name = in.readString();
        tec_value = in.readString();
        tec_action = in.readString();
        // Each boolean travels as one byte, and any non-zero byte reads as true.
        isPending = in.readByte() != 0;
        isTransaction = in.readByte() != 0;
        fieldType = in.readString();
        approvalStatus = in.readString();
        selected = in.readInt();
        policy = in.readString();
        action_flag = in.readByte() != 0;
        approved_amount = in.readString();
        draft_amount = in.readString();
        // A list written as null comes back as null, not as an empty list, so callers still need
        // null checks after unparceling.
        actions = in.createStringArrayList();
        mBookingId = in.readString();
        // Rebuilds the children with this same CREATOR, which recurses into their own children, so
        // a tree of any depth is restored. A null childs list comes back as null.
        childs = in.createTypedArrayList(TRFConfigTreeModel.CREATOR);
        transactionTypeAllowed = in.createStringArrayList();
        te_id = in.readString();
        isFailed = in.readByte() != 0;
        isAddNewPref = in.readByte() != 0;
        previousApprovedAmount = in.readString();
    }

    /**
     * Must stay public, static and named CREATOR: Android finds it by name, and the Parcel
     * constructor also passes it in to rebuild the children.
     */
    public static final Creator<TRFConfigTreeModel> CREATOR = new Creator<TRFConfigTreeModel>() {
        @Override
        public TRFConfigTreeModel createFromParcel(Parcel in) {
            return new TRFConfigTreeModel(in);
        }

        @Override
        public TRFConfigTreeModel[] newArray(int size) {
            return new TRFConfigTreeModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors or other special objects are in the flattened form.
        return 0;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this node directly; the
     * same holds for getChilds and getTransactionTypeAllowed.
     */
    public ArrayList<String> getActions() {
        return actions;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public String getApproved_amount() {
        return approved_amount;
    }

    public ArrayList<TRFConfigTreeModel> getChilds() {
        return childs;
    }

    public String getDraft_amount() {
        return draft_amount;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getPolicy() {
        return policy;
    }

    public String getPreviousApprovedAmount() {
        return previousApprovedAmount;
    }

    public int getSelected() {
        return selected;
    }

    public String getTe_id() {
        return te_id;
    }

    public String getTec_action() {
        return tec_action;
    }

    public String getTec_id() {
        return tec_id;
    }

    public String getTec_name() {
        return tec_name;
    }

    public String getTec_value() {
        return tec_value;
    }

    public String getTev_id() {
        return tev_id;
    }

    public ArrayList<String> getTransactionTypeAllowed() {
        return transactionTypeAllowed;
    }

    public String getmBookingId() {
        return mBookingId;
    }

    public boolean isAction_flag() {
        return action_flag;
    }

    public boolean isAddNewPref() {
        return isAddNewPref;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public boolean isPending() {
        return isPending;
    }

    public boolean isTransaction() {
        return isTransaction;
    }

    public void setAction_flag(boolean action_flag) {
        this.action_flag = action_flag;
    }

    public void setActions(ArrayList<String> actions) {
        this.actions = actions;
    }

    /**
     * The field keeps its "is" prefix while the setter drops it; setAddNewPref, setFailed,
     * setPending and setTransaction each write the matching is-field.
     */
    public void setAddNewPref(boolean addNewPref) {
        isAddNewPref = addNewPref;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void setApproved_amount(String approved_amount) {
        this.approved_amount = approved_amount;
    }

    public void setChilds(ArrayList<TRFConfigTreeModel> childs) {
        this.childs = childs;
    }

    public void setDraft_amount(String draft_amount) {
        this.draft_amount = draft_amount;
    }

    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setPreviousApprovedAmount(String previousApprovedAmount) {
        this.previousApprovedAmount = previousApprovedAmount;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setTe_id(String te_id) {
        this.te_id = te_id;
    }

    public void setTec_action(String tec_action) {
        this.tec_action = tec_action;
    }

    public void setTec_id(String tec_id) {
        this.tec_id = tec_id;
    }

    public void setTec_name(String tec_name) {
        this.tec_name = tec_name;
    }

    public void setTec_value(String tec_value) {
        this.tec_value = tec_value;
    }

    public void setTev_id(String tev_id) {
        this.tev_id = tev_id;
    }

    public void setTransaction(boolean transaction) {
        isTransaction = transaction;
    }

    public void setTransactionTypeAllowed(ArrayList<String> transactionTypeAllowed) {
        this.transactionTypeAllowed = transactionTypeAllowed;
    }

    public void setmBookingId(String mBookingId) {
        this.mBookingId = mBookingId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tec_id);
        dest.writeString(tev_id);
        dest.writeString(tec_name);
        dest.writeString(tec_value);
        dest.writeString(tec_action);
        // Writes 1 for true and 0 for false, matching the non-zero test on read.
        dest.writeByte((byte) (isPending ? 1 : 0));
        dest.writeByte((byte) (isTransaction ? 1 : 0));
        dest.writeString(fieldType);
        dest.writeString(approvalStatus);
        dest.writeInt(selected);
        dest.writeString(policy);
        dest.writeByte((byte) (action_flag ? 1 : 0));
        dest.writeString(approved_amount);
        dest.writeString(draft_amount);
        // Lists are written with a length prefix so the reader knows how many strings follow.
        dest.writeStringList(actions);
        dest.writeString(mBookingId);
        // Calls writeToParcel on each child in turn, so writing one node writes its whole subtree;
        // the tree must have no cycles, or writing would never end.
        dest.writeTypedList(childs);
        dest.writeStringList(transactionTypeAllowed);
        dest.writeString(te_id);
        dest.writeByte((byte) (isFailed ? 1 : 0));
        dest.writeByte((byte) (isAddNewPref ? 1 : 0));
        dest.writeString(previousApprovedAmount);
    }
}
