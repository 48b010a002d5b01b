package com.melrodex.android.v2.fragments;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.BillModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.MultiSelectDropDown;
import com.melrodex.utils.MultiSelectEditText;
import com.melrodex.utils.NumberUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each child of R.id.ll_parent must carry an ExtraFieldModel as its view tag, and the child's
 * layout class must match the cast used for its type.
 */
public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener,
							MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener{

	/**
	 * First field view that failed validation in the latest collectFieldValues() run, or null when
	 * every field passed.
	 */
	public View rootView = null;

	public interface EditableListener {
	    void onEditableChanged(boolean isEditable);
	}

	/**
	 * Validates every extra field view and collects its value.
	 * [0] content type of the last field when all fields are valid, [1] values keyed by field id,
	 * [2] ids of file fields, [3] ids of deleted bills keyed by field id.
	 */
	public String[] collectFieldValues() {
		// Slots 0, 2 and 3 stay null unless filled below, so callers must handle null entries. A
		// null slot 0 means a field failed or there were no fields at all.
		String[] fields = new String[4];
		JSONObject jsonObject = new JSONObject();
		JSONArray modifiedArray = new JSONArray();
		JSONObject extraImages = new JSONObject();
		// getView() is only non-null between view creation and destruction, so this must not be
		// called outside that window.
		LinearLayout layoutParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
		int childViewCount  = layoutParent.getChildCount();

		// Cleared on every run so a failure from an earlier call does not linger.
		rootView = null;
		// Stays true until the first field fails. Only that first failing view is kept in
		// rootView; later failures still show their own errors.
		boolean myTag = true;

		for(int index=0; index<childViewCount; index++){
			View view = layoutParent.getChildAt(index);

			// A child without an ExtraFieldModel tag ends up with a NullPointerException on the
			// next line. Nothing here catches it.
			ExtraFieldModel tag = (ExtraFieldModel)view.getTag();
			String type = tag.getNameType();
			boolean mandate;
			String hashTag;

			// Only JSONException is caught, and only per field. The failing field is left out of
			// the result and the loop carries on. Other runtime exceptions, such as a non-numeric
			// field id, escape the method.
			try {
				mandate = tag.isMandate();
				hashTag = tag.getName()+" ";

				if (type.equalsIgnoreCase("text")) {
					if (tag.getFieldType() != null && tag.getFieldType().equalsIgnoreCase("text_area")) {
						LinearLayout linearLayout = (LinearLayout) view;
						TextView textView = (TextView) linearLayout.findViewById(R.id.edit_text);
						String val;
						// A text area keeps its value in the view tag, not in the displayed text.
						// A missing tag counts as empty.
						if (textView.getTag() == null) {
							val = "";
						} else {
							val = textView.getTag().toString();
						}
						TextView textError = (TextView) linearLayout.findViewById(R.id.error);

						if (mandate && (val.isEmpty())) {
							// A mandatory field the user cannot see is sent as "" instead of being
							// flagged. This pattern repeats for every type below.
							if (tag.isInvisible() || view.getVisibility() == View.GONE) {
								jsonObject.put(tag.getFieldId(), "");

							} else if (tag.isHidden()) {
								jsonObject.put(tag.getFieldId(), "");
							} else {
								if (myTag) {
									rootView = view;
								}
								textError.setVisibility(View.VISIBLE);
								myTag = false;
							}
						} else if (!mandate && val.isEmpty()) {

							jsonObject.put(tag.getFieldId(), "");

						} else {
							textError.setVisibility(View.GONE);
							jsonObject.put(tag.getFieldId(), val);
						}
					} else if (tag.getFieldType() != null && tag.getFieldType().equalsIgnoreCase("gstin")) {
						LinearLayout linearLayout = (LinearLayout) view;
						TextInputLayout textInputLayout = (TextInputLayout) linearLayout.findViewById(R.id.til);
						TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_text);
						String text = editText.getText().toString();
						if (mandate && text.isEmpty()) {
							if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
								if (!tag.isHidden()) {
									if (myTag) {
										rootView = view;
									}
									textInputLayout.setError(getResources().getString(R.string.error_field_required));
									myTag = false;
								}else
									jsonObject.put(tag.getFieldId(), "");

							}else
								jsonObject.put(tag.getFieldId(), "");
						} else if (!mandate && text.isEmpty()) {
							jsonObject.put(tag.getFieldId(), "");
						} else {
							textInputLayout.setError("");
							// With no "custom_regex" in the field's regex JSON, any non-empty text
							// is accepted.
							String regex = MelrodexUtils.jsonStringOrNull(
									tag.getRegexJSON(), "custom_regex");

							if (regex == null) {
								jsonObject.put(tag.getFieldId(), text);
							} else {
								if (MelrodexUtils.matchesRegex(text, regex)) {
									jsonObject.put(tag.getFieldId(), text);
								} else {
									if (myTag) {
										rootView = view;
									}
									textInputLayout.setError(getResources().getString(R.string.error_field_regex));
									myTag = false;
								}
							}
						}
					} else {
						TextInputLayout linearLayout = (TextInputLayout) view;
						TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_text);
						String text = editText.getText().toString();
						if (mandate && text.isEmpty()) {
							if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
								if (!tag.isHidden()) {
									if (myTag) {
										rootView = view;
									}
									linearLayout.setError(getResources().getString(R.string.error_field_required));
									myTag = false;
								}else
									jsonObject.put(tag.getFieldId(), "");

							}else
								jsonObject.put(tag.getFieldId(), "");
						} else if (!mandate && text.isEmpty()) {
							jsonObject.put(tag.getFieldId(), "");
						} else {
							linearLayout.setError("");
							String regex = MelrodexUtils.jsonStringOrNull(
									tag.getRegexJSON(), "custom_regex");

							if (regex == null) {
								jsonObject.put(tag.getFieldId(), text);
							} else {
								if (MelrodexUtils.matchesRegex(text, regex)) {
									jsonObject.put(tag.getFieldId(), text);
								} else {
									if (myTag) {
										rootView = view;
									}
									linearLayout.setError(getResources().getString(R.string.error_field_regex));
									myTag = false;
								}
							}
						}
					}
				} else if (type.equalsIgnoreCase("number")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_number);
					String text = editText.getText().toString();
					// The empty-text case is handled first, and the isDouble check applies only to
					// non-empty input.
					if (text.isEmpty()) {
						if (mandate && text.isEmpty()) {
							if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
								if (!tag.isHidden()) {
									if (myTag) {
										rootView = view;
									}
									linearLayout.setError(getResources().getString(R.string.error_field_required));
									myTag = false;
								}else{
									jsonObject.put(tag.getFieldId(), "");
								}
							}else{
								jsonObject.put(tag.getFieldId(), "");

							}
						} else if (!mandate && text.isEmpty()) {

							jsonObject.put(tag.getFieldId(), "");

						} else {
							linearLayout.setError("");
							jsonObject.put(tag.getFieldId(), text);
						}
					} else {
						linearLayout.setError("");
						boolean valid = NumberUtils.isDouble(text);
						if (valid) {
							jsonObject.put(tag.getFieldId(), text);

						} else {
							if (myTag) {
								rootView = view;
							}
							linearLayout.setError(getResources().getString(R.string.invalid_number));
							myTag = false;
						}
					}
				} else if (type.equalsIgnoreCase("date")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					// Date, last working day and time inputs use the numeric field id as their
					// view id, so getFieldId() must parse as an integer.
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(Integer.valueOf(tag.getFieldId()));

					String text = editText.getText().toString();//normalised to yyyy-MM-dd below

					if(mandate && text.isEmpty()){
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (!tag.isHidden()) {
								if (myTag) {
									rootView = view;
								}
								linearLayout.setError(getResources().getString(R.string.error_field_required));
								myTag = false;
							}else
								jsonObject.put(tag.getFieldId(), "");
						}else
							jsonObject.put(tag.getFieldId(), "");

					}else if(!mandate && text.isEmpty()){

						jsonObject.put(tag.getFieldId(), "");

					}else{
						linearLayout.setError("");
						// Parsing and re-formatting with the same pattern pads single-digit months
						// and days to two digits. SimpleDateFormat is lenient by default, so an
						// out-of-range month or day rolls over into a real date rather than
						// failing.
						SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							// If parsing fails, the text is sent exactly as typed.
							text = displayFormat.format(displayFormat.parse(text));
						} catch (ParseException e) {
						}
						jsonObject.put(tag.getFieldId(), text);
					}
				} else if (type.equalsIgnoreCase("date_range")) {
					LinearLayout linearLayout = (LinearLayout) view;
					TextInputLayout linearLayout1 = (TextInputLayout) linearLayout.findViewById(R.id.til_date);
					TextInputLayout linearLayout2 = (TextInputLayout) linearLayout.findViewById(R.id.til_date1);
					int fieldViewId = Integer.valueOf(tag.getFieldId());
					TextInputEditText editText1 = (TextInputEditText) linearLayout1.findViewById(fieldViewId);
					// The "to" input's id is twice the field id, so two date_range fields must not
					// have ids where one is double the other.
					TextInputEditText editText2 = (TextInputEditText) linearLayout2.findViewById(fieldViewId * 2);
					String fromDate = editText1.getText().toString();
					String toDate = editText2.getText().toString();

					// Either half missing counts as missing for a mandatory range. Unlike most
					// types, isHidden() does not exempt the field here.
					if(mandate && (fromDate.isEmpty() || toDate.isEmpty())){
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							if (fromDate.isEmpty())
								linearLayout1.setError(getResources().getString(R.string.error_field_required));

							if (toDate.isEmpty())
								linearLayout2.setError(getResources().getString(R.string.error_field_required));

							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");
					} else if (!fromDate.isEmpty() && toDate.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayout2.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");
					} else if (fromDate.isEmpty() && !toDate.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayout1.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");
					} else if (!mandate && fromDate.isEmpty()) {
						jsonObject.put(tag.getFieldId(), "");
					} else {
						linearLayout1.setError("");
						linearLayout2.setError("");
						JSONObject object = new JSONObject();
						try {
							object.put("from", fromDate);
							object.put("to", toDate);
							// Sent as a JSON object serialised to a string, for example
							// {"from":"…","to":"…"}, not as a nested object.
							jsonObject.put(tag.getFieldId(), object.toString());
						} catch (JSONException e) {
						}
					}
				} else if (type.equalsIgnoreCase("last_working_day")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(Integer.valueOf(tag.getFieldId()));

					String text = editText.getText().toString();//normalised to yyyy-MM-dd below
					if (mandate && text.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (!tag.isHidden()) {
								if (myTag) {
									rootView = view;
								}
								linearLayout.setError(getResources().getString(R.string.error_field_required));
								myTag = false;
							} else
								jsonObject.put(tag.getFieldId(), "");
						} else
							jsonObject.put(tag.getFieldId(), "");

					} else if (!mandate && text.isEmpty()) {

						jsonObject.put(tag.getFieldId(), "");

					} else {
						linearLayout.setError("");
						SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							text = displayFormat.format(displayFormat.parse(text));
						} catch (ParseException e) {
						}
						jsonObject.put(tag.getFieldId(), text);
					}
				} else if (type.equalsIgnoreCase("time")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(Integer.valueOf(tag.getFieldId()));

					String timeString = editText.getText().toString();
					if (mandate && timeString.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayout.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");


					} else if (!mandate && timeString.isEmpty()) {

						jsonObject.put(tag.getFieldId(), "");


					} else {
						linearLayout.setError("");
						// Converts 12-hour input to 24-hour, for example "02:30 PM" becomes
						// "14:30". Text that does not match "hh:mm a" is sent unchanged.
						SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");

						try {
							Date dateFromString = displayFormat.parse(timeString);
							SimpleDateFormat format = new SimpleDateFormat("HH:mm");

							timeString = format.format(dateFromString);
						} catch (ParseException e) {
						}
						jsonObject.put(tag.getFieldId(), timeString);
					}
				} else if (type.equalsIgnoreCase("dropdown")) {
					RelativeLayout relativeLayout = (RelativeLayout) view;
					TextInputLayout linearLayout = (TextInputLayout) relativeLayout.findViewById(R.id.til);
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_value);
					// A tag of -1 means nothing is selected. The tag must be a non-null Integer,
					// or the unboxing throws.
					if (mandate && ((Integer) editText.getTag()) == -1) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (!tag.isHidden()) {
								if (myTag) {
									rootView = view;
								}
								linearLayout.setError(getResources().getString(R.string.error_field_required));
								myTag = false;
							} else {
								jsonObject.put(tag.getFieldId(), "");
							}
						} else {
							jsonObject.put(tag.getFieldId(), "");
						}
					} else if (!mandate && ((Integer) editText.getTag()) == -1) {
						jsonObject.put(tag.getFieldId(), "");
					} else if (((Integer) editText.getTag()) != -1) {
						linearLayout.setError("");
						jsonObject.put(tag.getFieldId(), editText.getText().toString());
					}
				} else if (type.equalsIgnoreCase("multi_select_dropdown")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					MultiSelectEditText editText = (MultiSelectEditText) view.findViewById(R.id.edit_value);

					JSONArray selectedArray;
					selectedArray = editText.getSelectedArray();
					if (mandate && selectedArray.length() == 0) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (!tag.isHidden()) {
								if (myTag) {
									rootView = view;
								}
								linearLayout.setError(getResources().getString(R.string.error_field_required));
								myTag = false;
							} else {
								jsonObject.put(tag.getFieldId(), "");
							}
						} else {
							jsonObject.put(tag.getFieldId(), "");
						}
					} else if (selectedArray.length() > 0) {
						linearLayout.setError("");
						jsonObject.put(tag.getFieldId(), selectedArray.toString());
					} else if (!mandate && selectedArray.length() == 0) {
						jsonObject.put(tag.getFieldId(), "");
					}
				} else if (type.equalsIgnoreCase("IFSC")) {
					LinearLayout linearLayout = (LinearLayout) view;
					LinearLayout linearLayoutIFSC = (LinearLayout) linearLayout.findViewById(R.id.ll_ifsc);
					TextInputLayout textInputLayout = (TextInputLayout) linearLayoutIFSC.findViewById(R.id.til_ifsc);
					TextInputEditText editText = (TextInputEditText) textInputLayout.findViewById(R.id.edit_ifsc);
					String text = editText.getText().toString();
					if (mandate && text.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							textInputLayout.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");

					} else
					if (!mandate && text.isEmpty()) {
						textInputLayout.setError("");
						jsonObject.put(tag.getFieldId(), "");
					} else {
						// Non-empty IFSC codes shorter than 11 characters fail. This path does not
						// set rootView, so it can fail the run without naming a view.
						if (text.length() < 11) {
							textInputLayout.setError("Invalid IFSC");
							myTag = false;
						} else {
							textInputLayout.setError("");
							jsonObject.put(tag.getFieldId(), text);
						}
					}
				} else if (type.equalsIgnoreCase("postfix")) {
					TextInputLayout linearLayout = (TextInputLayout) view.findViewById(R.id.til);
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_post);
					String text = editText.getText().toString();
					if (mandate && text.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayout.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");


					} else
					if (!mandate && text.isEmpty()) {

						jsonObject.put(tag.getFieldId(), "");

					} else {
						linearLayout.setError("");
						jsonObject.put(tag.getFieldId(), text);
					}
				} else if (type.equalsIgnoreCase("prefix")) {
					TextInputLayout linearLayout = (TextInputLayout) view.findViewById(R.id.til);
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_pre);
					String text = editText.getText().toString();
					if (mandate && text.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayout.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");


					} else
					if (!mandate && text.isEmpty()) {
						jsonObject.put(tag.getFieldId(), "");
					} else {
						linearLayout.setError("");
						jsonObject.put(tag.getFieldId(), text);
					}
				} else if (type.equalsIgnoreCase("BACC")) {
					LinearLayout linearLayout = (LinearLayout) view;
					TextInputLayout linearLayoutBACC = (TextInputLayout) linearLayout.findViewById(R.id.til);
					TextInputLayout linearLayoutBACC1 = (TextInputLayout) linearLayout.findViewById(R.id.til1);
					TextInputEditText editText = (TextInputEditText) linearLayoutBACC.findViewById(R.id.edit_bacc);
					String bacCode = editText.getText().toString();
					TextInputEditText editText1 = (TextInputEditText) linearLayoutBACC1.findViewById(R.id.edit_bacc1);
					String bacCode1 = editText1.getText().toString();
					// Both errors are cleared up front so that a mismatch shows only on the
					// confirmation input.
					linearLayoutBACC.setError("");
					linearLayoutBACC1.setError("");
					if (mandate && bacCode.isEmpty()) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayoutBACC.setError(getResources().getString(R.string.error_field_required));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");
					} else
					if (!bacCode.equals(bacCode1)) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (myTag) {
								rootView = view;
							}
							linearLayoutBACC1.setError(hashTag + getResources().getString(R.string.error_does_not_match));
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");
					} else {
						if (bacCode.isEmpty()) {

							jsonObject.put(tag.getFieldId(), "");

						} else {
							linearLayoutBACC.setError("");
							// Either input would do here, because they are equal at this point.
							jsonObject.put(tag.getFieldId(), bacCode1);
						}
					}
				} else if (type.equalsIgnoreCase("con_type")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_value);
					if (mandate && ((Integer) editText.getTag()) == -1) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							if (!tag.isHidden()) {
								if (myTag) {
									rootView = view;
								}
								linearLayout.setError(getResources().getString(R.string.error_field_required));
								myTag = false;
							}else
								jsonObject.put(tag.getFieldId(), "");
						}else
							jsonObject.put(tag.getFieldId(), "");

					} else
					if (!mandate && ((Integer) editText.getTag()) == -1) {

						jsonObject.put(tag.getFieldId(), "");

					} else if (((Integer) editText.getTag()) != -1) {
						linearLayout.setError("");
						// Sends the model's key, not the displayed text.
						jsonObject.put(tag.getFieldId(), tag.getKey());
					}
				} else if (type.equalsIgnoreCase("frequent_flyer_number")) {
					LinearLayout linearLayout = (LinearLayout) view;
					LinearLayout linearLayoutFlyer = (LinearLayout) linearLayout.findViewById(R.id.ll_freq_flyer);
					int childCount = linearLayoutFlyer.getChildCount();
					JSONObject jsonFflyer = new JSONObject();
					for (int i = 0; i < childCount; i++) {
						View freqFlyer = linearLayoutFlyer.getChildAt(i);
						TextInputLayout linearLayoutAirline = (TextInputLayout) freqFlyer.findViewById(R.id.til_airline);
						TextInputLayout linearLayoutNumber = (TextInputLayout) freqFlyer.findViewById(R.id.til_number);
						TextInputEditText editText = (TextInputEditText) freqFlyer.findViewById(R.id.edit_airline);
						TextInputEditText editText1 = (TextInputEditText) freqFlyer.findViewById(R.id.edit_number);
						String airline_Code = editText.getText().toString();
						String frequent_flyer_no = editText1.getText().toString();
						// Rows with both airline and number empty are ignored. A row with only one
						// of them filled is an error.
						if (!(airline_Code.isEmpty() && frequent_flyer_no.isEmpty())) {
							if (airline_Code.isEmpty()) {
								if (!tag.isInvisible() && (view.getVisibility() != View.GONE && !tag.isHidden())) {
									if (myTag) {
										rootView = view;
									}
									linearLayoutAirline.setError(getResources().getString(R.string.error_field_required));
									myTag = false;
								}
							} else if (!frequent_flyer_no.isEmpty()) {
								linearLayoutAirline.setError("");
								linearLayoutNumber.setError("");
								// Keyed by airline code, so a later row with the same airline
								// replaces an earlier one.
								jsonFflyer.put(airline_Code, frequent_flyer_no);
							} else {
								if (!tag.isInvisible() && (view.getVisibility() != View.GONE && !tag.isHidden())) {
									if (myTag) {
										rootView = view;
									}
									linearLayoutNumber.setError(getResources().getString(R.string.error_field_required));
									myTag = false;
								}
							}
						}
					}
					// The map is stored even when some rows failed, and "{}" is stored when no row
					// is complete.
					jsonObject.put(tag.getFieldId(), jsonFflyer.toString());
				} else if (type.equalsIgnoreCase("file")) {
					ExtraFieldModel.Attachments attachments = tag.getAttachments();
					// The first bill entry is never an attachment, so a size of 1 means nothing is
					// attached.
					if (mandate && attachments.getmBills().size() == 1) {
						if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
							RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_bills);
							TextView textError = (TextView) view.findViewById(R.id.text);
							textError.setTextAppearance(getActivity(), R.style.MelrodexSmallWarningText);
							if (myTag) {
								rootView = view;
							}
							myTag = false;
						} else
							jsonObject.put(tag.getFieldId(), "");

					} else if (!mandate && attachments.getmBills().size() == 1) {

						jsonObject.put(tag.getFieldId(), "");
						JSONArray arr = new JSONArray();
						if (attachments.getmDeleteBills() != null && attachments.getmDeleteBills().size() > 0) {
							for (int inew = 0; inew < attachments.getmDeleteBills().size(); inew++) {
								BillModel model = attachments.getmDeleteBills().get(inew);
								if (model.isDelete())
									arr.put(model.getId());
							}
						}
						if (arr.length() > 0)
							extraImages.put(tag.getFieldId(), arr);
					} else {
						RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_bills);
						TextView textError = (TextView) view.findViewById(R.id.text);
						textError.setTextAppearance(getActivity(), R.style.MelrodexSmallText);
						JSONArray jsonArray = new JSONArray();
						JSONArray deleteArray = new JSONArray();

						// the first entry of the bill list is skipped
						if (attachments.getmBills() != null && attachments.getmBills().size() > 0) {
							// Starts at 1 to skip that first entry. Only bills not yet synced are
							// sent, as their URLs.
							for (int inew = 1; inew < attachments.getmBills().size(); inew++) {
								BillModel model = attachments.getmBills().get(inew);
								if (!model.isSync())
									jsonArray.put(model.getUrl());
							}
						}
						if (attachments.getmDeleteBills() != null && attachments.getmDeleteBills().size() > 0) {
							for (int inew = 0; inew < attachments.getmDeleteBills().size(); inew++) {
								BillModel model = attachments.getmDeleteBills().get(inew);
								// Only bills flagged for deletion are reported, by id, in slot 3.
								if (model.isDelete())
									deleteArray.put(model.getId());
							}
						}
						jsonObject.put(tag.getFieldId(), jsonArray);
						// File field ids are listed separately in slot 2, and their values are
						// JSON arrays, not strings.
						modifiedArray.put(tag.getFieldId());
						if (deleteArray.length() > 0)
							extraImages.put(tag.getFieldId(), deleteArray);
					}
				} else if (type.equalsIgnoreCase("date_diff")) {
					TextInputLayout linearLayout = (TextInputLayout) view;
					TextInputEditText editText = (TextInputEditText) linearLayout.findViewById(R.id.edit_number);
					String text = editText.getText().toString();
					String fieldKey = "";
					if (text.isEmpty()) {
						if (mandate && text.isEmpty()) {
							if (!tag.isInvisible() && view.getVisibility() != View.GONE) {
								if (!tag.isHidden()) {
									if (myTag) {
										rootView = view;
									}
									linearLayout.setError(getResources().getString(R.string.error_field_required));
									myTag = false;
								} else {
									fieldKey = tag.getFieldId();
									jsonObject.put(fieldKey, "");
								}
							}else {
								fieldKey = tag.getFieldId();
								jsonObject.put(fieldKey, "");
							}
						} else if (!mandate && text.isEmpty()) {
							fieldKey = tag.getFieldId();
							jsonObject.put(fieldKey, "");
						} else {
							linearLayout.setError("");
							jsonObject.put(tag.getFieldId(), text);
						}
					} else {
						linearLayout.setError("");
						boolean valid = NumberUtils.isDouble(text);
						if (valid) {
							jsonObject.put(tag.getFieldId(), text);
						} else {
							if (myTag) {
								rootView = view;
							}
							linearLayout.setError(getResources().getString(R.string.invalid_number));
							myTag = false;
						}
					}
				} else if (type.equalsIgnoreCase("bar_code")) {
					// Barcode values come from the model, not the view. A null value leaves the
					// field out entirely.
					String barcodeval = tag.getValueS();
					if (barcodeval != null)
						jsonObject.put(tag.getFieldId(), barcodeval);

				}

			}catch (JSONException e){

			}if((index == (childViewCount-1)) && myTag){
				fields[0] = tag.getContentType();
			}
		}

		// Fields of an unrecognised type add no entry.
		fields[1] = jsonObject.toString();
		if(modifiedArray.length() > 0){
			fields[2] = modifiedArray.toString();
		}
		if(extraImages.length() > 0){
			fields[3] = extraImages.toString();
		}
		return fields;
	}
}
