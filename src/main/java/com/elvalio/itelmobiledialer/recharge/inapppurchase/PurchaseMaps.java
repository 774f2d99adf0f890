/*
 * Holds two maps keyed by id string, one of ProductInfo and one of Purchase, both empty after
 * construction.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import java.util.HashMap;
import java.util.Map;

public class PurchaseMaps {
    Map<String, ProductInfo> productsById;
    Map<String, Purchase> optionsById;

    PurchaseMaps() {
        productsById = new HashMap<>();
        optionsById = new HashMap<>();
    }
}
