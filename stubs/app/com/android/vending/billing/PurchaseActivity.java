package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.simple.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the app store's purchase screen: answers RESULT_CANCELED (not paid) unless a test
 * has called BillingService.setPaid(true); when paid, the result carries the purchase JSON under
 * INAPP_PURCHASE_DATA.
 */
public final class PurchaseActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (BillingService.paid)
        {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("productId", getIntent().getStringExtra("productId"));
            purchase.put("developerPayload", getIntent().getStringExtra("developerPayload"));
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("purchaseState", 0);
            setResult(RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase.toJSONString()));
        }
        else
            setResult(RESULT_CANCELED);
        finish();
    }
}
