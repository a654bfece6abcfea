// Stand-in for the Play billing helper (no Play Store here): setup succeeds, the inventory it hands
// out holds no purchase unless test code puts one into IabHelper.mInventory, and every purchase
// flow ends unpaid.
package com.calretra.inAppBilling;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The inventory every query hands out; no main code writes to it.
    public static final Inventory mInventory = new Inventory();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean mDisposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    // Answers later on the main thread, as a query to the store would.
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        new Thread() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
                    }
                });
            }
        }.start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no purchase was made."), null);
    }

    public void dispose() {
        mDisposed = true;
    }
}
