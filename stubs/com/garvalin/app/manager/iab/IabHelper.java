/*
 * Stand-in for Google Play billing (the IabHelper family), which no package registry serves.
 * It answers unpaid: the purchase flow ends in a failed result and the inventory owns nothing.
 * Only a test's own call to setPaid marks a product paid; then the flow gives a Purchase whose
 * original JSON carries the sku and the developer payload, and the inventory owns it until it is
 * consumed. Answers come on the main looper after the call returns.
 */
package com.garvalin.app.manager.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    private static final Set<String> paidSkus = new HashSet<>();
    private static final Map<String, Purchase> ownedPurchases = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String signatureKey;
    private boolean asyncInProgress = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        signatureKey = base64PublicKey;
    }

    /**
     * Marks a product paid or unpaid; only tests call it.
     */
    public static void setPaid(String sku, boolean paid) {
        if (paid) {
            paidSkus.add(sku);
        } else {
            paidSkus.remove(sku);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(() -> listener.onIabSetupFinished(new IabResult(true, "Setup successful.")));
    }

    public boolean getAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new HashMap<>(ownedPurchases));
        answer(() -> listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory));
    }

    /**
     * Ignores activity and requestCode and opens no purchase screen: the listener is answered
     * directly, whereas the Play IabHelper answers a started flow through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (!paidSkus.contains(sku)) {
            answer(() -> listener.onIabPurchaseFinished(new IabResult(false, "Purchase of " + sku + " is not paid."), null));
            return;
        }
        final Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("developerPayload", developerPayload);
            purchase = new Purchase(json.toString(), sign(json.toString()));
        } catch (JSONException | NoSuchAlgorithmException e) {
            answer(() -> listener.onIabPurchaseFinished(new IabResult(false, e.toString()), null));
            return;
        }
        ownedPurchases.put(sku, purchase);
        answer(() -> listener.onIabPurchaseFinished(new IabResult(true, "Success"), purchase));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned = ownedPurchases.remove(purchase.getSku()) != null;
        answer(() -> listener.onConsumeFinished(purchase,
                new IabResult(owned, owned ? "Successful consume of sku " + purchase.getSku() : "Item not owned")));
    }

    /**
     * Always false in this stub; the Play IabHelper returns true and completes the flow when
     * requestCode matches its pending purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * A SHA-256 digest of key plus JSON, not the RSA signature Play returns, so a check against
     * the public key would fail.
     */
    private String sign(String originalJson) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((signatureKey + originalJson).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    private void answer(final Runnable answer) {
        asyncInProgress = true;
        mainHandler.post(() -> {
            asyncInProgress = false;
            answer.run();
        });
    }
}
