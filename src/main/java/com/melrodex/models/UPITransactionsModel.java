/*
 * Holds one UPI transaction record and builds it in three ways: by parsing a JSON object, by
 * parsing a JSON array of such objects, or by generating random placeholder rows for lists. Parsed
 * records get their local date and time by converting the UTC creation stamp and then splitting
 * the result, so those steps run in a fixed order. Records pass between Android components through
 * the Parcelable pair of constructor and writeToParcel, which must read and write the same fields
 * in the same order. The isLoader flag marks placeholder rows made by the random generator.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPITransactionsModel implements Parcelable {
    double amount;
    String date;
    String status;
    String time;
    String paymentId;
    String transactionId;
    UPIMerchantModel merchantModel;
    /**
     * Filled from the bill_urls value when parsed; setBillUrlsFromBillModel clears and refills
     * this same list, so the list must already exist before that call.
     */
    ArrayList<String> billUrls;
    String currency;
    String paymentType;
    String createdOn;
    /**
     * Raw creation stamp as received; createdOn holds its local-time conversion, and date and time
     * are split from that.
     */
    String createdOnUTC;
    String walletId;
    String walletName;
    /**
     * True for placeholder rows; it is neither written to nor read from the parcel, so an
     * unparcelled copy has it false.
     */
    boolean isLoader;

    /**
     * Builds random rows for previews and loading screens. When isLoader is true exactly three
     * rows come back; otherwise size is only an upper bound and the count is 0 to size-1.
     * Random.nextInt needs a positive bound, so size must be at least 1 unless isLoader is set.
     */
    public static ArrayList<UPITransactionsModel> randomInitializer(int size, String status, boolean isLoader) {
        Random rand = new Random();
        if (isLoader)
            size = 3;
        else
            size = rand.nextInt(size);
        ArrayList<UPITransactionsModel> upiTransactionsModels = new ArrayList<>();
        String status_arr[] = {"Success", "Pending", "Failed"};
        String month[] = {"Jan", "Feb", "Mar", "Apr", "May"};
        String amPm[] = {"AM", "PM"};
        for (int i = 0; i < size; i++) {
            // result unused; the call still advances the random sequence
            AppUtils.randomString(4 + rand.nextInt(14));
            // Gives 0 to 1000 with two decimals: a draw of 0.12345 becomes 1000*0.12345*100 =
            // 12345, which is rounded and then divided by 100 to give 123.45.
            double amount = Math.round(1000 * rand.nextFloat() * 100.0) / 100.0;
            UPITransactionsModel upiTransactionsModel = new UPITransactionsModel();
            upiTransactionsModel.setAmount(amount);
            // A null status picks one of the three sample statuses for each row; any other value
            // is applied to every row.
            if (status == null)
                upiTransactionsModel.setStatus(status_arr[rand.nextInt(3)]);
            else
                upiTransactionsModel.setStatus(status);

            // Day is 1 to 30 and year is 2010 to 2019, as in "17 Mar 2014"; the minute in the time
            // below is not zero-padded, so 7:05 shows as "7:5 PM".
            upiTransactionsModel.setDate((1 + rand.nextInt(30)) + " " + month[rand.nextInt(5)] + " " + (2010 + rand.nextInt(10)));
            upiTransactionsModel.setTime((1 + rand.nextInt(12)) + ":" + rand.nextInt(60) + " " + amPm[rand.nextInt(2)]);
            upiTransactionsModel.setLoader(isLoader);
            upiTransactionsModels.add(upiTransactionsModel);
        }

        return upiTransactionsModels;
    }

    public double getAmount() {
        return amount;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public UPITransactionsModel() {
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLoader(boolean loader) {
        isLoader = loader;
    }

    public boolean isLoader() {
        return isLoader;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public UPIMerchantModel getMerchantModel() {
        return merchantModel;
    }

    public void setMerchantModel(UPIMerchantModel merchantModel) {
        this.merchantModel = merchantModel;
    }

    public ArrayList<String> getBillUrls() {
        return billUrls;
    }

    public void setBillUrls(ArrayList<String> billUrls) {
        this.billUrls = billUrls;
    }

    /**
     * Copies only non-null, non-empty URLs from the bill models and drops whatever the list held
     * before. It changes the current list in place rather than assigning a new one, so any holder
     * of a reference to it sees the change.
     */
    public void setBillUrlsFromBillModel(ArrayList<BillModel> billModels) {
        this.billUrls.clear();
        for (BillModel billModel : billModels) {
            if (billModel.getUrl() != null && !billModel.getUrl().isEmpty())
                this.billUrls.add(billModel.getUrl());
        }
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedOnUTC() {
        return createdOnUTC;
    }

    public void setCreatedOnUTC(String createdOnUTC) {
        this.createdOnUTC = createdOnUTC;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together. The nested merchant model is rebuilt with its own
     * class loader.
     */
    protected UPITransactionsModel(Parcel in) {
        amount = in.readDouble();
        date = in.readString();
        status = in.readString();
        time = in.readString();
        paymentId = in.readString();
        transactionId = in.readString();
        merchantModel = in.readParcelable(UPIMerchantModel.class.getClassLoader());
        billUrls = in.createStringArrayList();
        currency = in.readString();
        paymentType = in.readString();
        createdOn = in.readString();
        createdOnUTC = in.readString();
        walletId = in.readString();
        walletName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeString(date);
        dest.writeString(status);
        dest.writeString(time);
        dest.writeString(paymentId);
        dest.writeString(transactionId);
        dest.writeParcelable(merchantModel, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeStringList(billUrls);
        dest.writeString(currency);
        dest.writeString(paymentType);
        dest.writeString(createdOn);
        dest.writeString(createdOnUTC);
        dest.writeString(walletId);
        dest.writeString(walletName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UPITransactionsModel> CREATOR = new Creator<UPITransactionsModel>() {
        @Override
        public UPITransactionsModel createFromParcel(Parcel in) {
            return new UPITransactionsModel(in);
        }

        @Override
        public UPITransactionsModel[] newArray(int size) {
            return new UPITransactionsModel[size];
        }
    };

    /**
     * Reads every field by key through the AppUtils helpers. A JSONException from any step is
     * swallowed, so the caller still gets a non-null model filled only up to the failing step.
     */
    public static UPITransactionsModel upiTransactionsModelParser(String jsonStr) {
        UPITransactionsModel upiTransactionsModel = new UPITransactionsModel();
        try {
            JSONObject jObj = new JSONObject(jsonStr);
            upiTransactionsModel.setPaymentId(AppUtils.jsonStringOrNull(jObj, "payment_id"));
            upiTransactionsModel.setStatus(AppUtils.jsonStringOrNull(jObj, "status"));
            upiTransactionsModel.setTransactionId(AppUtils.jsonStringOrNull(jObj, "txn_id"));
            upiTransactionsModel.setMerchantModel(UPIMerchantModel.createModel(AppUtils.jsonStringOrNull(jObj, "merchant_details")));

            // The bill_urls value is read as a string, turned into an array, then wrapped in a new
            // ArrayList so the list can later be cleared and refilled.
            String[] billUrls = AppUtils.jsonArrayToStringArray(AppUtils.jsonStringOrNull(jObj, "bill_urls"));
            upiTransactionsModel.setBillUrls(new ArrayList<>(Arrays.asList(billUrls)));
            upiTransactionsModel.setCurrency(AppUtils.jsonStringOrNull(jObj, "currency"));
            upiTransactionsModel.setAmount(AppUtils.jsonDoubleOrZero(jObj, "amount"));
            upiTransactionsModel.setPaymentType(AppUtils.jsonStringOrNull(jObj, "payment_type"));
            upiTransactionsModel.setCreatedOnUTC(AppUtils.jsonStringOrNull(jObj, "created_on"));
            // The UTC stamp must be stored before it is converted here, and date and time are cut
            // from the converted value right after.
            upiTransactionsModel.setCreatedOn(AppUtils.utcToLocalDateTime(upiTransactionsModel.getCreatedOnUTC()));
            // Date is the text before the first space and time is the text after it, up to any
            // second space; a value like "2021-03-12 10:30" gives "2021-03-12" and "10:30".
            upiTransactionsModel.setDate(upiTransactionsModel.getCreatedOn().split(" ")[0]);
            upiTransactionsModel.setTime(upiTransactionsModel.getCreatedOn().split(" ")[1]);
            upiTransactionsModel.setWalletId(AppUtils.jsonStringOrNull(jObj, "wallet_id"));
            upiTransactionsModel.setWalletName(AppUtils.jsonStringOrNull(jObj, "wallet_name"));

        } catch (JSONException ignore) {
        }

        return upiTransactionsModel;
    }

    /**
     * Re-serializes each array element to a string and hands it to the single-object parser. A
     * JSONException ends the loop and returns the models parsed so far, and an array string that
     * cannot be parsed gives an empty list.
     */
    public static ArrayList<UPITransactionsModel> upiTransactionsModelsParser(String jsonStr) {
        ArrayList<UPITransactionsModel> upiTransactionsModels = new ArrayList<>();

        try {
            JSONArray jArr = new JSONArray(jsonStr);
            for (int i = 0; i < jArr.length(); i++) {
                UPITransactionsModel upiTransactionsModel = UPITransactionsModel.upiTransactionsModelParser(jArr.getJSONObject(i).toString());
                upiTransactionsModels.add(upiTransactionsModel);
            }
        } catch (JSONException ignore) {
        }

        return upiTransactionsModels;
    }

}
