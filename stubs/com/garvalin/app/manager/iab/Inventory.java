/*
 * Stand-in for Google Play billing (the IabHelper family), which no package registry serves.
 */
package com.garvalin.app.manager.iab;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
