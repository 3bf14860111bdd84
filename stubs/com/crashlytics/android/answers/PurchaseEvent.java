/*
 * Stand-in for the Answers kit's purchase event (not served).
 */
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {

    public PurchaseEvent() {
        super("Purchase");
    }

    public PurchaseEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }
}
