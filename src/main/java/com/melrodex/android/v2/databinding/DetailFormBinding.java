/*
 * Holds the views of a form layout with five rows, three labels, two text inputs, a checkbox and a
 * submit button. It declares no bound variables, so nothing in it schedules a rebind. Callers read
 * and write the views through these fields. Each view is handed in once by a subclass constructor
 * and stays fixed for the binding's lifetime.
 */
package com.melrodex.android.v2.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class DetailFormBinding extends ViewDataBinding {
    public final Button submitButton;
    public final CheckBox checkBox;
    public final EditText firstEditText;
    public final EditText secondEditText;
    public final LinearLayout firstRow;
    public final LinearLayout secondRow;
    public final LinearLayout thirdRow;
    public final LinearLayout fourthRow;
    public final LinearLayout fifthRow;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;

    protected DetailFormBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout container, Button submitButton, CheckBox checkBox, EditText firstEditText, EditText secondEditText, LinearLayout firstRow, LinearLayout secondRow, LinearLayout thirdRow, LinearLayout fourthRow, LinearLayout fifthRow, TextView firstLabel, TextView secondLabel, TextView thirdLabel) {
        // The observed-field count goes to ViewDataBinding, which sizes its table of field
        // listeners from it.
        super(bindingComponent, root, localFieldCount);
        this.submitButton = submitButton;
        this.checkBox = checkBox;
        this.firstEditText = firstEditText;
        this.secondEditText = secondEditText;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.thirdRow = thirdRow;
        this.fourthRow = fourthRow;
        this.fifthRow = fifthRow;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
    }
}
