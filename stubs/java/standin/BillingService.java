// Stand-in for Google Play's billing service and its buy screen, which are not to be had here.
// It sells the products of stubs/billing-catalogue.json, holds the purchases made and not yet
// consumed, and its buy screen answers unpaid, as a user who cancels. Only a test's own call to
// payWith makes it pay, signing each purchase with the private key that the test gives.
package standin;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
    static final int kOk = 0, kUserCanceled = 1, kUnavailable = 3, kItemUnavailable = 4, kAlreadyOwned = 7, kNotOwned = 8;

    private final Map<String, JsonObject> catalogue = new LinkedHashMap<>();
    /** Purchases not yet consumed, by product id: {purchaseData, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey payer;
    private int orders;

    public BillingService() throws IOException {
        try (FileReader reader = new FileReader("stubs/billing-catalogue.json")) {
            for (JsonElement product : JsonParser.parseReader(reader).getAsJsonArray()) {
                catalogue.put(product.getAsJsonObject().get("productId").getAsString(), product.getAsJsonObject());
            }
        }
    }

    /** A test's own call: from now on the buy screen pays, and signs with payerKey. */
    public synchronized void payWith(PrivateKey payerKey) {
        payer = payerKey;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? kOk : kUnavailable;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
        }
        Bundle answer = response(kOk);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) return response(kItemUnavailable);
        if (owned.containsKey(sku)) return response(kAlreadyOwned);
        Bundle answer = response(kOk);
        answer.putParcelable("BUY_INTENT", new Intent("standin.billing.BUY")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle answer = response(kOk);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            String token = JsonParser.parseString(purchase.getValue()[0]).getAsJsonObject().get("purchaseToken").getAsString();
            if (token.equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return kOk;
            }
        }
        return kNotOwned;
    }

    /**
     * The buy screen: answers the BUY_INTENT of getBuyIntent with the data of its activity result.
     * Its RESPONSE_CODE 0 goes with RESULT_OK, any other with RESULT_CANCELED.
     */
    public synchronized Intent buyScreen(Intent buyIntent) throws GeneralSecurityException {
        if (payer == null) return new Intent().putExtra("RESPONSE_CODE", kUserCanceled);
        JsonObject purchase = new JsonObject();
        purchase.addProperty("orderId", "GPA.STANDIN-" + (++orders));
        purchase.addProperty("packageName", buyIntent.getStringExtra("packageName"));
        purchase.addProperty("productId", buyIntent.getStringExtra("sku"));
        purchase.addProperty("purchaseTime", System.currentTimeMillis());
        purchase.addProperty("purchaseState", 0);
        purchase.addProperty("developerPayload", buyIntent.getStringExtra("developerPayload"));
        purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
        String data = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(payer);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(buyIntent.getStringExtra("sku"), new String[] {data, signature});
        return new Intent().putExtra("RESPONSE_CODE", kOk)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
