/*
 * Public fields describing one product; title and description start empty, not null.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

public class ProductInfo {
    public String productId;
    public String title = "";
    public String description = "";
    public int validity;
    public int quantity;
}
