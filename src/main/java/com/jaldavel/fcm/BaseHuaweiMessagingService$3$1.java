package com.jaldavel.fcm;

import unnamed.InvoiceTable;
import unnamed.SharedPaymentRequest;

/**
 * Callback for one shared-payment fetch. It carries the account so the result can be paired with
 * it.
 */
class BaseHuaweiMessagingService$3$1 implements SharedPaymentRequest.Callback {

    final InvoiceTable account;
    final BaseHuaweiMessagingService$3 this$0;

    BaseHuaweiMessagingService$3$1(
            BaseHuaweiMessagingService$3 this$0,
            final InvoiceTable account) {
        this.this$0 = this$0;
        this.account = account;
    }

    @Override
    public void onSuccess(String s) {
        // Hands the fetched text and its account to the service's onPaymentResult.
        this$0.this$0.onPaymentResult(account, s);
    }

    /**
     * Fetch failures are ignored; no notification is raised.
     */
    @Override
    public void onError(Throwable throwable) {

    }
}
