/*
 * Holds an approver's user id, email id and username as strings. The empty constructor leaves all
 * three null for setter-based filling; the other constructor takes them in the order id, email,
 * username.
 */
package com.melrodex.models;

public class ApproverUserModel {
    private String approver_user_id,approver_user_email_id,approver_username;

    public ApproverUserModel() {
    }

    /**
     * The argument order differs from the getter names only in sequence. Swapping id and email
     * compiles fine, because all three are strings.
     */
    public ApproverUserModel(String approver_user_id, String approver_user_email_id, String approver_username) {
        this.approver_user_id = approver_user_id;
        this.approver_user_email_id = approver_user_email_id;
        this.approver_username = approver_username;
    }

    public String getApprover_user_email_id() {
        return approver_user_email_id;
    }

    public String getApprover_user_id() {
        return approver_user_id;
    }

    public String getApprover_username() {
        return approver_username;
    }

    public void setApprover_user_email_id(String approver_user_email_id) {
        this.approver_user_email_id = approver_user_email_id;
    }

    public void setApprover_user_id(String approver_user_id) {
        this.approver_user_id = approver_user_id;
    }

    public void setApprover_username(String approver_username) {
        this.approver_username = approver_username;
    }
}
