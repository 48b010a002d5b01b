/*
 * Shows a one-button message dialog as an activity: onCreate fills the heading and body from
 * optional "head" and "body" extras, labels the positive button from "pos_btn" or "OK", and hides
 * the negative one. Either button only finishes the activity, without setting a result.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

public class AlertDialogActivity extends EverythingDotMe implements View.OnClickListener {

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			finish();
			break;
		case R.id.btn_no:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_alert_dialog_activity);
		TextView tvHead, tvContent;
		// Touches outside the window do not close it, so the button is the way out.
		setFinishOnTouchOutside(false);

		int [] size =  MelrodexUtils.getScreenSize(this);
		// Width is 85% of the second value returned by MelrodexUtils.getScreenSize, truncated to
		// an int; for example, 1000 gives 850. Height wraps the content.
		getWindow().setLayout((int) ((size[1])*0.85f), LayoutParams.WRAP_CONTENT);

		tvHead = (TextView) findViewById(R.id.tv_head);
		tvContent = (TextView)findViewById(R.id.tv_content);
		
	
		if (getIntent().hasExtra("head"))
			tvHead.setText(getIntent().getStringExtra("head"));
		if (getIntent().hasExtra("body"))
			tvContent.setText(getIntent().getStringExtra("body"));
		String posBtnString = "OK";
		if(getIntent().hasExtra("pos_btn")) 
			posBtnString = getIntent().getStringExtra("pos_btn");
		TextView btnPositive, btnNegative;
		btnPositive = (TextView) findViewById(R.id.btn_yes);
		btnNegative = (TextView) findViewById(R.id.btn_no);
		btnPositive.setText(posBtnString);
		// The negative button is hidden but still gets the listener; like btn_yes, it would only
		// finish.
		btnNegative.setVisibility(View.GONE);
		btnPositive.setOnClickListener(this);
		btnNegative.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(AlertDialogActivity.class.getSimpleName());
	}

}
