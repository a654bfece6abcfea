// Stand-in for a Play billing purchase: the SKU and the developer payload it was bought with.
package com.calretra.inAppBilling;

public class Purchase {
    String mSku;
    String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
