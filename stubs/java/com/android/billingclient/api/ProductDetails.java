/* Stand-in for Google Play Billing's ProductDetails of a one-time product (see BillingClient). */
package com.android.billingclient.api;

public final class ProductDetails
{
    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }

    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String title, String description, String formattedPrice)
    {
        this.productId = productId;
        this.title = title;
        this.description = description;
        // Always set here, unlike the library, where subscription products give null.
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId()
    {
        return productId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return offer;
    }
}
