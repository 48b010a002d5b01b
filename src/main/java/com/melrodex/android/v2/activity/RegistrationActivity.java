/*
 * Registration screen that collects a title, names, a birth date, a gender and a password, checks
 * them, and sends them through a RegisterLoader tagged with request id 7. A TextWatcher on the
 * password field keeps passwordValid up to date, and the register click reads that flag. The date
 * field starts at today and is rewritten by formatDate, which also stores the yyyy-MM-dd text that
 * is sent. When the loader answers through onItemChanged with id 7, a 200 status opens
 * LoginActivity and closes this screen; any other status shows the server message.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.RegisterLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegistrationActivity extends EverythingDotMe implements ItemChangeListener, TagListener, View.OnClickListener {

    /**
     * The spinner adapter is built from this same array, so the spinner's selected position
     * indexes straight back into it when the request is built.
     */
    String[] titles = {"Mr", "Mrs", "Miss"};

    TextInputLayout firstNameLayout, lastNameLayout, passwordLayout, confirmPasswordLayout;

    TextInputEditText firstNameEdit, middleNameEdit, lastNameEdit, dateEdit, passwordEdit, confirmPasswordEdit;

    Spinner titleSpinner;

    RadioGroup genderGroup;

    String orgId, inviteId, dateString;

    /**
     * Starts false, so registering is blocked until the password watcher has seen a string that
     * passes isStrongPassword.
     */
    boolean passwordValid = false;

    /**
     * A character is special only if it appears in this fixed punctuation set; '-', '~', ':' and
     * space are not in it.
     */
    public boolean isSpecialChar(Character c){
        String specialchar = "/*!@#$%^&*()\"{}_[]|\\?/<>,.";
        if (specialchar.contains(String.valueOf(c))) return true;
        else return false;
    }
    /**
     * Returns true only for eight or more characters that include at least one uppercase letter,
     * one lowercase letter, one digit and one special character. For example, "Abcdef1!" passes,
     * and "abcdef1!" fails because it has no uppercase letter.
     */
    public boolean isStrongPassword(String test){
        Boolean isUpperCase_True = false;
        Boolean isLowerCase_True = false;
        Boolean isSpecialCharacter_True = false;
        Boolean isNumber_True = false;

        // The length check comes first, so the character loop only runs for strings of eight or
        // more characters.
        if (test.length()<8) return false;

        for(int i = 0; i < test.length(); i++)
        {
            // Each character counts toward the first class it matches. A character in no class,
            // such as a space, is skipped and does not cause a failure.
            if(Character.isUpperCase(test.charAt(i)))
                isUpperCase_True = true;
            else if(Character.isLowerCase(test.charAt(i)))
                isLowerCase_True = true;
            else if (Character.isDigit(test.charAt(i)))
                isNumber_True = true;
            else if(isSpecialChar(test.charAt(i)))
                isSpecialCharacter_True = true;
        }
        if(isUpperCase_True && isLowerCase_True && isSpecialCharacter_True && isNumber_True) return true;
        return  false;
    }
    /**
     * Turns epoch milliseconds into yyyy-MM-dd text, writes it to editText and stores the same
     * text in dateString. If parsing throws, the exception is swallowed and both keep their
     * previous values.
     */
    public void formatDate(TextInputEditText editText, long time){

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(time);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        // Builds an unpadded d/M/y string, for example day 5 and Calendar month 2 give
        // "5/3/<year>". It is parsed back so the next formatter can zero-pad it and add a weekday.
        String dateTime = d+"/"+(m+1)+"/"+y;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date testDate = null;

        try {
            testDate = sdf.parse(dateTime);
            DateFormat just_date = new SimpleDateFormat("dd MM yyyy , EEE");
            String just_Date = just_date.format(testDate);
            // The formatted text splits on spaces into five tokens, for example "05 03 <year> ,
            // <weekday>", so token 2 is the year, token 1 the month and token 0 the day, giving
            // "<year>-03-05".
            editText.setText(just_Date.split(" ")[2] + "-" + just_Date.split(" ")[1] + "-" + just_Date.split(" ")[0]);
            dateString = just_Date.split(" ")[2] + "-" + just_Date.split(" ")[1] + "-" + just_Date.split(" ")[0];
        } catch (Exception ex) {
        }
    }
    /**
     * Shows a DatePickerFragment under the tag "datePicker", passing the id of the field it
     * belongs to.
     */
    public void showDatePicker(int editId){
        DatePickerFragment newFragment = DatePickerFragment.newInstance(editId, 0L, MelrodexUtils.nowMillis());
        newFragment.show(getFragmentManager(),
                "datePicker");
    }

    @Override
    public void onTagAdded(String gid, int id) {

    }

    /**
     * Treats the tag as a dd/MM/yyyy date string and reformats it into the date field and
     * dateString through formatDate.
     */
    @Override
    public void onTagRemoved(String tag, int id) {
        formatDate(dateEdit, MelrodexUtils.parseDateToMillisSafe(tag, "dd/MM/yyyy"));
    }

    @Override
    public void onTagUpdated(String gid, int id, String value) {

    }

    /**
     * After the default back handling, the login screen is started explicitly.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(RegistrationActivity.this, LoginActivity.class);
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_date){
            showDatePicker(R.id.edit_date);
        }
        else if (view.getId() == R.id.button_register){

            // The checks run in order and stop at the first failure, so only one error shows at a
            // time.
            if (firstNameEdit.getText().toString().equals("")){
                firstNameLayout.setError(getString(R.string.error_field_required));
                return;
            }
            // Clears the name errors left over from an earlier attempt. The last name is cleared
            // but never checked as required.
            firstNameLayout.setError("");
            lastNameLayout.setError("");

            if (passwordEdit.getText().toString().equals("")){
                passwordLayout.setError(getString(R.string.error_field_required));
                return;
            }
            // Returns without setting a new error, because the password watcher has already shown
            // the strength message for a weak password.
            if (!passwordValid) return;
            passwordLayout.setError("");

            if (!confirmPasswordEdit.getText().toString().equals(passwordEdit.getText().toString())){
                confirmPasswordLayout.setError(getString(R.string.passwrod_not_matcing));
                return;
            }
            confirmPasswordLayout.setError("");

            // Maps the checked radio button to a label. Any id other than the male or female
            // button, including no selection, becomes "Other".
            String gender = genderGroup.getCheckedRadioButtonId() == R.id.rb_male ?
                    "Male" : genderGroup.getCheckedRadioButtonId() == R.id.rb_female ?
                    "Female" : "Other";

            // Request id 7 must match the id checked in onItemChanged. Here, dateString is the
            // yyyy-MM-dd text last produced by formatDate.
            RegisterLoader registerLoader = new RegisterLoader(this, 7,
                    titles[titleSpinner.getSelectedItemPosition()],
                    firstNameEdit.getText().toString(), middleNameEdit.getText().toString(),
                    lastNameEdit.getText().toString(), inviteId, passwordEdit.getText().toString(), gender, dateString, orgId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // org_id and invite_id come from the launching intent and go unchanged into the
        // registration request.
        orgId = getIntent().getStringExtra("org_id");
        inviteId = getIntent().getStringExtra("invite_id");

        titleSpinner = findViewById(R.id.spinner_tittle);
        firstNameLayout = findViewById(R.id.til_first_name);
        TextInputLayout middleNameLayout = findViewById(R.id.til_middle_name);
        lastNameLayout = findViewById(R.id.til_last_name);
        passwordLayout = findViewById(R.id.til_password);
        confirmPasswordLayout = findViewById(R.id.til_cpassword);
        firstNameEdit = findViewById(R.id.edit_first_name);
        middleNameEdit = findViewById(R.id.edit_middle_name);
        lastNameEdit = findViewById(R.id.edit_last_name);
        passwordEdit =  findViewById(R.id.edit_password);
        // Checks the password again after every edit and replaces the field's error with the
        // requirements text whenever the password is weak.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordValid = isStrongPassword(s.toString());
                passwordLayout.setError("");
                if (!passwordValid) passwordLayout.setError("Password must contain at least 1 uppercase alphabet character," +
                        "\nat least 1 lowercase alphabet character," +
                        "\nat least 1 numeric and" +
                        "\nat least 1 special character" +
                        "\nat least 8 character");
            }
        });
        confirmPasswordEdit =  findViewById(R.id.edit_cpassword);
        genderGroup = findViewById(R.id.rd_gender);

        TextInputLayout dateLayout = findViewById(R.id.til_date);
        dateEdit = findViewById(R.id.edit_date);
        // Filling the field with today here means dateString is set even if the user never opens
        // the date picker.
        formatDate(dateEdit, MelrodexUtils.nowMillis());
        dateEdit.setOnClickListener(this);

        Button registerButton = findViewById(R.id.button_register);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, titles);
        titleSpinner.setAdapter(adapter);

        registerButton.setOnClickListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(RegistrationActivity.class.getSimpleName());
    }

    /**
     * Handles only the registration response (id 7). A 200 status opens the login screen and
     * finishes this one; any other status shows the response message.
     */
    @Override
    public void onItemChanged(Object item, int id) {
        if (id == 7) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                Intent i = new Intent(RegistrationActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            } else {
                setSearchText(response.getMessage());
            }
        }
    }



}
