/*
 * Checks two form widgets of the extra-field screens in a themed Robolectric context. The
 * multi-select test loads options, checks some by value and reads back the array that gets
 * submitted. The watcher test types into an EditText inside a TextInputLayout and reads the
 * layout's error text after each change.
 */
package com.melrodex.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.MultiSelectModel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The multi-select field and the mandatory-field watcher of the extra-field forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormWidgetsTest {

    private Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    /**
     * Id and value are set to the same text, so the test holds whichever of the two selectValues
     * compares.
     */
    private static MultiSelectModel option(String value) {
        MultiSelectModel model = new MultiSelectModel();
        model.setId(value);
        model.setValue(value);
        return model;
    }

    @Test
    public void multiSelectChecksDefaultsAndSubmitsTheCheckedValues() throws Exception {
        MultiSelectEditText field = new MultiSelectEditText(themed(), null);
        ArrayList<MultiSelectModel> options = new ArrayList<>();
        options.add(option("a"));
        options.add(option("b"));
        options.add(option("c"));
        field.setItems("17", options);

        // Values with no matching option, such as gone, are dropped, and the returned count covers
        // only the matches.
        int matched = field.selectValues(new JSONArray("[\"a\",\"c\",\"gone\"]"));

        assertEquals(2, matched);
        assertEquals(2, field.selectedItems.size());
        assertEquals("[\"a\",\"c\"]", field.getSelectedArray().toString());
        // items are refilled in place by the form, so a later check shows in what is submitted
        field.getItems().get(1).setChecked(true);
        assertEquals(3, field.getSelectedArray().length());
    }

    @Test
    public void mandatoryFieldShowsRequiredWhileEmpty() {
        Context activity = themed();
        TextInputLayout layout = new TextInputLayout(activity);
        EditText input = new EditText(activity);
        layout.addView(input);
        input.addTextChangedListener(new AmountTextWatcher(activity, layout, true));

        // Setting and then clearing the text makes the watcher see the field go empty, which sets
        // the required error.
        input.setText("12");
        input.setText("");
        assertEquals(activity.getString(R.string.error_field_required), layout.getError().toString());
        input.setText("5");
        // Any text clears the error back to null.
        assertNull(layout.getError());
    }
}
