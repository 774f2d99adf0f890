/*
 * Orders string-keyed maps ascending by the float parsed from their "amount" entry.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import java.util.Comparator;
import java.util.HashMap;

class AmountComparator implements Comparator {

    AmountComparator(InAppPurchaseActivity inAppPurchaseActivity) {

    }

    @Override
    public int compare(Object o, Object t1) {

        HashMap<String, String> stringHashMap1 = (HashMap<String, String>) o;
        HashMap<String, String> stringHashMap2 = (HashMap<String, String>) t1;
        int result = 0;
        try {
            float value1 = Float.parseFloat(stringHashMap1.get("amount"));
            float value2 = Float.parseFloat(stringHashMap2.get("amount"));

            if(value1 < value2) {
                result = -1;
            } else if(value1 > value2) {
                result = 1;
            }
        } catch(NumberFormatException ex) {}
        return result;
    }



}
