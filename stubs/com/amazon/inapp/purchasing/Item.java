/*
 * STAND-IN for Amazon's in-app purchasing SDK: a product the store sells.
 */
package com.amazon.inapp.purchasing;

public class Item {

    /**
     * Amazon's Item returns this through getSku; this stub has no getter.
     */
    private final String sku;

    Item(String sku) {
        this.sku = sku;
    }
}
