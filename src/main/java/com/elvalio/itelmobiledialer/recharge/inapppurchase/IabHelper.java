/*
 * Wraps the store's billing service for the recharge screen. An async flag, set by flagStartAsync
 * and cleared by flagEndAsync, lets only one of the purchase flow, inventory query or consumption
 * run at a time; a second start throws. launchPurchaseFlow obtains a buy intent and starts the
 * store's screen, keeping the request code and listener for its result. queryInventory reads owned
 * purchases, and consumeAsync spends one on a worker thread and reports back on the main thread.
 * Store codes and the helper's own negative codes share getResponseDesc for messages.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): setup state, the purchase flow, the
 * inventory of owned purchases and their consumption. One asynchronous operation runs at a time.
 * Every purchase it reports from the store passes PurchaseVerifier's signature check.
 */
public class IabHelper {
    public interface OnSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnInventoryQueryListener {
        void onQueryInventoryFinished(IabResult result, PurchaseMaps inventory);
    }

    /**
     * consumeAsync calls this on the main thread; the purchase listener, by contrast, is called
     * directly on the caller's thread when the flow cannot start.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Gates logDebug only; logInfo and logError always write.
     */
    boolean debugLog = false;
    boolean setupDone = false;
    boolean subscriptionsSupported = false;
    Context context;
    IInAppBillingService service;
    BillingServiceConnection serviceConnection;
    String publicKey;
    /**
     * Set only once a buy intent was obtained, together with purchaseListener.
     */
    int purchaseRequestCode;
    OnPurchaseFinishedListener purchaseListener;
    /**
     * The product type sent with both the buy-intent and the owned-purchases requests.
     */
    String itemType = "inapp";
    /**
     * Read and written only inside the synchronized flagStartAsync and flagEndAsync.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    public IabHelper(Context context, String publicKey) {
        // The application context is kept, so the helper does not hold on to the activity it was
        // built from.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    void logDebug(String msg) {
        if (debugLog) Log.d("IabHelper", msg);
    }

    void logInfo(String msg) {
        Log.i("IabHelper", "In-app billing info: " + msg);
    }

    void logError(String msg) {
        Log.e("IabHelper", "In-app billing error: " + msg);
    }

    synchronized void flagStartAsync(String operation) {
        // A second start before flagEndAsync fails at once, naming both operations, instead of
        // waiting.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private static final String[] RESPONSES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_ERRORS = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/"
            + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
            + "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
            + "-1010:Invalid consumption attempt").split("/");

    /** A readable description of a store response code or one of the helper's own (-1001 on). */
    public static String getResponseDesc(int code) {
        // Helper codes index HELPER_ERRORS by their distance from -1000: -1003 gives index 3, its
        // own entry. -1000 gives index 0, which the index > 0 test rejects, and codes below -1010
        // fall past the end, so both get the unknown text.
        if (code <= -1000) {
            int index = -1000 - code;
            return index > 0 && index < HELPER_ERRORS.length ? HELPER_ERRORS[index] : code + ":Unknown IAB Helper Error";
        }
        // Store codes 0 to 8 index RESPONSES directly; anything else, such as 9 or -5, gets the
        // unknown text.
        return code >= 0 && code < RESPONSES.length ? RESPONSES[code] : code + ":Unknown";
    }

    private static int responseCode(Bundle bundle) {
        // A missing code counts as 0, success; the value is accepted as either a Long or an
        // Integer and narrowed to int.
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        return code instanceof Long ? (int) (long) (Long) code : (Integer) code;
    }

    /** Asks the store to buy sku; the store's screen answers through the activity's onActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        // With no bound service, the listener is told code 3, billing unavailable, and no async
        // flag is taken.
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(3, "Billing service unavailable."), null);
            return;
        }
        // From here on, every early exit clears the flag before calling the listener, so a later
        // operation can start.
        flagStartAsync("launchPurchaseFlow");
        try {
            // 3 is the billing API version; extraData is the developer payload the store attaches
            // to the purchase.
            Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            int response = responseCode(buyIntent);
            if (response != 0) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // On success the flag stays set; the request code and listener are kept for the result
            // of the store screen started below.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    /** The owned purchases whose signature verifies, by sku. */
    PurchaseMaps queryInventory(boolean querySubscriptions, List skus) throws IabException {
        // Unlike the async methods, this one reports failure by throwing IabException carrying the
        // code.
        if (service == null) {
            throw new IabException(3, "Billing service unavailable.");
        }
        PurchaseMaps inventory = new PurchaseMaps();
        try {
            // The null continuation token asks for the first page of owned purchases.
            Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, null);
            int response = responseCode(owned);
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            // The two lists are parallel: signature i belongs to data entry i.
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is logged and left out. One that passes is
                // keyed by its sku, so a later purchase with the same sku replaces an earlier one.
                if (PurchaseVerifier.verifyPurchase(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                    inventory.optionsById.put(purchase.sku, purchase);
                } else {
                    logError("Purchase signature verification **FAILED**. Not adding item.");
                }
            }
        } catch (RemoteException e) {
            throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    public void queryInventoryAsync(OnInventoryQueryListener listener) {
        // The flag is taken on the caller's thread, so a clash throws here rather than on the
        // worker; the worker gets a main-thread Handler with the listener.
        flagStartAsync("refresh inventory");
        new Thread(new InventoryQueryTask(this, false, null, new Handler(Looper.getMainLooper()), listener)).start();
    }

    /** Consumes the purchase so that its sku can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // An empty or missing token yields -1007 without calling the service;
                    // otherwise the store's code stands, and 0 means consumed.
                    int response = purchase.token == null || purchase.token.isEmpty() ? -1007
                            : service.consumePurchase(3, context.getPackageName(), purchase.token);
                    result = new IabResult(response, response == 0 ? "Successful consume of sku " + purchase.sku
                            : "Error consuming sku " + purchase.sku);
                } catch (RemoteException e) {
                    result = new IabResult(-1001, "Remote exception while consuming");
                }
                // The flag is cleared before the listener is posted, so the listener may start
                // another operation at once.
                flagEndAsync();
                final IabResult consumed = result;
                // Posting through the main looper's handler runs the callback on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, consumed);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }
}
