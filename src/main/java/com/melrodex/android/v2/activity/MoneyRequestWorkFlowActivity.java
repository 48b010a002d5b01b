package com.melrodex.android.v2.activity;

/**
 * The workflow of a money request or card load request as the lists, notifications and e-mail
 * links open it ("mId", "type" "mr" or "clr", "edit", "employee"). It is
 * MoneyRequestPrivilegedActivity under the name those callers use: the same screen.
 */
public class MoneyRequestWorkFlowActivity extends MoneyRequestPrivilegedActivity {
}
