/*
 * Parses one product entry from a billing JSON reply into fields; only price, description and
 * priceAmountMicros are public.
 */
package im.zpn.network;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails
{
    String json;
    String itemType;
    String productId;
    String type;
    public String price;
    String title;
    public String description;
    public long priceAmountMicros;
    String currencyCode;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        super();
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // Malformed JSON makes the constructor throw JSONException; missing keys give "" from
        // optString and 0 from optLong.
        JSONObject object = new JSONObject(this.json);
        this.productId = object.optString("productId");
        this.type = object.optString("type");
        this.price = object.optString("price");
        this.title = object.optString("title");
        this.description = object.optString("description");
        // The price in millionths of the currency unit, so 1.99 arrives as 1990000.
        this.priceAmountMicros = object.optLong("price_amount_micros");
        this.currencyCode = object.optString("price_currency_code");
    }

    public final String toString()
    {
        return "SkuDetails:" + this.json;
    }
}
