// Stand-in for the Google Play billing helper's purchase: the product and the payload it was
// bought with.
package com.velvibex.wristpresenter.utility;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
