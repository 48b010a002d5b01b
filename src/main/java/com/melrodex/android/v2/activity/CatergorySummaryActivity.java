/*
 * Builds a spending summary per category from the transactions passed in the launching intent.
 * onCreate reads the parcelled list, shows a progress dialog and starts a CategoryLoader; the
 * callback is handled in onItemChanged, matched by requestCode. On a 200 status, loadCategories
 * parses the cached category JSON into a tree of Category objects in the shared categories list,
 * sorts the top level, and adds each transaction's amount to its matching category and every
 * ancestor. renderCategories then shows one row per category that has a total, with expandable
 * child rows. The activity finishes when the extra is missing or when no category ends up with a
 * total.
 */
package com.melrodex.android.v2.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Category;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.CategoryLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatergorySummaryActivity extends EverythingDotMe implements ItemChangeListener {

    /**
     * Compared with category names while parsing to mark a selection; String.equals(null) is
     * false, so while this is null nothing is marked selected.
     */
    String selectedName;
    ArrayList<TransactionModelNew> transactions;
    /**
     * Passed to the loader and checked in onItemChanged, so callbacks carrying any other id are
     * ignored.
     */
    private int requestCode = 11;
    /**
     * Holds only top-level categories; deeper levels live in each Category's child list, built by
     * addCategoriesRecursive.
     */
    ArrayList<Category> categories = new ArrayList<>();
    /**
     * Filled during parsing and never cleared here, so on a repeated load the entries are
     * overwritten by id.
     */
    JSONObject policyQuestionsMap = new JSONObject();    //policy questions keyed by category id
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catergory_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // finish() only marks the activity to close, so onCreate returns straight after it
        // when the extra is missing or null.
        if(getIntent().hasExtra("transaction")){
            transactions = getIntent().getParcelableArrayListExtra("transaction");
        }else{
            finish();
            return;
        }
        if(transactions==null){
            finish();
            return;
        }
        // Stays up until assignTransactions finishes or an error path dismisses it.
        progressDialog = ProgressDialog.show(activity, null, "Please wait.", true);
        new CategoryLoader(this, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CatergorySummaryActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestId) {
        if (requestId == requestCode) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                // Totals are built from the cached category list read inside loadCategories, not
                // from this response body.
                loadCategories();
                try {
                    JSONObject jObject = new JSONObject(response.getResponseBody());
                    int count = jObject.getJSONArray("categories").length();
                } catch (JSONException e) {
                }
            } else {
                // On a failed load the dialog is closed and the message shown, but the activity
                // stays open with an empty layout.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AppUtils.showToast(this, response.getMessage());
            }
        }
    }

    /**
     * Clears the list first so a second callback does not append duplicate categories. If the
     * cache returns null, nothing is parsed, assigned or rendered.
     */
    private void loadCategories() {
        if (categories != null) {
            categories.clear();
        }
        //read from cache
        CategoryLoader categoryCls=CategoryLoader.getInstance(this.getApplication());
        JSONArray jsonArray  = categoryCls.loadCachedCategories();
        if (jsonArray != null) {
            parseCategoryArray(jsonArray);
            // Only the top level is sorted; child lists keep their JSON order.
            Collections.sort(categories, Category.ALPHABETICAL_ORDER);
            assignTransactions();
        }
    }

    /**
     * Each transaction's category is JSON with an "id". It is matched against the "catId" stored
     * in each Category's value. Totals are kept as strings: "120.5" plus "30" is stored as
     * "150.5". With no transactions, the dialog is closed and the empty summary is handled.
     */
    private void assignTransactions(){
        if(transactions!=null){
            for(int i=0;i<transactions.size();i++){
                TransactionModelNew transactionModelNew = transactions.get(i);
                // Transactions with a null or empty category are left out of every total.
                if(transactionModelNew.getCategory()!=null && !transactionModelNew.getCategory().equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(transactionModelNew.getCategory());
                        String categoryId = jsonObject.getString("id");
                        // A match on a top-level id stops the search. Otherwise the category's
                        // subtree is searched, and a non-empty result means the transaction
                        // belonged below it, so the same amount is added here too.
                        for(int k =0;k<categories.size();k++){
                            String catId = "";
                            try{
                                JSONObject obj = new JSONObject(categories.get(k).getValue());
                                catId =obj.getString("catId");
                            }catch (Exception ex){
                                
                            }
                            Category category = categories.get(k);
                            if(categoryId.equals(catId)){
                                if(category.getExpenseAmount()!=null){
                                    // Parsing throws NumberFormatException for a
                                    // non-numeric amount. The JSONException handler below does not
                                    // catch that.
                                    category.setExpenseAmount(new BigDecimal(category.getExpenseAmount()).add(new BigDecimal(transactionModelNew.getAmount())).toPlainString());
                                }else{
                                    category.setExpenseAmount(transactionModelNew.getAmount());
                                }
                                break;
                            }else  if(category.getChildCategories()!=null && category.getChildCategories().size()>0){
                                // Example: the child already holds "20" and the transaction is
                                // "30". The child becomes "50", "30" is returned, and the parent
                                // adds "30".
                                String amount=addAmountToCategory(category.getChildCategories(), transactionModelNew, categoryId);
                                if(!amount.isEmpty()){
                                    if(category.getExpenseAmount()!=null){
                                        category.setExpenseAmount(new BigDecimal(category.getExpenseAmount()).add(new BigDecimal(amount)).toPlainString());
                                    }else{
                                        category.setExpenseAmount(amount);
                                    }
                                    // Marks that part of this total came from a child;
                                    // renderCategories uses this to show the expand arrow.
                                    category.setChild(true);
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        
                        // A category string that is not JSON, or has no "id", skips only that
                        // transaction; the loop goes on.
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            //set first level categories
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_category_parent);
            // Rows are built only after every transaction has been assigned, because parent totals
            // depend on all their children.
            renderCategories(linearLayout, categories);
        }
    }
       
    /**
     * Returns the transaction's own amount if its category id occurs anywhere in this subtree,
     * otherwise "". Each ancestor on the way back up adds that amount, not the child's running
     * total. A direct match sets the result without leaving the loop; a match found deeper stops
     * the loop.
     */
    private String addAmountToCategory(List<Category> categoryList,TransactionModelNew transactionModelNew,String categoryId){
        String response="";
        for(int k =0;k<categoryList.size();k++){
            String catId = "";
            try{
                JSONObject obj = new JSONObject(categoryList.get(k).getValue());
                catId =obj.getString("catId");
            }catch (Exception ex){
               
            }
            Category category = categoryList.get(k);
            if(categoryId.equals(catId)){
                if(category.getExpenseAmount()!=null){
                    category.setExpenseAmount(new BigDecimal(category.getExpenseAmount()).add(new BigDecimal(transactionModelNew.getAmount())).toPlainString());
                }else{
                    category.setExpenseAmount(transactionModelNew.getAmount());
                }
                response = transactionModelNew.getAmount();
            }else  if(category.getChildCategories()!=null && category.getChildCategories().size()>0){
               String amount=addAmountToCategory(category.getChildCategories(), transactionModelNew, categoryId);
                if(!amount.isEmpty()){
                    if(category.getExpenseAmount()!=null){
                        category.setExpenseAmount(new BigDecimal(category.getExpenseAmount()).add(new BigDecimal(amount)).toPlainString());
                    }else{
                        category.setExpenseAmount(amount);
                    }
                    category.setChild(true);
                    response = amount;
                    break;
                }
            }
        }
        return  response;
    }

    /**
     * Used both for the top level and, recursively, for a row's child container. It clears the
     * target layout first, so re-expanding a row does not duplicate its children.
     */
    private void renderCategories(final LinearLayout linearLayout,ArrayList<Category> categoryList){
        linearLayout.removeAllViews();
        boolean atLeastOne = false;

        for(int i=0;i<categoryList.size();i++){
            final Category category = categoryList.get(i);
            // Categories with no total are left out, so only categories with spending appear.
            if(category.getExpenseAmount()!=null && !category.getExpenseAmount().isEmpty()){
                LayoutInflater inflater = getLayoutInflater();
                // Inflated without a parent and added to the layout later.
                View view = inflater.inflate(R.layout.item_category_summary, null);
                TextView textViewAmount = (TextView)view.findViewById(R.id.text_amount);
                TextView textViewTitle = (TextView)view.findViewById(R.id.text_category);
                // The amount is the raw decimal string after the default currency text, e.g.
                // "150.5".
                textViewAmount.setText(CurrencyModel.getDefaultCurrencyText(this)+" "+category.getExpenseAmount());
                textViewTitle.setText(category.getName());
                final ImageView imageViewMore = (ImageView)view.findViewById(R.id.image_more);
                final LinearLayout linearLayoutChild = (LinearLayout) view.findViewById(R.id.ll_child);
                // Only categories whose total came partly from a child get a working arrow; the
                // others keep their space with an invisible arrow.
                if(category.isChild()){
                    imageViewMore.setVisibility(View.VISIBLE);
                    imageViewMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The child container's tag records its state: null means collapsed,
                            // "true" means expanded. Each tap switches between these states.
                            if(linearLayoutChild.getTag()==null){
                                imageViewMore.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_up_black_24dp));
                                // Child rows get their own arrows from the same method, so the
                                // tree can be expanded to any depth.
                                renderCategories(linearLayoutChild, category.getChildCategories());
                                linearLayoutChild.setTag("true");
                            }else if(linearLayoutChild.getTag().equals("true")){
                                //collapse the child list
                                imageViewMore.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp));
                                linearLayoutChild.removeAllViews();
                                linearLayoutChild.setTag(null);
                            }else{
                                imageViewMore.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp));
                                renderCategories(linearLayoutChild, category.getChildCategories());
                                linearLayoutChild.setTag("true");
                            }
                        }
                    });
                }else{
                    imageViewMore.setVisibility(View.INVISIBLE);
                }

                linearLayout.addView(view);
                atLeastOne=true;
            }
        }
        // Also applies when this runs for a child container.
        if(!atLeastOne){
            setSearchText("No Category Summary");
            finish();
        }
    }

    /**
     * Parse Categories, one at a time, and include in memory
     */
    public void parseCategory(JSONObject catObj){
        if(catObj!=null){
            try {
                Category cat = new Category();
                cat.setName(catObj.getString("name"));
                cat.setId(catObj.getString("id"));
                cat.setState(AppUtils.jsonStringOrNull(catObj, "state"));

                //policy question check
                cat.setPolicyQuestions(AppUtils.jsonStringOrNull(catObj, "questions"));
                if(cat.getPolicyQuestions() != null){
                    policyQuestionsMap.put(cat.getId(), cat.getPolicyQuestions());
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("catId", cat.getId());
                jsonObject.put("cat_name", cat.getName());
                cat.setValue(jsonObject.toString());
                // Added before children are parsed. If the "child" string is not a JSON array, the
                // exception comes after this, and the category stays in the list with no children.
                categories.add(cat);
                ArrayList<Category> childCategories = new ArrayList<>();
                String catsChild = AppUtils.jsonStringOrNull(catObj, "child");
                if (catsChild != null) {
                    JSONArray childArray = new JSONArray(catsChild);
                    cat.setChildArray(childArray);
                    if (childArray.length() != 0) {
                        // The last element is the category just added, so this attaches the list
                        // that the recursive call below fills.
                        categories.get(categories.size() - 1).setChildCategories(childCategories);
                        addCategoriesRecursive(childArray, childCategories, null, cat.getId(), cat.getName());
                    }else{
                        //leaf category: show its selection state
                        cat.setShowSelected(true);
                        // Only leaf categories, whose "child" is empty or absent, are marked as
                        // selectable at the top level.
                        if(cat.getName().equals(selectedName)){
                            cat.setSelected(true);
                        }
                    }
                } else {
                    //leaf category: show its selection state
                    cat.setShowSelected(true);
                    if(cat.getName().equals(selectedName)){
                        cat.setSelected(true);
                    }
                }
            }catch(JSONException e){
            }
        }
    }

    /**
     * Parse category array and add to local arraylist
     * @param categoriesArray
     */
    private void parseCategoryArray(JSONArray categoriesArray){
        // An element that is not a JSON object is skipped; the rest are still parsed.
        for (int i = 0; i <= categoriesArray.length() - 1; i++) {
            try {
                JSONObject catObj = categoriesArray.getJSONObject(i);
                parseCategory(catObj);
            }catch(JSONException e){
            }
        }
    }

    /**
     * recursive function meant to add child categories to parent categories
     * @param categoriesArray
     * @param categories
     * @param parentName
     * @param parentId
     * @param parentNameFull
     */
    private void addCategoriesRecursive(JSONArray categoriesArray, ArrayList<Category> categories, String parentName, String parentId, String parentNameFull){
        for(int i=0;i<=categoriesArray.length()-1;i++){
            try {
                JSONObject catObj = categoriesArray.getJSONObject(i);
                JSONArray nestedChild = catObj.getJSONArray("child");
                if (nestedChild.length() != 0) {
                    ArrayList<Category> nestedChildCategories = new ArrayList<>();
                    Category category = new Category();
                    category.setName(catObj.getString("name"));
                    category.setId(catObj.getString("id"));
                    category.setState(AppUtils.jsonStringOrNull(catObj, "state"));

                    //policy question check
                    category.setPolicyQuestions(AppUtils.jsonStringOrNull(catObj, "questions"));
                    if(category.getPolicyQuestions() != null){
                        policyQuestionsMap.put(category.getId(), category.getPolicyQuestions());
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("catId", category.getId());
                    jsonObject.put("cat_name", catObj.getString("name"));
                    category.setValue(jsonObject.toString());

                    if(category.getName().equals(selectedName)){
                        category.setSelected(true);
                    }
                    // Unlike the top level, nested categories are marked selectable whether or not
                    // they have children.
                    category.setShowSelected(true);

                    categories.add(category);
                    categories.get(categories.size() - 1).setChildCategories(nestedChildCategories);
                    addCategoriesRecursive(nestedChild, nestedChildCategories, catObj.getString("name"), parentId, parentNameFull);
                } else {
                    Category category = new Category();
                    category.setName(catObj.getString("name"));
                    category.setId(catObj.getString("id"));
                    category.setState(AppUtils.jsonStringOrNull(catObj, "state"));

                    //policy question check
                    category.setPolicyQuestions(AppUtils.jsonStringOrNull(catObj, "questions"));
                    if(category.getPolicyQuestions() != null){
                        policyQuestionsMap.put(category.getId(), category.getPolicyQuestions());
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("catId", category.getId());
                    jsonObject.put("cat_name", catObj.getString("name"));
                    category.setValue(jsonObject.toString());

                    if(category.getName().equals(selectedName)){
                        category.setSelected(true);
                    }
                    category.setShowSelected(true);

                    categories.add(category);
                }
            }catch(JSONException e){
                // A child that fails to parse closes the progress dialog, even though parsing and
                // assignment go on.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }
}
