/*
 * Tries out the custom TextBoxView from the aa_textbox_test layout by setting a text and an error
 * message on it and showing a toast when it is clicked.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.widget.TextBoxView;

public class TestActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_textbox_test);

		TextBoxView tbv = (TextBoxView) findViewById(R.id.tbv_test2);
		tbv.setText("Test value here");
		tbv.setError("Error test value");

		// The TextInputLayout and EditText are constructed but not attached to any view.
		new TextInputLayout(this);

		new EditText(this);

		tbv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(TestActivity.this, "Clicked custom view", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
