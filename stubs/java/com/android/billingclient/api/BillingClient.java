/*
 * Stand-in for the Google Play Billing client (Billing 7 API shape), written from the app's calls.
 * It has no store behind it and answers "unpaid": the connection succeeds, there are no purchases and
 * no product details, and a billing flow ends as cancelled. Only a test's own call to
 * setTestPurchases / setTestProductDetails can put purchases or product details in, and only
 * setTestServiceAvailable(false) makes connections drop.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode()
        {
        }
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType()
        {
        }
    }

    private static List<Purchase> testPurchases = Collections.emptyList();
    private static List<ProductDetails> testProductDetails = Collections.emptyList();
    private static boolean testServiceAvailable = true;

    /** For tests only: the purchases the store reports from now on. */
    public static void setTestPurchases(List<Purchase> purchases)
    {
        testPurchases = new ArrayList<>(purchases);
    }

    /** For tests only: the product details the store reports from now on. */
    public static void setTestProductDetails(List<ProductDetails> details)
    {
        testProductDetails = new ArrayList<>(details);
    }

    /** For tests only: whether the store service can be reached; while it can't, every connection drops. */
    public static void setTestServiceAvailable(boolean available)
    {
        testServiceAvailable = available;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        handler.post(() ->
        {
            if (!testServiceAvailable)
            {
                stateListener.onBillingServiceDisconnected();
                return;
            }
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection()
    {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l)
    {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : testPurchases)
        {
            if (params.getProductType().equals(ProductType.INAPP))
            {
                found.add(p);
            }
        }
        handler.post(() -> l.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK
                : BillingResponseCode.SERVICE_DISCONNECTED), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l)
    {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails pd : testProductDetails)
        {
            for (QueryProductDetailsParams.Product p : params.getProductList())
            {
                if (p.getProductId().equals(pd.getProductId()))
                {
                    found.add(pd);
                }
            }
        }
        handler.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l)
    {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : testPurchases)
        {
            if (p.getPurchaseToken().equals(params.getPurchaseToken()))
            {
                p.acknowledge();
                code = BillingResponseCode.OK;
            }
        }
        final int rc = code;
        handler.post(() -> l.onAcknowledgePurchaseResponse(result(rc)));
    }

    /** Nothing can be bought here: the flow ends as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingResult br = result(BillingResponseCode.USER_CANCELED);
        handler.post(() -> listener.onPurchasesUpdated(br, null));
        return br;
    }

    private static BillingResult result(int code)
    {
        return new BillingResult(code, "");
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }
}
