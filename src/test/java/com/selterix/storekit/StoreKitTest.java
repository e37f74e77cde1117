/*
 * Robolectric tests for StoreKit's purchase flow through ApiClient commands. StoreKitInit sets the
 * public key, StoreKitGetProducts lists products, and StoreKitPurchase buys, verifies, reports to
 * the game server and consumes. The test billing service signs each purchase with whichever
 * private key the test gives it, so the matching key pair verifies and the other fails. The game
 * server refuses a reused logId, which leaves an owned, unconsumed purchase that the next purchase
 * reports first. owned() reads what the billing service still holds, so an empty list means every
 * purchase was consumed.
 */
package com.selterix.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selterix.api.ApiClient;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;
import unityhost.PluginTestBase;
import unityhost.UnityHost;

public class StoreKitTest extends PluginTestBase {
    /**
     * Two RSA key pairs made once for the class: the store's, whose public half goes to
     * StoreKitInit, and another whose signatures must fail.
     */
    static final KeyPair kStoreKeys = keyPair(), kOtherKeys = keyPair();

    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Checked exceptions are wrapped as IllegalStateException so that the static field
            // initializer can call this.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject init() throws Exception {
        // getEncoded gives the X.509 form of the public key, which is sent as Base64.
        String publicKey = Base64.getEncoder().encodeToString(kStoreKeys.getPublic().getEncoded());
        return UnityHost.request("{\"cmd\":\"StoreKitInit\",\"publicKey\":\"" + publicKey + "\"}");
    }

    /**
     * developerPayload carries logId, which both the answer and the game server report echo back.
     */
    static String purchase(String logId) {
        return "{\"cmd\":\"StoreKitPurchase\",\"productId\":\"gem_100\",\"url\":\"http://game.gameservice.example/Purchase\","
                + "\"developerPayload\":\"" + logId + "\",\"virtualGameServerId\":3,\"heroId\":\"h7\",\"userAccessToken\":\"t1\"}";
    }

    static List<String> owned() throws Exception {
        // getPurchases with billing API version 3 returns what the store still holds for this
        // package; INAPP_PURCHASE_DATA_LIST is the list of their JSON texts.
        return UnityHost.billing.getPurchases(3, "com.selterix.rappelz.cbt", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /** Pays for gem_100 under logId, then once more under the same logId: the game server refuses that one. */
    static JsonObject leaveAPurchaseTheGameServerRefused(String logId) throws Exception {
        init();
        UnityHost.billing.payWith(kStoreKeys.getPrivate());
        // The first purchase must succeed, so that the second reuses a logId the game server has
        // already seen.
        assertEquals(0, UnityHost.request(purchase(logId)).get("result").getAsInt());
        return UnityHost.request(purchase(logId));
    }

    @Test
    public void storeKitInitMakesTheStoreReady() throws Exception {
        assertEquals(0, init().get("result").getAsInt());
        // The status is read from the singleton after init.
        assertEquals(StoreKit.kStatus_Ready, StoreKit.getInstance().getStatus());
    }

    @Test
    public void getProductsAnswersTheKnownProductsAndSkipsUnknownIds() throws Exception {
        init();
        // Product ids are separated by slashes; the unknown id is dropped and the rest keep their
        // request order.
        JsonArray products = UnityHost.request("{\"cmd\":\"StoreKitGetProducts\",\"products\":\"gem_550/nothing/gem_100\"}").getAsJsonArray("products");
        assertEquals(2, products.size());
        JsonObject gems = products.get(0).getAsJsonObject();
        assertEquals("gem_550", gems.get("productId").getAsString());
        // priceAmountMicros is in millionths of the currency unit, so 4990000 means 4.99.
        assertEquals(4990000, gems.get("priceAmountMicros").getAsLong());
        assertEquals("gem_100", products.get(1).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void aPaidPurchaseIsReportedConsumedAndAnswered() throws Exception {
        init();
        UnityHost.billing.payWith(kStoreKeys.getPrivate());
        String logId = UUID.randomUUID().toString();
        JsonObject answer = UnityHost.request(purchase(logId));

        assertEquals(0, answer.get("result").getAsInt());
        assertEquals(logId, answer.get("logId").getAsString());
        JsonObject purchaseData = JsonParser.parseString(answer.get("purchaseData").getAsString()).getAsJsonObject();
        assertEquals("gem_100", purchaseData.get("productId").getAsString());
        assertEquals(logId, purchaseData.get("developerPayload").getAsString());
        assertTrue(answer.get("skuDetails").getAsString().contains("\"title\":\"100 Gems\""));
        StandInServer.Received report = received("/Purchase");
        assertEquals("Purchase", report.fields.get("cmd"));
        // The report to the game server carries the same signature the answer gives to the host.
        assertEquals(answer.get("dataSignature").getAsString(), report.fields.get("signature"));
        assertEquals(logId, report.fields.get("logId"));
        // The purchase is consumed after a successful report, so the store holds nothing.
        assertTrue(owned().isEmpty());
    }

    @Test
    public void aPurchaseIsRefusedWhenTheStoreIsNotReadyOrTheUserDoesNotPay() throws Exception {
        // Before init the purchase is refused with 3; after init, with no payment set up, it is
        // refused with 101, and neither attempt reaches the game server.
        assertEquals(3, UnityHost.request(purchase("L1")).get("result").getAsInt());
        init();
        JsonObject unpaid = UnityHost.request(purchase("L2"));
        assertEquals(101, unpaid.get("result").getAsInt());
        assertNull(received("/Purchase"));
    }

    @Test
    public void aPurchaseTheGameServerRefusesIsNotConsumedAndTheNextPurchaseReportsItFirst() throws Exception {
        String logId = UUID.randomUUID().toString();
        JsonObject refused = leaveAPurchaseTheGameServerRefused(logId);
        assertEquals(1, refused.get("result").getAsInt());
        // The game server's refusal message is passed through as errMsg.
        assertEquals("logId " + logId + " is already used", refused.get("errMsg").getAsString());
        String leftover = owned().get(0);

        JsonObject answer = UnityHost.request(purchase(UUID.randomUUID().toString()));
        assertEquals(0, answer.get("result").getAsInt());
        // The leftover is reported second to last, just before the new purchase's own report.
        StandInServer.Received exceptional = StandInServer.received.get(StandInServer.received.size() - 2);
        assertEquals("PurchaseExceptionalLog", exceptional.fields.get("cmd"));
        assertEquals(leftover, exceptional.fields.get("purchaseData"));
        // The answer is for the new purchase, not the leftover, and both end up consumed.
        assertNotEquals(leftover, answer.get("purchaseData").getAsString());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void getAllPurchasesListsThePurchasesTheStoreHolds() throws Exception {
        leaveAPurchaseTheGameServerRefused(UUID.randomUUID().toString());
        final List<String> answers = new ArrayList<>();
        // getAllPurchases answers through a listener, which may be called only after device work
        // runs.
        StoreKit.getInstance().getAllPurchases(new StoreKit.IStoreKitFinishListener() {
            @Override
            public void onFinished(String sResult) {
                answers.add(sResult);
            }
        });
        // Runs device work with short sleeps, for up to 1000 rounds, until an answer arrives; if
        // none does, get(0) below fails the test.
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            UnityHost.runDevice();
            Thread.sleep(5);
        }
        JsonArray purchases = JsonParser.parseString(answers.get(0)).getAsJsonObject().getAsJsonArray("purchases");
        // Only the refused purchase remains, and it matches the store's own record.
        assertEquals(1, purchases.size());
        assertEquals(owned().get(0), purchases.get(0).getAsJsonObject().get("purchaseData").getAsString());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        init();
        // Signed with the other key, so verification against the public key given at init fails
        // and nothing is reported.
        UnityHost.billing.payWith(kOtherKeys.getPrivate());
        JsonObject answer = UnityHost.request(purchase(UUID.randomUUID().toString()));
        assertEquals(1, answer.get("result").getAsInt());
        assertTrue(answer.get("errMsg").getAsString().contains("Signature verification failed"));
        assertNull(received("/Purchase"));
    }

    @Test
    public void aMissingPurchaseInputIsNamedInOrder() {
        String[][] cases = {{"\"productId\":\"gem_100\",", "productId"}, {"\"url\":\"http://game.gameservice.example/Purchase\",", "url"},
                {"\"virtualGameServerId\":3,", "virtualGameServerId"}, {"\"heroId\":\"h7\",", "heroId"}};
        for (String[] c : cases) {
            // Each case removes one field together with its trailing comma, which keeps the JSON
            // valid, and the refusal must name that field.
            String json = purchase("L3").replace(c[0], "");
            try {
                ApiClient.getInstance().request(json, "NativeListener", "OnResponse");
                fail(json);
            } catch (RuntimeException e) {
                assertEquals("'" + c[1] + "' 프로퍼티가 유효하지 않습니다.", e.getMessage());
            }
        }
    }
}
