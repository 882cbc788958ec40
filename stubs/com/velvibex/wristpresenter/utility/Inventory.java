// Stand-in for the Google Play billing helper's inventory: it holds no purchase.
package com.velvibex.wristpresenter.utility;

public class Inventory {
    /**
     * False for any sku. The real inventory looks the sku up among the purchases it was queried
     * with.
     */
    public boolean hasPurchase(String sku) {
        return false;
    }
}
