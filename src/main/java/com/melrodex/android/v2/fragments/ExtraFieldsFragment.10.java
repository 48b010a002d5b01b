package com.melrodex.android.v2.fragments;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.utils.MultiSelectDropDown;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.RecordListener;
import app.callbacks.TagListener;
import app.core.common.logging.AppLogger;
import app.category.ApiResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFieldsFragment extends Fragment implements TagListener, RecordListener, MultiSelectDropDown.DropDownSelectionListener, ItemChangeListener {

    View contentView = null;
    String extraFieldsJson;
    ArrayList<ExtraFieldModel> extraFields;
    DependentFieldListener listener;
    FieldCallback fieldValueSetter;
    EditableListener editableListener;
    JexlEngine jexlEngine;
    String fragmentTag;
    private boolean editable = true;
    private boolean createCall = false;
    HashMap<String, ArrayList<String>> gstinDepMap;
    HashMap<String, ArrayList<String>> expressionDepMap;
    HashMap<String, ArrayList<String>> concatDepMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_extra_fields, container, false);

        LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.ll_parent);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) getActivity().getResources().getDimension(R.dimen.margin_form_fields), 0, 0);
        boolean flag = false;

        // Views come from extraFields when it is set, and extraFieldsJson is read only when
        // extraFields is null.
        try {
            if (null != extraFields) {
                // The local refers to the same list as the field, so clearing it below also
                // empties this.extraFields.
                final ArrayList<ExtraFieldModel> extraFields = this.extraFields;
                for (ExtraFieldModel model : extraFields) {
                    View extraView = createFieldView(model);
                    if (null != extraView) {
                        extraView.setLayoutParams(params);
                        parentLayout.addView(extraView);
                    }

                    // Null models are still passed to createFieldView above, but they never count
                    // towards flag.
                    if (null != model) {
                        if (!model.isHidden())
                            flag = true;
                    }
                }

                // The dependency maps are built only after every field view exists, then the list
                // is released.
                concatDepMap = ExtraFieldModel.getConcatDepMap(extraFields);
                expressionDepMap = ExtraFieldModel.getExpressionDepMap(extraFields);
                gstinDepMap = ExtraFieldModel.getGSTINDependentMap(extraFields);
                extraFields.clear();
            } else {
                // Any parse failure is swallowed here. No views are added, and the listener is
                // still told flag is false.
                try {
                    if (null != extraFieldsJson) {
                        final ArrayList<ExtraFieldModel> extraFields = ExtraFieldModel.getExtraFieldsList(this.extraFieldsJson);
                        for (ExtraFieldModel model : extraFields) {
                            View extraView = createFieldView(model);
                            if (null != extraView) {
                                extraView.setLayoutParams(params);
                                parentLayout.addView(extraView);
                            }

                            if (!model.isHidden())
                                flag = true;
                        }

                            concatDepMap = ExtraFieldModel.getConcatDepMap(extraFields);
                            expressionDepMap = ExtraFieldModel.getExpressionDepMap(extraFields);
                            gstinDepMap = ExtraFieldModel.getGSTINDependentMap(extraFields);
                            extraFields.clear();
                        this.extraFieldsJson = null;
                    }

                    extraFieldsJson = null;
                } catch (Exception e) {

                }
            }

            // flag is true when at least one field is not hidden. If an earlier step throws into
            // the outer catch, the listener is never called.
            if (editableListener != null) {
                editableListener.onEditableChanged(flag);
            }

        } catch (Exception e) {
            AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, ExtraFieldsFragment.class.getName() + "-" + getActivity().getLocalClassName());
            CommonUtils.logCrashlyticsException(e);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(ExtraFieldsFragment.class.getSimpleName());
    }

    @Override
    public void onRecordSelected(String date, int audit, int to, int id) {
        // The picked date arrives as dd/MM/yyyy and is written back as yyyy-MM-dd. The existing
        // text in `to` is parsed in that same output format.
        SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd");
        String goal = "";

        Date selectedDate = null;

        LinearLayout ass = (LinearLayout) getView().findViewById(R.id.ll_parent);
        TextInputEditText lmTripArr = (TextInputEditText) ass.findViewById(audit);
        TextInputEditText tu = (TextInputEditText) ass.findViewById(to);

        Date tripDate = null;
        Date date1 = null;
        String tripDateValue = null;

        if (id == 0) {
            tripDateValue = tu.getText().toString();
        }

        // If `date` fails to parse, goal stays empty and the target field is blanked. tripDate is
        // then also null, so date1.after is never reached with a null date1.
        try {
            date1 = inFormat.parse(date);
            goal = fromDate.format(date1);
            if (null != tripDateValue && !tripDateValue.isEmpty()) {
                tripDate = fromDate.parse(tripDateValue);
            }
        } catch (ParseException e) {

        }

        // When id is 0, the picked date fills `audit`. `to` is overwritten only when it already
        // holds an earlier date, which keeps it from falling before `audit`. Any other id fills
        // only `to`.
        if (id == 0) {
            lmTripArr.setText(goal);
            if (null != tripDate && date1.after(tripDate)) {
                tu.setText(goal);
            }

        } else {
            tu.setText(goal);
        }
    }

    @Override
    public void onItemChanged(Object record, int action) {
        ApiResponse result = (ApiResponse) record;
        // Action 94 expects a body holding a "bank" object with "bank_name" and "branch_name". If
        // either key is missing, the JSONException is dropped and both labels keep their previous
        // text.
        if (action == 94) {
            if (result.getStatusCode() == 200) {
                try {
                    String bankString = "";
                    String branchString = "";
                    TextView bankName = contentView.findViewById(R.id.text_bank);
                    TextView branchName = contentView.findViewById(R.id.text_branch);

                    JSONObject object = (new JSONObject(result.getResponseBody())).getJSONObject("bank");
                    bankString = bankString.concat(getString(R.string.label_bank_name) + " : " + object.getString("bank_name"));
                    branchString = branchString.concat(getString(R.string.label_branch_name) + " : " + object.getString("branch_name"));

                    bankName.setText(bankString);
                    branchName.setText(branchString);
                } catch (JSONException e) {

                }
            } else {
                // The snackbar needs a host activity, so the failure message is dropped when the
                // fragment is detached.
                if (getActivity() != null) {
                    ((EverythingDotMe) getActivity()).showSnackbar(contentView, result.getMessage(), Snackbar.LENGTH_LONG);
                }
            }
        } else if (action == 501) {

            // The detail is parsed as a decimal integer and used as the view id of that field's
            // container. A non-numeric detail throws before any view is touched.
            String extraFieldId = result.getDetail();
            LinearLayout p = (LinearLayout) getView().findViewById(R.id.ll_parent);

            LinearLayout ass = (LinearLayout) p.findViewById(Integer.valueOf(extraFieldId));
            CircularProgressButton r = (CircularProgressButton) ass.findViewById(R.id.button_fetch_gstin);
            TextInputEditText m = (TextInputEditText) ass.findViewById(R.id.edit_text);

            // The input is re-enabled before branching, so it is usable again on both success and
            // failure.
            m.setEnabled(true);
            if (result.getStatusCode() == 200) {
                try {
                    r.doneLoadingAnimation(getResources().getColor(R.color.approve_green), BitmapFactory.decodeResource(getResources(), R.drawable.ic_done_white_24dp));
                    JSONObject jsonResult = new JSONObject(result.getResponseBody());
                    // Each response key is a field id. The value goes to the matching view in this
                    // layout, or else to fieldValueSetter together with fragmentTag. A non-numeric
                    // key throws NumberFormatException, which is caught below. The remaining keys
                    // are then skipped, though the done animation has already played.
                    Iterator<String> keys = jsonResult.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonResult.getString(key);
                        int field_id = Integer.valueOf(key);
                        View extraView = p.findViewById(field_id);
                        if (extraView != null) {
                            bindFieldValue(extraView, key, value);
                        } else if (fieldValueSetter != null) {
                            fieldValueSetter.onFieldSelected(field_id, value, fragmentTag);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, ExtraFieldsFragment.class.getName() + "-" + getActivity().getLocalClassName());
                    CommonUtils.logCrashlyticsException(e);
                }
            } else {
                r.q();
                UiUtils.showToast(getContext(), result.getMessage());
            }
        }
    }

    public interface DependentFieldListener {
        int getFieldCount();

        void onFieldValueChanged(String fieldId, String fieldKey, String fieldValue);
    }

    public interface FieldChangeListener {
        void applyExpression(JexlContext jexlContext, String fieldId, String fieldKey, String valueToEvaluate);

        void onFieldChanged(String key, String value);

        void onChoicesLoaded(final HashMap<String, ArrayList<String>> depKeyMap, String testing);

        void onChoicesUpdated(final HashMap<String, ArrayList<String>> depKeyMap, final String actionKey);

        void evaluateExpression(JexlContext jexlContext, String fieldId, String fieldKey);
    }

    public interface EditableListener {
        void onEditableChanged(boolean isEditable);
    }


    public interface ExpressionCallback {

        void onResult(Object result);

        void onReset();

        void applyContext(JexlContext jexlContext);

        Map<String, String> getFieldValues();
    }

    public interface FieldCallback {
        void onFieldSelected(int viewId, String fieldKey, String fieldValue);
    }

    public interface FieldValidator {
        boolean isValid();
        boolean isRequired();
    }

    public enum FieldAction {
        ADD,
        REMOVE,
        CLEAR,
        FILL
    }

    public class BillImageAdapter extends RecyclerView.Adapter<BillImageAdapter.BaseViewHolder> {
        ArrayList<BillModel> bills;
        ExtraFieldModel extraField;
        ExtraFieldModel.Attachments attachments;
        private Fragment fragment;

        public BillImageAdapter(Fragment fragment, ExtraFieldModel extraField) {
            this.fragment = fragment;
            this.extraField = extraField;
            this.attachments = this.extraField.getAttachments();
            this.bills = attachments.getmBills();
        }

        private EverythingDotMe getEverythingActivity() {
            return (EverythingDotMe) fragment.getActivity();
        }

        @Override
        public int getItemCount() {
            return bills.size();
        }

        /**
         * Position 0 is always the add tile. This means bills.get(0) is never bound as an image,
         * and the first bill slot only pads the count.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if (holder instanceof ImageViewHolder) {
                ImageViewHolder pendingHolder = (ImageViewHolder) holder;
                String url = bills.get(position).getUrl();
                // The delete icon follows `editable` as it stands at bind time. Items already
                // bound do not change until they are rebound.
                pendingHolder.deleteImage.setVisibility(editable ? View.VISIBLE : View.GONE);
                getEverythingActivity().loadImageWithOptions(url, pendingHolder.galleryImage, 80, 80,
                        R.drawable.ic_add_a_photo_white_24dp);
            } else if (holder instanceof AddImageViewHolder) {
                AddImageViewHolder imageHolder = (AddImageViewHolder) holder;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            if (viewType == 1) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image, parent, false);
                holder = new ImageViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_add_image, parent, false);
                holder = new AddImageViewHolder(v);
            }
            return holder;
        }

        public class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class ImageViewHolder extends BaseViewHolder implements View.OnClickListener {
            ImageView galleryImage;
            ImageView deleteImage;

            public ImageViewHolder(View itemView) {
                super(itemView);
                galleryImage = (ImageView) itemView.findViewById(R.id.gallery_image);
                deleteImage = (ImageView) itemView.findViewById(R.id.image_delete);
                galleryImage.setOnClickListener(this);
                deleteImage.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int i = v.getId();
                if (i == R.id.gallery_image) {
                    // Bill URLs ending in "pdf" open through PdfOpener. Anything else opens in
                    // ImageActivity with a shared-element transition from the tapped view.
                    String url = bills.get(getLayoutPosition()).getUrl();
                    if (url != null && !url.isEmpty()) {
                        if (url.endsWith("pdf")) {
                            PdfOpener.openPdf(getEverythingActivity(), url);
                        } else {
                            String transitionName1 = getEverythingActivity().getString(R.string.transition_expense_bill);
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getEverythingActivity(), (View) v, transitionName1);
                            Intent i_ = new Intent(getEverythingActivity(), ImageActivity.class);
                            i_.putExtra("url", url);
                            ContextCompat.startActivity(getEverythingActivity(), i_, options.toBundle());
                        }
                    }
                } else if (i == R.id.image_delete) {
                    // The position is read before notifyDataSetChanged so that it still points at
                    // the tapped bill. bills is the attachments' own list, so the removal also
                    // changes attachments.
                    BillModel model = bills.get(getLayoutPosition());
                    bills.remove(getLayoutPosition());
                    attachments.setmBills(bills);
                    attachments.setUploadNumber(attachments.getUploadNumber() - 1);
                    notifyDataSetChanged();
                    // Only bills that were already synced are flagged for deletion. Every removed
                    // bill, synced or not, is still appended to the delete list.
                    if (model.isSync())
                        model.setDelete(true);
                    // The delete list is created on first use and then stored back on attachments.
                    ArrayList<BillModel> deleteBills = attachments.getmDeleteBills() != null ? attachments.getmDeleteBills() : new ArrayList<BillModel>();
                    deleteBills.add(model);
                    attachments.setmDeleteBills(deleteBills);
                }
            }
        }

        public class AddImageViewHolder extends BaseViewHolder implements View.OnClickListener {
            ImageView galleryImage;

            public AddImageViewHolder(View itemView) {
                super(itemView);
                galleryImage = (ImageView) itemView.findViewById(R.id.gallery_image);
                galleryImage.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Adding a bill needs an editable form and a visible field, and the current upload
                // count must be below the limit.
                if (editable && !extraField.isHidden()) {
                    if (attachments.getUploadNumber() < attachments.getUPLOAD_LIMIT()) {
                        Intent imageCropperIntent = new Intent(getEverythingActivity(), ImageCropperActivity.class);
                        imageCropperIntent.putExtra("type", "image_bill");
                        // The timestamp gives each cropper launch its own id.
                        imageCropperIntent.putExtra("id", "request" + CommonUtils.nowMillis());
                        // The field id must parse as an integer, or this throws
                        // NumberFormatException.
                        imageCropperIntent.putExtra("field_id", Integer.valueOf(extraField.getFieldId()));
                        // Starting from the fragment, rather than the activity, delivers the
                        // result with request code 2 to this fragment's onActivityResult.
                        fragment.startActivityForResult(imageCropperIntent, 2);
                    } else {
                        getEverythingActivity()
                                .setSearchText("only " + attachments.getUPLOAD_LIMIT() + " bills are allowed to upload.");
                    }
                } else {
                    getEverythingActivity()
                            .setSearchText("you're not allowed to edit.");
                }
            }
        }
    }
}
