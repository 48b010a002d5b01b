package com.melrodex.android.v2.activity;

/**
 * The workflow of a report as the lists, notifications and e-mail links open it ("id" with
 * "employee" for the requestor's own report, "twf_id" with "edit" for an approver's, "emailLink"
 * with "actionMap"). It is ReportPrivilegedActivity under the name those callers use: the same
 * screen, so that the expense rows (ExpenseListAdapter) find their host in either.
 */
public class ReportWorkFlowActivity extends ReportPrivilegedActivity {
}
