/*
 * Stand-in for the in-app billing library (not served): there is no store here, so nothing is
 * bought. Every product answers unpaid, unless a test sets it paid itself, and a purchase ends
 * in the billing-unavailable error.
 */
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchased = new HashSet<>();

    private final IBillingHandler handler;

    public interface IBillingHandler {
        void onBillingError(int errorCode, Throwable error);
    }

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.handler = handler;
    }

    /**
     * For tests only: marks the product as bought, or not.
     */
    public static void setPurchased(String productId, boolean paid) {
        if (paid) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        // Fails at once, unlike the library, which starts the store's purchase flow.
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }
}
