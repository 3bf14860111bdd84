/*
 * Stand-in for the billing library's transaction details (not served): the purchase info, its
 * purchase data and the product id in it.
 */
package com.a.a.a.a;

public class h {

    public PurchaseInfo e;

    public static class PurchaseInfo {
        public PurchaseData c;
    }

    public static class PurchaseData {
        public String c;
    }
}
