package com.melrodex.android.v2.fragments;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.melrodex.models.MultiSelectModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.MultiSelectDropDown;
import com.melrodex.utils.MultiSelectEditText;

import app.request.IfscLookup;
import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field containers carry their ExtraFieldModel as the view tag and are found by numeric field id.
 */
public class ExtraFieldsFragment extends Fragment implements
        TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {

    public View rootView = null;
    View contentView = null;

    DependentFieldListener listener;
    String fragmentTag;

    public interface FieldCallback {
        public void onFieldSelected(int position, String value, String fieldId);
    }

    /**
     * Receives each dropdown value change with the field id and this fragment's tag.
     */
    public interface DependentFieldListener {
        public int getFieldCount();

        public void onFieldValueChanged(String value, String fieldId, String ftag);
    }

    /**
     * In applyFieldAction only FILL and CLEAR change content.
     */
    public enum FieldAction {ADD, REMOVE, CLEAR, FILL}

    public void applyFieldAction(String fieldName, String value, FieldAction type) {
        if (fieldName == null) {
            return;
        }
        // Field containers use the numeric field name as their view id, so a non-numeric name
        // throws NumberFormatException. The fragment's view must exist when this runs.
        View parentLayout = getView().findViewById(Integer.valueOf(fieldName));
        // Only "text" name types react here; every other type is ignored.
        ExtraFieldModel m = (ExtraFieldModel) parentLayout.getTag();
        if (m.getNameType().equalsIgnoreCase("text")) {
            if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("text_area")) {
                TextView mEditText = (TextView) parentLayout.findViewById(R.id.edit_text);
                try {
                    if (value != null) {
                        n.a.a.d_2.e(mEditText, value);
                    }
                    // FILL stores the value, even null, as the tag, and CLEAR nulls it. ADD and
                    // REMOVE leave the tag alone.
                    if (type == FieldAction.FILL) {
                        mEditText.setTag(value);
                    } else if (type == FieldAction.CLEAR) {
                        mEditText.setTag(null);
                    }
                } catch (Exception ex) {

                }
            } else if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("gstin")) {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                // FILL with a null or empty value keeps the current text. ADD and REMOVE change no
                // text but still apply the filter rule below.
                if (type == FieldAction.FILL) {
                    if (value != null && !value.isEmpty()) {
                        mEditText.setText(value);
                    }
                } else if (type == FieldAction.CLEAR) {
                    mEditText.setText("");
                }
                // Upper-casing applies only to fields unique per user or org. A composite field is
                // upper-cased only when its expression sets case_sensitive to false, which
                // defaults to true.
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        // setFilters replaces the whole filter array rather than adding to it.
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            } else {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (type == FieldAction.FILL) {
                    if (value != null && !value.isEmpty()) {
                        mEditText.setText(value);
                    }
                } else if (type == FieldAction.CLEAR) {
                    mEditText.setText("");
                }
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the view is gone. Any failure while binding is swallowed, leaving the
     * field as it was.
     */
    public void setFieldValueById(int fieldId, String value) {
        if (getView() == null) {
            return;
        }
        View mLayout = getView().findViewById(R.id.ll_parent);
        View view = mLayout.findViewById(fieldId);
        try {
            bindFieldValue(view, String.valueOf(fieldId), value);
        } catch (Exception ex) {

        }
    }

    /**
     * The offset is the grandparent's top plus rootView's top. For example, tops of 120 and 40
     * give 160. If the view chain is missing, only rootView's top is used.
     */
    public int getViewOffset() {
        int offset = 0;
        try {
            View mView = getView();
            ViewGroup mg = (ViewGroup) mView.getParent().getParent();
            offset = mg.getTop() + rootView.getTop();
        } catch (Exception ex) {
            offset = rootView.getTop();
        }
        return offset;
    }

    /**
     * Fills one field's view from its stored value. The format depends on the name type: plain
     * text, a JSON object for date_range, con_type, file and frequent flyer, or a JSON array for
     * multi-select.
     */
    public void bindFieldValue(View parentLayout, String fieldName, String value) throws
            JSONException {
        ExtraFieldModel m = (ExtraFieldModel) parentLayout.getTag();
        // The view's model must belong to fieldName; a view whose model has another id is left
        // alone.
        if (!m.getFieldId().equals(fieldName)) {
            return;
        }
        if (m.getNameType().equalsIgnoreCase("text")) {
            if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("text_area")) {
                TextView mEditText = (TextView) parentLayout.findViewById(R.id.edit_text);
                try {
                    if (value != null) {
                        n.a.a.d_2.e(mEditText, value);
                    }
                    mEditText.setTag(value);
                } catch (Exception ex) {

                }
            } else if (m.getFieldType() != null && m.getFieldType().equalsIgnoreCase("gstin")) {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (value != null && !value.isEmpty()) {
                    mEditText.setText(value);
                }
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            } else {
                TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_text);
                if (value != null && !value.isEmpty()) {
                    mEditText.setText(value);
                }
                if (m.isUniqueUSer() || m.isUniqueOrg()) {
                    if (m.getFieldType() == null) {
                        mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                    } else {
                        if (m.getFieldType().equals("composite")) {
                            if (!MelrodexUtils.getBooleanValue(m.getExpression(), "case_sensitive", true)) {
                                mEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                            }
                        }
                    }
                }
            }
        } else if (m.getNameType().equalsIgnoreCase("number")) {
            boolean condition = m.getNameType().equalsIgnoreCase("date_diff");

            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_number);
            if ((condition ? value == null || value.isEmpty() : value == null || value.isEmpty())) {
                return;
            }
            mEditText.setText(value);
        } else if (m.getNameType().equalsIgnoreCase("date")) {
            // Date fields use the field id itself as the view id of their edit text.
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(Integer.valueOf(m.getFieldId()));
            if (value == null || value.isEmpty()) {
                return;
            }
            mEditText.setText(value);
        } else if (m.getNameType().equalsIgnoreCase("last_working_day")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(Integer.valueOf(m.getFieldId()));
            if (value == null || value.isEmpty()) {
                return;
            }
            mEditText.setText(value);
        } else if (m.getNameType().equalsIgnoreCase("date_range")) {
            int pos = Integer.valueOf(m.getFieldId());

            int fromPos = Integer
                    .valueOf(pos);

            // the "to" field is registered under twice the field id
            EditText mFrom = (TextInputEditText) parentLayout
                    .findViewById(fromPos);
            EditText mTo = (TextInputEditText) parentLayout
                    .findViewById(pos + pos);

            if (value != null && !value.isEmpty()) {
                JSONObject object = new JSONObject(value);
                String from = MelrodexUtils.getJsonString(object, "from");
                String to = MelrodexUtils.getJsonString(object, "to");
                if (from != null) {
                    mFrom.setText(from);
                }
                if (to != null) {
                    mTo.setText(to);
                }
            }
        } else if (m.getNameType().equalsIgnoreCase("BACC")) {
            LinearLayout mAccContainer = (LinearLayout) parentLayout;
            final TextInputLayout til1 = (TextInputLayout) mAccContainer.findViewById(R.id.til);
            final TextInputLayout til2 = (TextInputLayout) mAccContainer.findViewById(R.id.til1);

            final TextInputEditText ed1 = til1.findViewById(R.id.edit_bacc);
            final TextInputEditText ed2 = til2.findViewById(R.id.edit_bacc1);

            // The entry and confirmation boxes receive the same value. The write is deferred 500
            // ms on the calling thread's looper.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (value != null && !value.isEmpty()) {
                        ed1.setText(value);
                        ed2.setText(value);
                    }

                }
            }, 500);
        } else if (m.getNameType().equalsIgnoreCase("dropdown")) {
            RelativeLayout mLayouytContainer = (RelativeLayout) parentLayout;
            final TextInputLayout tilValue = (TextInputLayout) mLayouytContainer.findViewById(R.id.til);

            EditText mEditText = (TextInputEditText) tilValue.findViewById(
                    R.id.edit_value);
            ImageView mCancelimg = (ImageView) mLayouytContainer.findViewById(R.id.clearSelectedValue_imageview);

            ArrayList<String> valuesList = m.getValuesList();

            // A dependent dropdown ignores the passed value whenever it has candidates, so a saved
            // choice is replaced by the first entry.
            if (m.getParentMapId() != null && !m.getParentMapId().isEmpty() && valuesList != null && valuesList.size() > 0) {
                // a dependent dropdown takes its first available value
                String selectedValue = valuesList.get(0);
                mEditText.setText(valuesList.get(0));
                mEditText.setTag(0);
                // The clear icon shows only for a non-mandatory field with a non-empty selection.
                if (selectedValue.length() > 0 && !m.isMandate()) {
                    mCancelimg.setVisibility(View.VISIBLE);
                } else {
                    mCancelimg.setVisibility(View.GONE);
                }
                // The view refresh runs before the listener is told, so dependent fields see the
                // updated view. Without a listener only the refresh happens.
                refreshFieldView(m.getFieldId(), selectedValue, "extraField", false);
                if (listener == null) {
                    return;
                }
                listener.onFieldValueChanged(selectedValue, m.getFieldId(), fragmentTag);
            } else if (value != null && !value.isEmpty()) {
                mEditText.setText(value);
                int pos = 0;
                if (valuesList != null) {
                    pos = valuesList.indexOf(value);
                }
                // The tag holds the index of the selection in the values list, and a value not in
                // the list falls back to 0. For values [A, B, C], "B" gives tag 1 and "Z" gives
                // tag 0.
                mEditText.setTag((pos == -1 ? 0 : pos));
                if (value.length() > 0 && !m.isMandate()) {
                    mCancelimg.setVisibility(View.VISIBLE);
                } else {
                    mCancelimg.setVisibility(View.GONE);
                }
                refreshFieldView(m.getFieldId(), value, "extraField", false);
                if (listener == null) {
                    return;
                }
                listener.onFieldValueChanged(value, m.getFieldId(), fragmentTag);
            }
        } else if (m.getNameType().equalsIgnoreCase("multi_select_dropdown")) {
            MultiSelectEditText mEditText = (MultiSelectEditText) parentLayout
                    .findViewById(R.id.edit_value);
            ArrayList<MultiSelectModel> dropdownItem = mEditText.getItems();
            ArrayList<String> defaultValue = m.getValuesList();

            // The value must be a JSON array string, otherwise JSONException reaches the caller.
            JSONArray mSelectedValues = new JSONArray(value);
            mEditText.setSelectedValues(mSelectedValues);
            int count = 0;
            // Each selected value is matched against every item. Items not named stay in whatever
            // checked state they already had. For items [a, b, c] and value ["a","c"], the text
            // reads "2 of 3 selected".
            if (mSelectedValues.length() > 0) {
                for (int i = 0; i < mSelectedValues.length(); i++) {
                    for (MultiSelectModel item : dropdownItem) {
                        if (item.getValue().equals(mSelectedValues.getString(i))) {
                            count++;
                            item.setChecked(true);
                        }
                    }
                }
            }
            mEditText.setText(count + " of " + dropdownItem.size() + " selected");

            refreshMultiSelectField(m.getFieldId(), dropdownItem);
        } else if (m.getNameType().equalsIgnoreCase("file")) {
            RecyclerView photonList = (RecyclerView) parentLayout.findViewById(R.id.recycler_bills);
            ArrayList<BillModel> attachmentList = new ArrayList<>();
            try {
                // The raw value is stored on the model before parsing, so malformed JSON still
                // changes the model even though the bill list is left untouched.
                m.setValueS(value);
                // The value is a JSON object of attachment id to URL, and each pair becomes one
                // synced bill.
                JSONObject attachments = new JSONObject(m.getValueS());
                Iterator<String> names = attachments.keys();
                while (names.hasNext()) {
                    String key = names.next();
                    String url = attachments.getString("" + key);

                    BillModel photo = new BillModel();
                    photo.setId("" + key);
                    photo.setUrl(url);
                    photo.setSync(true);
                    attachmentList.add(photo);
                }
                ExtraFieldModel.Attachments m3 = m.getAttachments();
                ArrayList<BillModel> bills = m3.getmBills();
                // A list with more than one entry is reset to a single header entry (type 1, name
                // plus "*" when mandatory). A list of zero or one entry is appended to as is. For
                // example, {"11":"u1","12":"u2"} gives header plus 2 bills and an upload number of
                // 2.
                if (bills.size() > 1) {
                    bills.clear();
                    BillModel noWifimodel = new BillModel();
                    noWifimodel.setType(1);
                    noWifimodel.setName(m.getName() + (m.isMandate() == true ? "*" : ""));
                    bills.add(noWifimodel);
                }
                bills.addAll(attachmentList);
                m3.setUploadNumber(attachmentList.size());
                ((BillImageAdapter) photonList.getAdapter()).notifyDataSetChanged();
            } catch (JSONException ex) {

            }
        } else if (m.getNameType().equalsIgnoreCase("prefix")) {
            TextInputLayout mInputLayout = (TextInputLayout) parentLayout.findViewById(R.id.til);
            TextView mTextView = (TextView) parentLayout.findViewById(R.id.text_pre);
            String postfixValue = mTextView.getText().toString();

            TextInputEditText mEditText = (TextInputEditText) mInputLayout.findViewById(R.id.edit_pre);

            // The value must begin with the prefix text, and only its tail is shown. For example,
            // prefix "INV-" and value "INV-42" give "42". A value shorter than the prefix makes
            // substring throw.
            String fieldValue = value.substring(postfixValue.length(), value.length());
            if (fieldValue == null || fieldValue.isEmpty()) {
                return;
            }
            mEditText.setText(fieldValue);
        } else if (m.getNameType().equalsIgnoreCase("postfix")) {
            TextInputLayout mInputLayout = (TextInputLayout) parentLayout.findViewById(R.id.til);
            TextView mTextView = (TextView) parentLayout.findViewById(R.id.text_post);
            String postfixValue = mTextView.getText().toString();

            TextInputEditText mEditText = (TextInputEditText) mInputLayout.findViewById(R.id.edit_post);

            int start = 0;
            int end = postfixValue.length();
            // The value must end with the suffix text, and only its head is shown. For example,
            // suffix "/Q1" and value "42/Q1" give "42". A value shorter than the suffix makes
            // substring throw.
            String fieldValue = value.substring(start, value.length() - end);
            if (fieldValue == null || fieldValue.isEmpty()) {
                return;
            }
            mEditText.setText(fieldValue);
        } else if (m.getNameType().equalsIgnoreCase("IFSC")) {
            LinearLayout mIfscLayout = (LinearLayout) parentLayout.findViewById(R.id.ll_ifsc);
            TextInputLayout mTextInput = (TextInputLayout) mIfscLayout.findViewById(R.id.til_ifsc);
            TextInputEditText mEditText = (TextInputEditText) mIfscLayout.findViewById(R.id.edit_ifsc);

            if (value != null && !value.isEmpty()) {
                mEditText.setText(value);
            }
            mEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // an IFSC code is complete at 11 characters
                    if (s.toString().length() == 11) {
                        // contentView is set just before the lookup starts, so it points at this
                        // field's layout.
                        contentView = parentLayout;
                        new IfscLookup(getActivity(), ExtraFieldsFragment.this, s.toString(), 94);
                    }

                }
            });
        } else if (m.getNameType().equalsIgnoreCase("bar_code")) {

            TextView mTitle = (TextView) parentLayout
                    .findViewById(R.id.text_name);
            final ImageView mImageBar = (ImageView) parentLayout
                    .findViewById(R.id.image_barcode);

            // The title shows the name, "*" when mandatory, the separator, then the value or
            // nothing when null.
            mTitle.setText(m.getName()
                    + (m.isMandate() == true ? "*" : "") + MelrodexUtils.getNameValueSeparator()
                    + (value != null ? value : ""));

            // With no value the row is not made visible and the model keeps its old value, though
            // the title is already updated.
            if (value == null || value.isEmpty()) {
                return;
            } else {
                parentLayout.setVisibility(View.VISIBLE);
            }
            m.setValueS(value);

            final e.c.d.e_2 c = new e.c.d.e_2();
            String textToEncode = Uri.encode(value, "utf-8");

            final int requestedHeight = 200;

            try {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);
                final int width = displaymetrics.widthPixels;
                final e.c.d.j.b bm = c.b(textToEncode,
                        e.c.d.a.EAN_13, width, requestedHeight);

                // The bitmap spans the full screen width at 200 px in ARGB_8888, 4 bytes a pixel.
                // A width of 1080 takes 1080 × 200 × 4 = 864,000 bytes.
                final Bitmap ImageBitmap = Bitmap.createBitmap(width,
                        requestedHeight, Bitmap.Config.ARGB_8888);

                // Drawing runs on a separate thread. Any exception before this point is swallowed
                // and leaves the image unset.
                Thread t = new Thread(new BarcodeRenderer(this, width, ImageBitmap, bm, mImageBar));
                t.start();

            } catch (Exception ex) {

            }
        } else if (m.getNameType().equalsIgnoreCase("time")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(Integer.valueOf(m.getFieldId()));
            if (value == null || value.isEmpty()) {
                return;
            }
            // A time is stored as 24-hour "HH:mm" and shown as 12-hour "hh:mm a". For example,
            // "14:05" shows as "02:05 PM" in the default locale's AM/PM text. An unparsable value
            // leaves the field unchanged.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            try {
                Date date = format.parse(value);
                mEditText.setText(new SimpleDateFormat("hh:mm a").format(date));
            } catch (ParseException e) {

            }
        } else if (m.getNameType().equalsIgnoreCase("con_type")) {
            TextInputEditText mEditText = (TextInputEditText) parentLayout.findViewById(R.id.edit_value);
            if (value != null && !value.isEmpty()) {
                JSONObject object = new JSONObject(value);

                String key = MelrodexUtils.getJsonString(object, "value");
                // "rct_id" is required: getString throws JSONException when it is missing, and
                // that reaches the caller. "value" may be absent.
                String rctId = object.getString("rct_id");

                if (key != null) {
                    mEditText.setText(key);
                }
                // The tag is set to 0 and the model key becomes rct_id whenever a value is bound.
                mEditText.setTag(0);
                m.setKey(rctId);
            }
        } else if (m.getNameType().equalsIgnoreCase("frequent_flyer_number")) {
            LinearLayout layout = (LinearLayout) parentLayout;
            LinearLayout mFerquentLayout = (LinearLayout) parentLayout.findViewById(R.id.ll_freq_flyer);
            LayoutInflater inflater = getActivity()
                    .getLayoutInflater();

            // One row is added per airline key, in the order JSONObject yields its keys. Rows are
            // appended to any existing ones.
            if (value != null && !value.isEmpty()) {
                JSONObject jsonObject = new JSONObject(value);
                Iterator<String> mKeys = jsonObject.keys();
                while (mKeys.hasNext()) {
                    View mRowView = createFrequentFlyerView(mFerquentLayout,
                            inflater);
                    String key = mKeys.next();
                    String mValue = jsonObject.getString(key);
                    TextInputEditText mAirline = (TextInputEditText) mRowView
                            .findViewById(R.id.edit_airline);
                    TextInputEditText mNumber = (TextInputEditText) mRowView
                            .findViewById(R.id.edit_number);

                    mAirline.setText(key);
                    mNumber.setText(mValue);

                }
            }
            // The container is never left empty: one blank row is added when nothing was filled.
            if (mFerquentLayout.getChildCount() == 0) {
                createFrequentFlyerView(mFerquentLayout, inflater);
            }
        }
    }
}
