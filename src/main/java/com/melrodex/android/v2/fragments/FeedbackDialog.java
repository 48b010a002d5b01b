package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melrodex.android.v2.R;
import com.melrodex.models.FeedbackModel;
import com.melrodex.utils.AppRatingHelper;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.request.FeedbackRequest;

/**
 * Bottom sheet that collects a star rating and a comment, builds a FeedbackRequest from them,
 * and reports the outcome to a ResultListener.
 */
public class FeedbackDialog extends BottomSheetDialogFragment implements View.OnClickListener
{
	ResultListener listener;
	FeedbackModel feedbackModel;
	RatingBar ratingBar;

	public FeedbackDialog()
	{
	}

	public FeedbackDialog(Context context, SmsConstants.ExpenseKind kind)
	{
		if (context instanceof ResultListener)// only attach the listener if the context implements it
			listener = (ResultListener) context;
		feedbackModel = new FeedbackModel(kind);
		// The request sends the module; REPORT and TRF name their own, the others are named by their kind.
		feedbackModel.setModule(kind.name());
		// Kept for the sheet the fragment manager makes again after a rotation or a restore.
		Bundle args = new Bundle();
		args.putSerializable("kind", kind);
		setArguments(args);
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling, by back press or a tap outside, is the only path that reports FAILURE. The
		// buttons and the cross report SUCCESS.
		listener.onResult(ResultStatus.FAILURE);
		super.onCancel(dialog);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button_rate_us_playstore: //in case of directing user to play store.
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
			// Recorded as rated as soon as the store is opened.
			AppRatingHelper.Companion.markAppRated(getActivity());
			break;
		}

		case R.id.button_submit_ratings:// submit rating and feedback
		{
			if (ratingBar.getRating() == 0) //user has not rated at all.
			{
				UiUtils.showToast(getContext(), getString(R.string.error_select_rating));
				// The sheet stays open and no task is created.
				return;
			}
			String feedback = ((EditText) (getView().findViewById(R.id.edit_feedback))).getText().toString();// user has put comment.
			feedbackModel.setFeedback(feedback);
			// Created for every rating that gets past the zero check, before the high/low branch
			// below.
			FeedbackRequest submitFeedback = new FeedbackRequest(getActivity().getApplication(), feedbackModel, 0);

			boolean check = ((CheckBox) getView().findViewById(R.id.checkbox_do_not_show_again)).isChecked();// user has checked the 'don't show again'
			// Only ever writes false. Leaving the box unchecked never turns feedback back on.
			if (check)
			{	//to be added to preferences of application.
				SharedPreferences sp = getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
				sp.edit().putBoolean("feedback_enabled", false).apply();
			}
			// A rating of 4 or more swaps the ratings panel for the Play Store panel and reports
			// nothing yet. Lower ratings report SUCCESS without dismissing the sheet.
			if (ratingBar.getRating() >= 4)// high rating: offer the Play Store link
			{
				LinearLayout ll = ((LinearLayout) getView().findViewById(R.id.ll_rate_us_playstore));
				((LinearLayout) getView().findViewById(R.id.ll_ratings)).setVisibility(View.GONE); //rating view to be gone.
				ll.setVisibility(View.VISIBLE);// directing user to play store.
			}
			else
			{
				listener.onResult(ResultStatus.SUCCESS);
			}
			break;
		}

		case R.id.button_cancel:// in case of user clicks cancel
		{
			listener.onResult(ResultStatus.SUCCESS);
			dismiss();
			break;
		}
		case R.id.image_cross:// cross symbol
		{
			listener.onResult(ResultStatus.SUCCESS);
			dismiss();
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (feedbackModel == null)// made again through the no-arg constructor
		{
			SmsConstants.ExpenseKind kind = (SmsConstants.ExpenseKind) getArguments().getSerializable("kind");
			if (getActivity() instanceof ResultListener)
				listener = (ResultListener) getActivity();
			feedbackModel = new FeedbackModel(kind);
			feedbackModel.setModule(kind.name());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)//invites user to give feedback.
	{
		View v = inflater.inflate(R.layout.layout_feedback, container, false);

		ratingBar = (RatingBar) v.findViewById(R.id.feedback_rating);
		Button button_play_store = (Button) v.findViewById(R.id.button_rate_us_playstore);
		Button button_cancel = (Button) v.findViewById(R.id.button_cancel);
		Button button_submit = (Button) v.findViewById(R.id.button_submit_ratings);
		final TextView text_rating = (TextView) v.findViewById(R.id.text_rating);
		ImageView img_cross = (ImageView) v.findViewById(R.id.image_cross);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {  //if there is a change in rating.
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// The value is truncated, so 3.5 stars becomes 3. Labels are 1-based, so 3 picks
				// text_ratings[2]. A rating of 0 gives index -1; the catch absorbs that and the
				// label stays as it was.
				int index = (int) rating;
				try
				{
					String[] ratings = getActivity().getResources().getStringArray(R.array.text_ratings);
					text_rating.setText(ratings[index - 1]);
				}
				catch (Exception e)
				{
				}
				feedbackModel.setRating(index);
			}
		});
		img_cross.setOnClickListener(this);
		button_play_store.setOnClickListener(this);// directs user to playstore
		button_cancel.setOnClickListener(this);
		button_submit.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UiUtils.ignore(FeedbackDialog.class.getSimpleName());
	}

	public interface ResultListener
	{
		void onResult(ResultStatus status);
	}

	public enum ResultStatus //possible states of rating i.e success,failure.
	{SUCCESS, 
	FAILURE
	}
}
