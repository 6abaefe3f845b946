/*
 * Stand-in for Google Play Billing's Purchase (see BillingClient). Read from its JSON:
 * "productIds" (array), "purchaseState" (a PurchaseState value), "purchaseToken", "acknowledged".
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState()
        {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    private boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    public int getPurchaseState()
    {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public List<String> getProducts()
    {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++)
        {
            products.add(ids.optString(i));
        }
        return products;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken", "");
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    /**
     * Called by the stub client's acknowledgePurchase; the library's Purchase never changes after
     * parsing.
     */
    void acknowledge()
    {
        acknowledged = true;
    }
}
