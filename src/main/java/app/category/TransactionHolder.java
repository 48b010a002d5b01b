/*
 * Bundles an ApiResponse result with a TransactionModelNew; only the result can be read back.
 */
package app.category;

import com.melrodex.models.TransactionModelNew;

public class TransactionHolder {
    ApiResponse result;
    TransactionModelNew transaction;

    public ApiResponse getResult() {
        return result;
    }

    public void setResult(ApiResponse result) {
        this.result = result;
    }

    public void setTransaction(TransactionModelNew transaction) {
        this.transaction = transaction;
    }
}
