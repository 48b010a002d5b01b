/*
 * Shows a transaction's own attachment beside a pager of attachments flagged as duplicates of it,
 * along with the duplicate's transaction ID, user email and match percentage. onCreate reads the
 * transaction ID, a BillModel and a requestor JSON string from the launching intent and fills the
 * original side. It then parses the "duplicate_info" JSON array extra. That array is the shared
 * state: each entry supplies one pager page through "attachment_url", and the details text through
 * its email, transaction ID and percentage keys. Arrow buttons step the pager, and every scroll
 * callback re-reads the entry at the pager's current item to refresh the details.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuplicateAttachmentsInfoActivity extends EverythingDotMe implements View.OnClickListener{

    String txnId;
    /**
     * JSON string of the requesting user; only its "email_id" key is read.
     */
    String requestor;
    BillModel currentBill;
    /**
     * Stays null when the extra is missing or does not parse, which makes showDuplicateDetails and
     * setupAttachmentPager return at once.
     */
    JSONArray duplicateInfo;
    protected ViewPager billPager;

    /**
     * Built once from duplicateInfo; its size bounds the right arrow and feeds both page counters.
     */
    ArrayList<BillModel> bills;
    BillPagerAdapter pagerAdapter;

    private void parseDuplicateInfo(){

        String duplicateDetails = getIntent().getStringExtra("duplicate_info");
        // The exception is swallowed, so a bad extra leaves the duplicate views unfilled instead
        // of failing onCreate.
        try {
            duplicateInfo = new JSONArray(duplicateDetails);
        } catch (JSONException e) {

        }
    }

    /**
     * Fills the three duplicate text views from the entry at the pager's current position; it runs
     * once from onCreate and again on every onPageScrolled callback, so the text follows the page
     * being scrolled to.
     */
    private void showDuplicateDetails(){

        if(duplicateInfo == null){
            return;
        }

        TextView txn_view = (TextView)findViewById(R.id.text_id_txn2);
        TextView mail_view = (TextView)findViewById(R.id.text_email_user2);
        TextView percEntage_view = (TextView)findViewById(R.id.text_percentage_match);

        // Assigns the billPager field that setupAttachmentPager and onClick use, so this method
        // has to run before the pager is set up. Before an adapter exists getCurrentItem is 0, so
        // the first call shows entry 0.
        billPager = (ViewPager)findViewById(R.id.viewpager_bills);
        int currentPosition = billPager == null ? 0 : billPager.getCurrentItem();

        // These empty defaults survive only when getJSONObject throws, for example for a position
        // past the end of the array.
        String mail = "";

        String txnID = "";
        String percentage="";
        try {

            JSONObject duplicateAttachmentDetails = duplicateInfo.getJSONObject(currentPosition);

            mail = AppUtils.jsonStringOrNull(duplicateAttachmentDetails, "email_id");
            txnID = AppUtils.jsonStringOrNull(duplicateAttachmentDetails, "transaction_id");
            percentage = AppUtils.jsonStringOrEmpty(duplicateAttachmentDetails, "duplicacy_percentage");
        } catch (JSONException e) {

        }

        SpannableStringBuilder text2 = new SpannableStringBuilder(getString(R.string.label_txn_id_with_param,
                txnID));
        // Bold runs from fixed character offset 16 to the end of the formatted string, and offsets
        // 12 and 18 below follow the same pattern; a formatted string shorter than its offset
        // makes setSpan throw.
        text2.setSpan(new StyleSpan(Typeface.BOLD), 16, text2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder text3 = new SpannableStringBuilder(getString(R.string.label_user_email_with_param,
                mail));

        text3.setSpan(new StyleSpan(Typeface.BOLD), 12, text3.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        SpannableStringBuilder text_perc = new SpannableStringBuilder(getString(R.string.label_match_percentage,
                percentage));

        text_perc.setSpan(new StyleSpan(Typeface.BOLD), 18, text_perc.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        txn_view.setText(text2);
        mail_view.setText(text3);
        percEntage_view.setText(text_perc);

    }

    /**
     * Fills the original side with the bold transaction ID, the requestor's email and a preview of
     * currentBill's URL, plus a click that opens the full attachment. currentBill is dereferenced
     * without a check, so the "attachment" extra is required.
     */
    private void showOriginalAttachment(){

        TextView txn_view = (TextView)findViewById(R.id.text_id_txn1);
        TextView mail_view = (TextView)findViewById(R.id.text_email_user1);
        ImageView original_view = (ImageView)findViewById(R.id.image_original);

        SpannableStringBuilder text1 = new SpannableStringBuilder(getString(R.string.label_txn_id_with_param, txnId));
        text1.setSpan(new StyleSpan(Typeface.BOLD), 16, text1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        String mail = "";

        // If requestor is not valid JSON, the email label is built with an empty value.
        try{

            JSONObject user = new JSONObject(requestor);
            mail = AppUtils.jsonStringOrNull(user, "email_id");

        }catch (JSONException e) {

        }

        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.label_user_email_with_param, mail));
        text.setSpan(new StyleSpan(Typeface.BOLD), 12, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        txn_view.setText(text1);
        mail_view.setText(text);

        String url = currentBill.getUrl();

        ImageUtils.loadImage(this, url, original_view);

        original_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String billUrl = currentBill.getUrl();
                // A null or empty URL makes the tap do nothing. A URL ending in "pdf" goes to
                // PdfOpener, and any other URL opens ImageActivity with a shared-element
                // transition from the tapped view.
                if (billUrl != null && !billUrl.isEmpty()) {
                    if (billUrl.endsWith("pdf"))
                        PdfOpener.openPdf(DuplicateAttachmentsInfoActivity.this, billUrl);
                    else {
                        String transitionName = getString(R.string.transition_expense_bill);
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                DuplicateAttachmentsInfoActivity.this, view, transitionName);

                        Intent i = new Intent(DuplicateAttachmentsInfoActivity.this, ImageActivity.class);
                        i.putExtra("url", billUrl);

                        ContextCompat.startActivity(DuplicateAttachmentsInfoActivity.this, i, options.toBundle());
                    }
                }
            }

        });

    }

    /**
     * Creates the bills list, adapter and listeners only while the adapter field is still null; a
     * later call just notifies the existing adapter and resets the counters. Returns without
     * touching any view when duplicateInfo is null.
     */
    protected void setupAttachmentPager(){
        if(duplicateInfo == null){
            return;
        }

        final View pagesLayout = findViewById(R.id.ll_pages);
        final TextView countView = (TextView)findViewById(R.id.tv_count_attachments);
        final TextView attachmentNumber = (TextView)findViewById(R.id.tv_attachment_number);

        final PagerAdapter pagerAdapter = this.pagerAdapter;
        if(pagerAdapter == null) {

            bills = new ArrayList<>();

            // One BillModel per entry; an entry that throws is skipped, so bills can hold fewer
            // items than duplicateInfo.
            for(int i=0;i<duplicateInfo.length();i++) {

                BillModel bill = new BillModel();

                try {

                    JSONObject duplicateAttachment = duplicateInfo.getJSONObject(i);
                    String url = AppUtils.jsonStringOrNull(duplicateAttachment, "attachment_url");

                    bill.setUrl(url);
                    bills.add(bill);

                } catch (JSONException e) {

                }
            }

            this.pagerAdapter = new BillPagerAdapter(this, bills, false);
            this.billPager.setAdapter(this.pagerAdapter);
            ImageView left_arrow = (ImageView)findViewById(R.id.button_left_nav);
            ImageView right_arrow = (ImageView)findViewById(R.id.button_right_nav);
            left_arrow.setOnClickListener(this);
            right_arrow.setOnClickListener(this);

            this.billPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // During a swipe, onPageScrolled fires repeatedly, with position being the
                    // leftmost visible page. At page index 1 of 3, for example, the counter gets
                    // the arguments 2 and 3.
                    showDuplicateDetails();
                    attachmentNumber.setText(getString(R.string.text_attachments_number,
                            position + 1,
                            bills.size()));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {

                }
            });
        } else {

            pagerAdapter.notifyDataSetChanged();
        }

        pagesLayout.setVisibility(View.VISIBLE);

        countView.setText(getString(R.string.text_attachments_count,
                bills.size()));
        // Starts the counter at the first page; onPageScrolled updates it from then on.
        attachmentNumber.setText(getString(R.string.text_attachments_number,
                1,
                bills.size()));
    }

    /**
     * The arrows stop at either end instead of wrapping, and the okay button leaves the screen the
     * same way as the back key.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_left_nav:{
                int position = billPager.getCurrentItem();

                if (position == 0)
                    return;

                billPager.setCurrentItem(position - 1, true);
                break;
            }
            case R.id.button_right_nav:{

                int position = billPager.getCurrentItem();

                // With 3 bills the last index is 2, so a tap at position 2 is ignored.
                if (position == bills.size() - 1)
                    return;

                billPager.setCurrentItem(position + 1, true);
                break;
            }

            case R.id.button_okay:{

                onBackPressed();
                break;
            }

            default:{
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_attachments_info);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        txnId = getIntent().getStringExtra("txn_id");
        // BillModel of the original attachment; showOriginalAttachment reads its URL for the
        // preview and the click.
        currentBill = getIntent().getParcelableExtra("attachment");
        requestor = getIntent().getStringExtra("requestor");

        // Order matters. Both setupAttachmentPager and showDuplicateDetails read duplicateInfo, so
        // it must be parsed first. Both return early when it is null.
        showOriginalAttachment();
        parseDuplicateInfo();
        showDuplicateDetails();
        setupAttachmentPager();

        Button button = (Button) findViewById(R.id.button_okay);
        button.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(DuplicateAttachmentsInfoActivity.class.getSimpleName());
    }
}
