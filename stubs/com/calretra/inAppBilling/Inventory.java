// Stand-in for the Play billing inventory: the purchases owned, by SKU. Nothing in the app adds
// one; only test code may.
package com.calretra.inAppBilling;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
