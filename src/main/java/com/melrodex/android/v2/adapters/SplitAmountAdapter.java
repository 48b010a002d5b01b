/*
 * Builds the rows of a list that divides one total amount among contacts. The last element of the
 * contacts list is drawn as an Add button, and the element before it is a read-only row that
 * receives what is left of the total. Every other row takes a typed amount and a category from a
 * spinner. Amounts live both on each ContactModel and in a map keyed by contact number. Each edit,
 * and each deletion of a row with a recorded amount, recomputes the remainder from that map and
 * rebuilds all rows through notifyDataSetChanged. It then tells a SplitTransactionActivity or
 * ReportActivity host whether submitting is allowed.
 */
package com.melrodex.android.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.activity.SplitTransactionActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Category;
import com.melrodex.models.ContactModel;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.MelrodexUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SplitAmountAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ContactModel> contacts;
    /**
     * The whole amount being split, kept as text. It is parsed as a float for the limit checks and
     * as a BigDecimal for the remainder.
     */
    private String totalAmount;
    /**
     * Amount text keyed by contact number, which is what the sums read. Only rows that were edited
     * or deleted get entries. The remainder row's entry is set to null before each sum so its old
     * value never counts.
     */
    HashMap<String,String> amounts;
    ArrayList<String> spinnerItems;
    ArrayList<Category> categories;
    /**
     * Row whose amount field takes focus when rows are rebuilt. It starts at the first row and
     * moves to whichever row was last edited, so focus survives the full rebuild after each
     * change.
     */
    int focusedPosition = 0;

    public SplitAmountAdapter(Context context, String totalAmount, ArrayList<ContactModel> contacts,
                              ArrayList<String> spinnerItems, ArrayList<Category> categories) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contacts = contacts;
        this.totalAmount = totalAmount;
        amounts = new HashMap<>();
        String[] contactAmounts = new String[contacts.size()];
        this.spinnerItems = spinnerItems;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // A null or empty list gives no rows at all, not even the Add button.
        if (contacts != null && contacts.size() > 0)
            return contacts.size();
        else
            return 0;
    }

    @Override
    public ContactModel getItem(int position) {
        if (contacts != null && contacts.size()>0)
            return contacts.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final SplitRowHolder holder;
        View v = null;
        // The last position is always the Add row, so the contact stored there is never shown as
        // an amount row.
        if (position==getCount()-1) {
            // shall show the Add from contact list button
            v = inflater.inflate(R.layout.list_add, null);
            Button addButton = (Button) v.findViewById(R.id.button_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The current time in milliseconds becomes the new contact's number, which is
                    // its key in the amounts map.
                    ContactModel model = new ContactModel();
                    model.setNumber(String.valueOf(new Date().getTime()));
                    contacts.add(model);
                    // After the append, the old remainder row at position - 1 becomes an ordinary
                    // editable row, so its computed amount is cleared. The contact that filled the
                    // Add slot becomes the new remainder row. Submitting is blocked until an
                    // amount is entered again.
                    getItem(position-1).setWhoPaidAmount(null);
                    notifyDataSetChanged();
                    if (context instanceof SplitTransactionActivity)
                        ((SplitTransactionActivity)context).setCanSubmit(false);
                    else if (context instanceof ReportActivity) {
                        ((ReportActivity) context).setSplitAllowed(false);
                    }
                }
            });
        }
        else {
            holder = new SplitRowHolder();
            // A new view is inflated for every row on every pass, so each view carries exactly one
            // watcher and one delete listener even though all rows are rebuilt after each change.
            v = inflater.inflate(R.layout.item_split, null);
            holder.amountEdit = (TextInputEditText) v.findViewById(R.id.edit_amount);
            holder.amountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8,2)});
            holder.amountLayout = (TextInputLayout) v.findViewById(R.id.til_amount);
            holder.spinner = (Spinner) v.findViewById(R.id.spinner);
            holder.deleteIcon = (ImageView) v.findViewById(R.id.image_delete);

            // The stored amount is written before the watcher below is attached, so filling the
            // field here does not start a recalculation.
            if (getItem(position).getWhoPaidAmount() != null && getItem(position).getWhoPaidAmount().length() > 0)
                holder.amountEdit.setText(getItem(position).getWhoPaidAmount());
            else
                holder.amountEdit.setText("");

            // The cursor is placed at the end of the text so typing continues where it stopped
            // before the rebuild.
            if (position == focusedPosition) {
                holder.amountEdit.requestFocus();
                holder.amountEdit.setSelection(holder.amountEdit.getText().length());
            }

            // The second-to-last row holds the computed remainder. It can be neither edited nor
            // deleted, and it gets no watcher.
            if (position == getCount() - 2) {
                holder.amountEdit.setEnabled(false);
                holder.deleteIcon.setVisibility(View.GONE);
            }
            else {

                // The row just above the remainder row stays editable, but its delete icon is
                // hidden. The click listener is still attached to that hidden icon.
                if (position == getCount()-3)
                    holder.deleteIcon.setVisibility(View.GONE);

                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion reads the amount from the map, not the field text. If this
                        // contact never got a map entry, the row is removed below without
                        // recomputing the remainder.
                        String amount = amounts.get(getItem(position).getNumber());

                        if (amount != null && amount.toString() != null) {
                            getItem(position).setWhoPaidAmount(amount.toString().trim());
                            focusedPosition = position;
                            holder.amountLayout.setError("");
                            float removedAmount;
                            String amountToStore;
                            // A lone "." counts as zero and is stored as "0.", and a blank amount
                            // is stored as "0", so Float.valueOf always gets a number.
                            if (!TextUtils.isEmpty(amount.toString().trim())) {
                                if (amount.toString().equals(".")) {
                                    removedAmount = Float.valueOf("0.");
                                    amountToStore = "0.";
                                    getItem(position).setWhoPaidAmount("0.");
                                } else {
                                    removedAmount = Float.valueOf(amount.toString());
                                    amountToStore = amount.toString();
                                }
                            } else {
                                removedAmount = Float.valueOf("0");
                                amountToStore = "0";
                            }

                            // The remainder row is cleared on the model and in the map first, so
                            // the sum below counts only the rows that were entered.
                            getItem(getCount()-2).setWhoPaidAmount(null);
                            amounts.put(getItem(getCount()-2).getNumber(), null);
                            amounts.put(getItem(position).getNumber(), amountToStore);
                            // Unlike in the text watcher, this row's own amount is not added back,
                            // so sum is what stays entered once this row is gone.
                            float sum = sumAmountsExcept(getItem(position).getNumber());
                            // When nothing else is entered, the row after the deleted one is given
                            // the whole total and submitting is blocked.
                            if (sum == 0) {
                                getItem(position+1).setWhoPaidAmount(totalAmount);
                                if (context instanceof SplitTransactionActivity)
                                    ((SplitTransactionActivity)context).setCanSubmit(false);
                                else if (context instanceof ReportActivity) {
                                    ((ReportActivity) context).setSplitAllowed(false);
                                }
                            }
                            else if (sum > Float.valueOf(totalAmount) || sum == Float.valueOf(totalAmount))
                            {
                                ((EverythingDotMe)context).setSearchText("Invalid entry");
                                // This branch runs when the remaining amounts equal or exceed the
                                // total. The host's search text becomes "Invalid entry" and
                                // submitting is blocked.
                                if (context instanceof SplitTransactionActivity)
                                    ((SplitTransactionActivity)context).setCanSubmit(false);
                                else if (context instanceof ReportActivity) {
                                    ((ReportActivity) context).setSplitAllowed(false);
                                }
                            }
                            else
                            {
                                // Here position + 1 equals getCount() - 2, so both branches write
                                // the remainder into the same row. The removal below shifts that
                                // row to the new second-to-last place.
                                if (position == getCount()-3) {
                                    // The float sum goes into a BigDecimal through its string
                                    // form. For example, with a total of 100 and 40 still entered,
                                    // 100 - 40.0 gives 60.0, which passes through roundBigDecimal
                                    // and is shown in the remainder row.
                                    BigDecimal remAmt = new BigDecimal(totalAmount);
                                    BigDecimal amtToSubtract = new BigDecimal(String.valueOf(sum));
                                    BigDecimal remainingAmount = remAmt.subtract(amtToSubtract);
                                    remainingAmount = MelrodexUtils.roundBigDecimal(remainingAmount,2);
                                    // whoPaidAmount was set from the non-null map value above, so
                                    // it is not null here. A blank value leaves the remainder row
                                    // empty.
                                    if (getItem(position).getWhoPaidAmount().length() > 0 && remainingAmount.compareTo(BigDecimal.ZERO) > 0)
                                        getItem(position + 1).setWhoPaidAmount(remainingAmount + "");
                                    else
                                        getItem(position + 1).setWhoPaidAmount(null);

                                    if (context instanceof SplitTransactionActivity)
                                        ((SplitTransactionActivity)context).setCanSubmit(true);
                                    else if (context instanceof ReportActivity) {
                                        ((ReportActivity) context).setSplitAllowed(true);
                                    }
                                }
                                else if (position != getCount()-3){
                                    BigDecimal remAmt = new BigDecimal(totalAmount);
                                    BigDecimal amtToSubtract = new BigDecimal(String.valueOf(sum));
                                    BigDecimal remainingAmount = remAmt.subtract(amtToSubtract);
                                    remainingAmount = MelrodexUtils.roundBigDecimal(remainingAmount,2);
                                    if (getItem(position).getWhoPaidAmount().length() > 0 && remainingAmount.compareTo(BigDecimal.ZERO) > 0)
                                        getItem(getCount() - 2).setWhoPaidAmount(remainingAmount + "");
                                    else
                                        getItem(getCount() - 2).setWhoPaidAmount(null);

                                    if (context instanceof SplitTransactionActivity)
                                        ((SplitTransactionActivity)context).setCanSubmit(true);
                                    else if (context instanceof ReportActivity) {
                                        ((ReportActivity) context).setSplitAllowed(true);
                                    }
                                }
                            }
                            // The deleted contact's entry is nulled so that later sums no longer
                            // include it.
                            amounts.put(getItem(position).getNumber(), null);
                            getItem(position).setWhoPaidAmount(null);
                        }

                        // Removal happens whether or not an amount was recorded. The rebuild then
                        // shifts every later row up by one.
                        contacts.remove(position);
                        notifyDataSetChanged();
                    }
                });

                holder.amountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s != null && s.toString() != null) {
                            // This runs on every keystroke. The text is saved on the contact and
                            // in the map before any check, so an entry rejected below stays in the
                            // field after the rebuild and counts in later sums.
                            getItem(position).setWhoPaidAmount(s.toString().trim());
                            focusedPosition = position;
                            holder.amountLayout.setError("");
                            float newAmount;
                            String amountToStore;
                            if (!TextUtils.isEmpty(s.toString().trim())) {
                                if (s.toString().equals(".")) {
                                    newAmount = Float.valueOf("0.");
                                    amountToStore = "0.";
                                    getItem(position).setWhoPaidAmount("0.");
                                } else {
                                    newAmount = Float.valueOf(s.toString());
                                    amountToStore = s.toString();
                                }
                            } else {
                                newAmount = Float.valueOf("0");
                                amountToStore = "0";
                            }
                            // Clearing the remainder row first keeps its previous value out of the
                            // sum.
                            getItem(getCount()-2).setWhoPaidAmount(null);
                            amounts.put(getItem(getCount()-2).getNumber(), null);
                            amounts.put(getItem(position).getNumber(), amountToStore);
                            float sum = sumAmountsExcept(getItem(position).getNumber());
                            // sumAmountsExcept leaves out this row, so its parsed value is added
                            // here. For example, with a total of 100, another row at 30 and 25
                            // typed here, sum is 55.
                            sum += newAmount;
                            // An entry that brings the entered rows to the total or past it shows
                            // an "Invalid entry" snackbar and blocks submitting. The remainder row
                            // stays cleared.
                            if (sum > Float.valueOf(totalAmount) || sum == Float.valueOf(totalAmount))
                            {
                                ((EverythingDotMe)context).showSnackbar(holder.amountEdit, "Invalid entry", Snackbar.LENGTH_SHORT);
                                if (context instanceof SplitTransactionActivity)
                                    ((SplitTransactionActivity)context).setCanSubmit(false);
                                else if (context instanceof ReportActivity) {
                                    ((ReportActivity) context).setSplitAllowed(false);
                                }
                            }
                            else
                            {
                                // Both branches fill the remainder row, because position + 1 is
                                // getCount() - 2 when position is getCount() - 3. Continuing the
                                // example, 100 - 55.0 leaves 45.0, which passes through
                                // roundBigDecimal and is shown there.
                                if (position == getCount()-3) {
                                    BigDecimal remAmt = new BigDecimal(totalAmount);
                                    BigDecimal amtToSubtract = new BigDecimal(String.valueOf(sum));
                                    BigDecimal remainingAmount = remAmt.subtract(amtToSubtract);
                                    remainingAmount = MelrodexUtils.roundBigDecimal(remainingAmount,2);
                                    // A blank field counts as 0 but leaves the remainder row empty
                                    // instead of showing the full total.
                                    if (getItem(position).getWhoPaidAmount().length() > 0 && remainingAmount.compareTo(BigDecimal.ZERO) > 0)
                                        getItem(position + 1).setWhoPaidAmount(remainingAmount + "");
                                    else
                                        getItem(position + 1).setWhoPaidAmount(null);

                                    if (context instanceof SplitTransactionActivity)
                                        ((SplitTransactionActivity)context).setCanSubmit(true);
                                    else if (context instanceof ReportActivity) {
                                        ((ReportActivity) context).setSplitAllowed(true);
                                    }
                                }
                                else if (position != getCount()-3){
                                    BigDecimal remAmt = new BigDecimal(totalAmount);
                                    BigDecimal amtToSubtract = new BigDecimal(String.valueOf(sum));
                                    BigDecimal remainingAmount = remAmt.subtract(amtToSubtract);
                                    remainingAmount = MelrodexUtils.roundBigDecimal(remainingAmount,2);
                                    if (getItem(position).getWhoPaidAmount().length() > 0 && remainingAmount.compareTo(BigDecimal.ZERO) > 0)
                                        getItem(getCount() - 2).setWhoPaidAmount(remainingAmount + "");
                                    else
                                        getItem(getCount() - 2).setWhoPaidAmount(null);

                                    if (context instanceof SplitTransactionActivity)
                                        ((SplitTransactionActivity)context).setCanSubmit(true);
                                    else if (context instanceof ReportActivity) {
                                        ((ReportActivity) context).setSplitAllowed(true);
                                    }
                                }
                            }

                            // Rebuilds every row so the remainder row shows its new value. Focus
                            // comes back to this row through focusedPosition.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            // The category spinner gets an adapter and listener only when there is more than one
            // choice.
            if (spinnerItems.size()>1) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                        spinnerItems);
                holder.spinner.setAdapter(adapter);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int categoryIndex, long id) {
                        String name = categories.get(categoryIndex).getName();
                        // The contact's name field takes the category id, and its id field takes
                        // the spinner index as text. Index 0 counts as no category and clears
                        // isSelected, which getSelectedContacts checks.
                        getItem(position).setName(categories.get(categoryIndex).getId());
                        getItem(position).setId(String.valueOf(categoryIndex));
                        if (categoryIndex==0)
                            getItem(position).setSelected(false);
                        else
                            getItem(position).setSelected(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            // Restores the earlier choice from the index kept in the contact's id. The listener is
            // already attached, so it may run for this selection and write the same index back.
            if (getItem(position).getId() != null)
                holder.spinner.setSelection(Integer.parseInt(getItem(position).getId()));

        }

        return v;
    }

    /**
     * Per-row view references, created anew for each inflated row and captured by that row's
     * listeners.
     */
    class SplitRowHolder {
        TextInputLayout amountLayout;
        TextInputEditText amountEdit;
        Spinner spinner;
        ImageView deleteIcon;
    }

    /**
     * Adds every map value whose key differs from name, ignoring case. Null or blank values count
     * as 0. For example, {a: "10", b: "0.", c: null} without a gives 0.0.
     */
    private float sumAmountsExcept(String name)
    {
        float sum = 0;
        for (String key : amounts.keySet()){
            if (!name.equalsIgnoreCase(key)) {
                String value = amounts.get(key);
                sum += Float.valueOf(value!=null && !TextUtils.isEmpty(value) ? value : "0");
            }
        }
        return sum;
    }

    /**
     * Returns the contacts with a positive amount, or null as soon as one with a positive amount
     * has no category. It also sets the host's hasZeroAmount when a contact has a category but no
     * positive amount. The context is cast to SplitTransactionActivity without a check.
     */
    public ArrayList<ContactModel> getSelectedContacts() {
        ArrayList<ContactModel> contacts = new ArrayList<>();
        ((SplitTransactionActivity)context).hasZeroAmount = false;
        for (ContactModel contact : this.contacts) {
            // Values such as "0" or "0." are not positive, so those contacts go to the branch
            // below.
            if (contact.getWhoPaidAmount() != null && !TextUtils.isEmpty(contact.getWhoPaidAmount().trim()) && Float.parseFloat(contact.getWhoPaidAmount())>0) {
                if (contact.isSelected()) {
                    contacts.add(contact);
                } else
                    return null;
            }
            else if (contact.isSelected())
            {
                ((SplitTransactionActivity)context).hasZeroAmount = true;
            }
        }
        return contacts;
    }
}
