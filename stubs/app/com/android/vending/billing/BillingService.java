package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import im.zpn.network.BillingException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStreamReader;

/**
 * Stand-in for the app store's billing service: product details come from products.json beside
 * this class, and a purchase runs in PurchaseActivity, which answers not paid unless a test has
 * called setPaid(true).
 */
public final class BillingService
{
    static boolean paid;

    /**
     * For tests only: makes PurchaseActivity answer paid.
     */
    public static void setPaid(boolean value)
    {
        paid = value;
    }

    /**
     * The product's details as the store's JSON text.
     */
    public static String getSkuDetails(String productId) throws BillingException
    {
        try
        {
            JSONArray products = (JSONArray) new JSONParser().parse(new InputStreamReader(BillingService.class.getResourceAsStream("products.json"), "UTF-8"));
            for (Object product : products)
            {
                if (productId.equals(((JSONObject) product).get("productId")))
                    return ((JSONObject) product).toJSONString();
            }
        } catch (Exception exception)
        {
            throw new BillingException("Billing unavailable!");
        }
        throw new BillingException("Unknown product: " + productId);
    }

    /**
     * The intent that buys the product; developerPayload comes back in the purchase.
     */
    public static Intent getBuyIntent(Context context, String productId, String developerPayload) throws BillingException
    {
        getSkuDetails(productId);
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("developerPayload", developerPayload);
        return intent;
    }
}
