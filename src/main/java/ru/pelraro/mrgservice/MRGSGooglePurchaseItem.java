/*
 * Wraps a Google Play SkuDetails object as an MRGSPurchaseItem by copying its prices, type, title
 * and description into the base fields, while keeping the details themselves for getSkuDetails.
 * Items are built from an existing SkuDetails or from its JSON text. The constructor also pulls
 * the purchase token and the nested payload out of the raw JSON when they are present.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem extends MRGSPurchaseItem {
    private final SkuDetails skuDetails;

    private MRGSGooglePurchaseItem(SkuDetails details){
        super();
        skuDetails = details;
        rawPurchaseInfo = skuDetails.getOriginalJson();
        // The raw JSON is parsed into a map because the token and payload below are read from it
        // rather than from SkuDetails accessors.
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = skuDetails.getSku();
        originalPrice = skuDetails.getOriginalPrice();
        originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        price = skuDetails.getPrice();
        type = skuDetails.getType();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        if ( (dictionary != null) && dictionary.containsKey("purchaseToken") ) {
            purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }
        if ( (dictionary != null) && dictionary.containsKey("developerPayload") ) {
            // The developerPayload value is itself a JSON string with developerPayload and userId
            // keys; if it does not parse, both fields keep their defaults.
            MRGSMap developerPayloadMap = MRGSJson.mapWithString((String)dictionary.valueForKey("developerPayload"));
            if(developerPayloadMap != null) {
                developerPayload = (String) developerPayloadMap.objectForKey("developerPayload");
                userId = (String) developerPayloadMap.objectForKey("userId");
            }
        }
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails details){
        return new MRGSGooglePurchaseItem(details);
    }

    /**
     * Returns null instead of throwing when the text is not valid SkuDetails JSON.
     */
    static MRGSGooglePurchaseItem fromJson(String json){
        MRGSGooglePurchaseItem result = null;
        try {
            SkuDetails details = new SkuDetails(json);
            result = new MRGSGooglePurchaseItem(details);
        } catch (JSONException e) {
            MRGSLog.error( "Can not create MRGSGooglePurchaseItem from json", e );
        }
        return result;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * Micros come from Long.toString, which never returns an empty string, so the result turns on
     * the price and period strings.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty( introductoryPrice ) && !MRGSStringUtils.isEmpty( introductoryPeriod ) && !MRGSStringUtils.isEmpty( introductoryPriceMicros );
    }
}
