package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service. It answers every purchase unpaid (response 1);
 * only a test's own answerPaid call makes the next purchase go through, owned until consumed, with
 * the signature the test gives.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private String paidSignature;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();
    /** The skus asked for, in order. */
    public final List<String> buyRequests = new ArrayList<>();
    /** What the store's purchase screen hands back for the last paid purchase. */
    public Intent lastResult;

    public StoreStandIn(Context context) {
        this.context = context;
    }

    public void answerPaid(String signature) {
        paidSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        buyRequests.add(sku);
        Bundle answer = new Bundle();
        // Unlike the real service, which returns a buy intent and reports a cancel only from its
        // purchase screen, this refuses an unpaid purchase here with response 1.
        if (paidSignature == null) {
            answer.putInt("RESPONSE_CODE", 1);
            return answer;
        }
        try {
            String data = new JSONObject().put("orderId", "order-" + buyRequests.size()).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + System.nanoTime()).toString();
            // Records the purchase before any screen shows, and takes a sku already owned again
            // where the real service answers 7.
            ownedSkus.add(sku);
            ownedData.add(data);
            ownedSignatures.add(paidSignature);
            lastResult = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", paidSignature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        paidSignature = null;
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("standin.store.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < ownedData.size(); i++) {
            if (ownedData.get(i).contains("\"" + purchaseToken + "\"")) {
                ownedSkus.remove(i);
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return 0;
            }
        }
        return 8;
    }
}
