// Stand-in for the Google Play billing helper, a billing service that is not rebuilt here.
// Setup succeeds, the inventory holds no purchase, and a purchase flow answers unpaid: the user
// cancelled. Only a test's own call to answerPurchasesWith may make it answer otherwise.
package com.velvibex.wristpresenter.utility;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static int purchaseResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;

    public boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests alone: the response that later purchase flows answer with. */
    public static void answerPurchasesWith(int response) {
        purchaseResponse = response;
    }

    /**
     * Answers at once on the caller's thread, without binding to Play's billing service as the
     * real helper does.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Runs synchronously. The real helper queries on a background thread and posts the result
     * back.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Answered at once from purchaseResponse. The real helper opens Play's purchase screen and
        // answers through handleActivityResult.
        IabResult result = new IabResult(purchaseResponse, "Purchase flow answered");
        listener.onIabPurchaseFinished(result, result.isSuccess() ? new Purchase(sku, extraData) : null);
    }

    public void flagEndAsync() {
    }

    public void dispose() {
        mSetupDone = false;
    }
}
