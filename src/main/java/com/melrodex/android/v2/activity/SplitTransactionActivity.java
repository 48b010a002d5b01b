/*
 * Lets the user split a transaction across categories by entering amounts on rows, then returns
 * the chosen rows as "splits" to the calling screen; it sends nothing itself. onCreate builds
 * three empty rows and a category list holding only a placeholder, then starts a category load.
 * The answer arrives in onItemChanged and is flattened into leaf categories with full path names,
 * which are appended to the lists given to the adapter. In onClick, the adapter's selected rows,
 * the hasZeroAmount flag and canSubmit (set through setCanSubmit) decide whether the result is
 * returned.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SplitAmountAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Category;
import com.melrodex.models.ContactModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.FocusableListView;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.CategoryLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitTransactionActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener {

    TransactionModelNew transaction;
    FocusableListView listView;
    SplitAmountAdapter adapter;
    private Button cancelButton, splitButton;
    /**
     * Starts false and changes only through setCanSubmit, which also refreshes the menu.
     */
    private boolean canSubmit;
    public boolean hasZeroAmount;
    /**
     * categories and categoryNames stay parallel: index 0 is the placeholder in both, and each
     * accepted leaf is added to both at once, so categoryNames.get(i) names categories.get(i).
     */
    private ArrayList<Category> categories;
    private ArrayList<String> categoryNames;
    /**
     * A leaf whose full path name equals this value is marked selected.
     */
    private String selectedCategory;

    // walks the category tree and adds each leaf as "parent > child" with its full path name
    private void flattenCategories(JSONArray jsonArray, ArrayList<Category> categories, String prefix, String rootWalletId, String walletId){
        Category category;
        JSONObject jsonObject;
        JSONArray array;
        for(int i=0; i<=jsonArray.length()-1; i++){
            try {
                jsonObject = jsonArray.getJSONObject(i);
                // getJSONArray throws if "child" is missing; the catch then skips only this
                // element and the loop continues with the next.
                array = jsonObject.getJSONArray("child");
                // Only leaves become entries; a node with children just extends the prefix. For
                // example, Travel, then Local, then Taxi yields "Travel > Local > Taxi", and
                // Travel and Local are never listed themselves.
                if(array.length() != 0){
                    String name = (prefix == null) ? jsonObject.getString("name") : prefix+" > "+jsonObject.getString("name");
                    flattenCategories(array, categories, name, rootWalletId, walletId);
                }
                else {
                    category = new Category();
                    String text = (prefix == null) ? jsonObject.getString("name") : prefix + " > " + jsonObject.getString("name");
                    category.setName(text);
                    category.setId(jsonObject.getString("id"));

                    category.setState(CommonUtils.jsonStringOrNull(jsonObject, "state"));
                    // Leaves with no state, or with state "2", are left out.
                    if (category.getState() != null && !category.getState().equalsIgnoreCase("2")) {
                        JSONObject value = new JSONObject();
                        value.put("catId", category.getId());
                        // cat_name is the leaf's own name, not its path; these are the keys
                        // SplitExpenseActivity.onActivityResult reads from a Category's value.
                        value.put("cat_name", jsonObject.getString("name"));
                        category.setValue(value.toString());
                        if(category.getName().equals(selectedCategory))
                            category.setSelected(true);
                        category.setShowSelected(true);
                        categoryNames.add(category.getName());
                        categories.add(category);
                    }
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Appends after the placeholder, then tells the adapter its data changed so the rows' category
     * choices include the new entries.
     */
    private void loadCategories(JSONArray catArray) {
        flattenCategories(catArray, categories, null, null, null);
        adapter.notifyDataSetChanged();
    }
    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
        // Re-runs onCreateOptionsMenu, which shows the done item only while canSubmit is true.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.button_cancel){
            finish();
        }else{
            // Checks run in this order: mandatory fields, a category on every row (a null list),
            // zero amounts, at least two rows, then network. For example, two categorised rows
            // with non-zero amounts while online return the result.
            if (canSubmit) {
                try{
                    ArrayList<ContactModel> modelList = adapter.getSelectedContacts();

                    if (modelList != null) {
                        if(hasZeroAmount){
                            showSnackbarWithAction(listView, "Amount cannot be zero.", Snackbar.LENGTH_LONG, R.color.pending_orange, R.id.action_done);
                            return;
                        }
                        // One selected row is not a split, so at least two are required.
                        if(modelList.size() > 1) {
                            // The result is returned only while connected; offline, the
                            // connection-unavailable message is shown and the screen stays open.
                            if (CommonUtils.isNetworkConnected(getApplicationContext())) {
                                Intent intent = new Intent();
                                intent.putParcelableArrayListExtra("splits", modelList);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                showSnackbarWithAction(listView, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
                            }
                        }else{
                            showSnackbarWithAction(listView, "Please, split expense in two categories.", Snackbar.LENGTH_LONG, R.color.pending_orange, R.id.action_done);
                        }
                    } else {
                        showSnackbarWithAction(listView, "You have not given category to one or more expense.", Snackbar.LENGTH_LONG, R.color.pending_orange, R.id.action_done);
                    }
                }catch (Exception e){
                    return;
                }
            } else {
                showSnackbarWithAction(listView, "Please fill all the mandatory fields.", Snackbar.LENGTH_LONG, R.color.pending_orange, R.id.action_done);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window stays open on outside touches and fills the screen.
        setFinishOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.activity_split_transaction);
        transaction = (TransactionModelNew) getIntent().getParcelableExtra("transaction");

        TextView nameText = (TextView) findViewById(R.id.text_name);
        TextView amountText = (TextView) findViewById(R.id.text_amount);

        cancelButton =  (Button) findViewById(R.id.button_cancel);
        splitButton = (Button) findViewById(R.id.split);
        cancelButton.setOnClickListener(this);
        splitButton.setOnClickListener(this);

        categories = new ArrayList<>();
        categoryNames = new ArrayList<>();

        // placeholder entry shown before a category is picked
        categories.add(new Category());
        // Keeps both lists aligned at index 0, so real categories start at index 1.
        categoryNames.add("Select Category*");

        // The load is asynchronous; its response comes back to onItemChanged with request code 1.
        new CategoryLoader(this, 1);
        listView = (FocusableListView) findViewById(R.id.list);
        if(transaction.getPayee_merchant() != null){
            nameText.setText(transaction.getPayee_merchant());
        }
        // The check is on getAmount, but the text shows getCurrency_amount with an "Rs. " prefix.
        if(transaction.getAmount() != null){
            amountText.setText("Rs. "+transaction.getCurrency_amount());
        }
        ArrayList<ContactModel> list = new ArrayList<>();
        // Three starting rows numbered "0" to "2"; the adapter also receives the transaction's
        // currency amount and both category lists.
        for(int i=0;i<3;i++) {
            ContactModel model = new ContactModel();
            model.setNumber(String.valueOf(i));
            list.add(model);
        }
        adapter = new SplitAmountAdapter(this, transaction.getCurrency_amount(), list, categoryNames, categories);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_tags, menu);
        MenuItem done = menu.findItem(R.id.action_done);
        if (canSubmit) {
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The done item is consumed here with no further action; submitting goes through the split
        // button.
        if (id == R.id.action_done) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SplitTransactionActivity.class.getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; rows and loaded categories are not stored here.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        if(requestCode == 1){
            ApiResponse response = (ApiResponse) result;
            if(response.getStatusCode() == 200){
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.getResponseBody());
                    JSONArray jsonArray = jsonObject.getJSONArray("categories");
                    // An empty category list leaves nothing to pick, so the message is set and the
                    // screen closes.
                    if(jsonArray.length() == 0){
                        setSearchText("No category set by your company.");
                        finish();
                    }else {
                        loadCategories(jsonArray);
                    }
                }catch (JSONException e){}
            }else{
                // On failure the server message is shown, and the lists keep only the placeholder
                // category.
                CommonUtils.showToast(this, response.getMessage());
            }
        }
    }
}
