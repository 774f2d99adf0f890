/*
 * Shows recharge amounts fetched from the billing server and drives the Play in-app purchase flow
 * for them. onCreate reads the stored credentials, binds the billing service through a
 * BillingServiceConnection with a SetupListener, and queues a Volley request tagged "InApp" for
 * the amount list. The static helpers parseAmountList, showAmountList and showErrorAndFinish take
 * the activity as a parameter. Purchase results come in through onActivityResult, which notifies
 * the helper's purchaseListener. Successful purchases are consumed, and a successful consumption
 * starts a RechargeRequestTask. onDestroy cancels the request, unbinds the service and sets
 * iabHelper to null, which every IAB callback here checks before doing work.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

public class InAppPurchaseActivity extends Activity implements IabBroadcastReceiver.BroadcastListener
{
    /**
     * The fully qualified class name, used as the tag for every Log call made directly by this
     * activity.
     */
    final String logTag = getClass().getCanonicalName();
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Each map holds the string keys "sku" and "amount" from one server row; parseAmountList fills
     * it, and the adapter and the inventory listener read the same list.
     */
    ArrayList<HashMap<String, Object>> amounts;
    IabHelper iabHelper;
    private RequestQueue requestQueue;
    private SharedPreferences prefs;
    private ListView listView;
    private ProgressDialog progressDialog;
    String username;
    String password;
    /**
     * sku, amountLabel and payload start empty; verifyPayload compares a purchase's developer
     * payload against payload ignoring case.
     */
    String sku = "";
    String amountLabel = "";
    String payload = "";
    /**
     * Key handed to the IabHelper constructor in onCreate.
     */
    String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Renders one row per entry of the activity's amounts list: a price text and a bonus label.
     */
    private class AmountAdapter extends ArrayAdapter<HashMap<String, Object>>
    {
        private Context context;
        /**
         * Shared by all getView calls and reassigned on each one, so it only ever refers to the
         * row currently being bound.
         */
        ViewHolder holder;

        private class ViewHolder
        {
            TextView bonusView;
            TextView amountView;
        }

        public AmountAdapter(Context context, int resource, ArrayList<HashMap<String, Object>> amounts)
        {
            super(context, resource, amounts);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated only when no recycled view is supplied; the ViewHolder stored
            // as the tag avoids repeating findViewById on reuse.
            if (convertView == null)
            {
                LayoutInflater mInflater;
                mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.amount_bonus_row, null);

                holder = new ViewHolder();

                holder.amountView = (TextView) convertView.findViewById(R.id.tv_price);
                holder.bonusView = (TextView) convertView.findViewById(R.id.tv_bonus);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // For example, an amount of "10" is shown as "$ 10".
            holder.amountView.setText("$ " + amounts.get(position).get("amount").toString());
            // The bonus label appears only when the amount string is exactly "49.99" (a plain
            // string comparison, so "49.990" would not match). The GONE branch is needed because a
            // recycled row may still have the label visible.
            if (amounts.get(position).get("amount").toString().equals("49.99"))
            {
                holder.bonusView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.bonusView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.OnInventoryQueryListener inventoryListener = new IabHelper.OnInventoryQueryListener()
    {
        // Runs after an inventory query started by onPurchasesUpdated, and consumes at most one
        // owned purchase per query.
        public void onQueryInventoryFinished(final IabResult result, final PurchaseMaps inventory)
        {
            Log.d(logTag, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null)
                return;

            // Is it a failure?
            if (result.response != 0)
            {
                return;
            }
            Log.d(logTag, "Query inventory was successful.");

            // Consume the first owned product that appears in the amount list
            int count = amounts.size();
            Purchase[] purchases = new Purchase[count];
            for (int i = 0; i < count; i++)
            {
                String itemSku = amounts.get(i).get("sku").toString();
                purchases[i] = inventory.optionsById.get(itemSku);
                if (purchases[i] != null)
                {
                    Log.d(logTag, "We have " + amounts.get(i).get("amount") + " credit. Consuming it.");
                    iabHelper.consumeAsync(inventory.optionsById.get(amounts.get(i).get("sku").toString()), consumeListener);
                    return;
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener()
    {
        // On a nonzero response or a payload mismatch it returns without consuming and without
        // dismissing the progress dialog.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null)
                return;

            if (result.response != 0)
            {
                return;
            }

            if (!verifyPayload(purchase))
            {
                return;
            }

            // Clears "isBackEnabledIap" before consumption; consumeListener sets it back to true
            // if consumption fails. commit writes synchronously.
            getSharedPreferences("MobileDialer", 0).edit().putBoolean("isBackEnabledIap", false).commit();
            Log.d(logTag, "Purchase successful.");
            Log.d(logTag, "Purchase is " + amountLabel + " credit. Starting  consumption.");
            iabHelper.consumeAsync(purchase, consumeListener);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            // On success it wraps the consumed purchase in a BillingDataSource and runs a
            // RechargeRequestTask for its sku directly, by calling run. In both branches the
            // progress dialog is dismissed first.
            if (result.response == 0)
            {
                dismissProgress();
                new RechargeRequestTask(new BillingDataSource(InAppPurchaseActivity.this, purchase), purchase.sku).run();
            }
            else
            {
                dismissProgress();
                getSharedPreferences("MobileDialer", 0).edit().putBoolean("isBackEnabledIap", true).commit();
                Toast.makeText(InAppPurchaseActivity.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Dismisses the progress dialog, shows a string resource as a long toast, and closes the
     * activity.
     */
    static void showErrorAndFinish(InAppPurchaseActivity activity)
    {
        activity.dismissProgress();
        Toast.makeText(activity, activity.getString(2131624192), Toast.LENGTH_LONG).show();
        activity.finish();
    }

    // Parses the "<br/>"-separated "sku,amount" rows; the first row is skipped
    static void parseAmountList(InAppPurchaseActivity activity, String response)
    {
        try
        {
            // For example, "header<br/>s1,10<br/>s2,49.99" gives three rows. Row 0 is ignored, and
            // two maps are added: {sku=s1, amount=10} and {sku=s2, amount=49.99}.
            String[] rows = response.split("<br/>");
            // Clearing first means a repeated call replaces the list instead of appending to it.
            activity.amounts.clear();
            for (int i = 1; i < rows.length; i++)
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // A row with no comma leaves columns[1] out of range, and the exception is caught
                // below.
                String[] columns = rows[i].split(",");
                map.put("sku", columns[0]);
                map.put("amount", columns[1]);
                activity.amounts.add(map);
                // The list is re-sorted with AmountComparator after each row is added.
                Collections.sort(activity.amounts, new AmountComparator(activity));
            }
        }
        catch (Exception e)
        {
            // Any exception, including a null response, ends the activity the same way
            // showErrorAndFinish does.
            e.printStackTrace();
            activity.dismissProgress();
            Toast.makeText(activity, activity.getString(2131624192), Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * The adapter wraps the same amounts list, so it shows whatever parseAmountList left there.
     * Item clicks go to an AmountClickListener bound to this activity.
     */
    static void showAmountList(InAppPurchaseActivity activity)
    {
        AmountAdapter adapter = activity.new AmountAdapter(activity, R.layout.amount_bonus_row, activity.amounts);
        activity.listView.setAdapter(adapter);
        activity.listView.setVisibility(View.VISIBLE);
        activity.listView.setOnItemClickListener(new AmountClickListener(activity));
    }

    /**
     * Does nothing when the activity is finishing, the dialog is null, or it is already hidden, so
     * it can be called more than once.
     */
    final void dismissProgress()
    {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPurchasesUpdated()
    {
        Log.d(logTag, "Received broadcast notification. Querying inventory.");
        iabHelper.queryInventoryAsync(inventoryListener);
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyPayload(Purchase p)
    {
        // The match is case-insensitive against the payload field, which starts empty.
        String purchasePayloadKey = p.developerPayload;

        if (purchasePayloadKey.equalsIgnoreCase(payload))
        {
            Log.e(logTag, "Payload matched");
            return true;
        }
        Log.e(logTag, "Payload did not match");
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        IabHelper util = iabHelper;
        boolean handled = false;
        if (requestCode == util.purchaseRequestCode)
        {
            util.logDebug("handleActivityResult");
            // Runs before any listener is notified, and on every path inside this branch.
            util.flagEndAsync();
            if (data == null)
            {
                util.logError("Null data in IAB activity result.");
                IabResult result = new IabResult(-1002, "Null data in IAB result");
                if (util.purchaseListener != null)
                {
                    util.purchaseListener.onIabPurchaseFinished(result, null);
                }
            }
            else
            {
                // RESPONSE_CODE may be missing (taken as 0), an Integer, or a Long (narrowed to
                // int). Any other type throws a RuntimeException.
                Object responseValue = data.getExtras().get("RESPONSE_CODE");
                int responseCode;
                if (responseValue == null)
                {
                    util.logError("Intent with no response code, assuming OK (known issue)");
                    responseCode = 0;
                }
                else if (responseValue instanceof Integer)
                {
                    responseCode = (Integer) responseValue;
                }
                else if (responseValue instanceof Long)
                {
                    responseCode = (int) ((Long) responseValue).longValue();
                }
                else
                {
                    util.logError("Unexpected type for intent response code.");
                    util.logError(responseValue.getClass().getName());
                    throw new RuntimeException("Unexpected type for intent response code: "
                            + responseValue.getClass().getName());
                }
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Outcomes: RESULT_OK with response 0 goes on to signature checking. RESULT_OK
                // with another response reports that response. RESULT_CANCELED reports -1005. Any
                // other result code reports -1006.
                if (resultCode == Activity.RESULT_OK && responseCode == 0)
                {
                    if (util.debugLog)
                        Log.d("IabHelper", "Successful resultcode from purchase activity.");
                    util.logInfo("Purchase data: " + purchaseData);
                    util.logInfo("Data signature: " + dataSignature);
                    util.logInfo("Extras: " + data.getExtras());
                    util.logInfo("Expected item type: " + util.itemType);

                    // The labeled block lets each failure path notify the listener once and then
                    // break out, skipping the success notification at its end.
                    purchaseResult:
                    {
                        if (purchaseData == null || dataSignature == null)
                        {
                            util.logError("BUG: either purchaseData or dataSignature is null.");
                            util.logInfo("Extras: " + data.getExtras().toString());
                            IabResult result = new IabResult(-1008,
                                    "IAB returned null purchaseData or dataSignature");
                            if (util.purchaseListener != null)
                            {
                                util.purchaseListener.onIabPurchaseFinished(result, null);
                            }
                            break purchaseResult;
                        }

                        Purchase purchase = null;
                        try
                        {
                            // Parsing purchaseData can throw JSONException, which is reported as
                            // -1002 with a null purchase.
                            purchase = new Purchase(util.itemType, purchaseData, dataSignature);
                            String purchaseSku = purchase.sku;

                            // Verify signature
                            if (!PurchaseVerifier.verifyPurchase(purchaseData, dataSignature))
                            {
                                util.logError("Purchase signature verification FAILED for sku " + purchaseSku);
                                IabResult result = new IabResult(-1003,
                                        "Signature verification failed for sku " + purchaseSku);
                                if (util.purchaseListener != null)
                                {
                                    util.purchaseListener.onIabPurchaseFinished(result, purchase);
                                }
                                break purchaseResult;
                            }
                            if (util.debugLog)
                                Log.d("IabHelper", "Purchase signature successfully verified.");
                        }
                        catch (JSONException e)
                        {
                            util.logError("Failed to parse purchase data.");
                            e.printStackTrace();
                            IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
                            if (util.purchaseListener != null)
                            {
                                util.purchaseListener.onIabPurchaseFinished(result, null);
                            }
                            break purchaseResult;
                        }

                        if (util.purchaseListener != null)
                        {
                            IabResult result = new IabResult(0, "Success");
                            util.purchaseListener.onIabPurchaseFinished(result, purchase);
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    // result code was OK, but in-app billing response was not OK.
                    util.logInfo("Result code was OK but in-app billing response was not OK: "
                            + IabHelper.getResponseDesc(responseCode));
                    if (util.purchaseListener != null)
                    {
                        IabResult result = new IabResult(responseCode, "Problem purchashing item.");
                        util.purchaseListener.onIabPurchaseFinished(result, null);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    util.logInfo("Purchase canceled - Response: " + IabHelper.getResponseDesc(responseCode));
                    IabResult result = new IabResult(-1005, "User canceled.");
                    if (util.purchaseListener != null)
                    {
                        util.purchaseListener.onIabPurchaseFinished(result, null);
                    }
                }
                else
                {
                    util.logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                            + ". Response: " + IabHelper.getResponseDesc(responseCode));
                    IabResult result = new IabResult(-1006, "Unknown purchase response.");
                    if (util.purchaseListener != null)
                    {
                        util.purchaseListener.onIabPurchaseFinished(result, null);
                    }
                }
            }
            // Set whenever the request code matched, including the error paths, so super is not
            // called for purchase results.
            handled = true;
        }

        if (!handled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
            Log.d(logTag, "onActivityResult handled by IABUtil.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);

        listView = (ListView) findViewById(R.id.list);
        requestQueue = Volley.newRequestQueue(this);
        amounts = new ArrayList<HashMap<String, Object>>();

        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Missing credentials default to empty strings.
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");

        ImageButton closeButton = (ImageButton) findViewById(R.id.ib_close);
        closeButton.setOnClickListener(new CloseClickListener(this));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_balance));
        progressDialog.setCancelable(false);

        Log.d(logTag, "Creating IAB helper.");
        iabHelper = new IabHelper(this, publicKey);

        // enable debug logging
        iabHelper.debugLog = true;

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(logTag, "Starting setup.");
        SetupListener setupListener = new SetupListener(this);
        // The helper was created just above, so setupDone is expected to be false here.
        if (iabHelper.setupDone)
        {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        if (iabHelper.debugLog)
            Log.d("IabHelper", "Starting in-app billing setup.");
        // Kept on the helper so onDestroy can unbind the same connection object later.
        iabHelper.serviceConnection = new BillingServiceConnection(iabHelper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binds only if some service resolves the billing intent, and then pins the intent to the
        // "com.android.vending" package. Otherwise the setup listener is called synchronously with
        // response 3.
        if (!iabHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
        {
            serviceIntent.setPackage("com.android.vending");
            iabHelper.context.bindService(serviceIntent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // no billing service available on this device
            setupListener.onIabSetupFinished(new IabResult(3, ""));
        }

        String billingURL = SIPProvider.getConfig().billingUrl;
        // The path is appended directly, so billingUrl must end with a slash for the request URL
        // to be well formed.
        String amountListUrl = billingURL + "api/rechargeByAPI.jsp?paymentType=getPossibleAmount";
        Log.v(logTag, "Amount List url: " + amountListUrl);

        Request<String> request = new StringRequest(amountListUrl,
                new AmountResponseListener(this),
                new AmountErrorListener(this));

        if (!isFinishing() && !progressDialog.isShowing())
        {
            progressDialog.show();
        }

        // The same tag is used by cancelAll in onDestroy to drop this request.
        request.setTag("InApp");

        requestQueue.add(request);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling stops Volley from delivering the amount response to an activity that is being
        // destroyed.
        requestQueue.cancelAll("InApp");
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
        }

        Log.d(logTag, "Destroying helper.");
        if (iabHelper != null)
        {
            if (iabHelper.debugLog)
                Log.d("IabHelper", "Disposing.");
            // Clears setupDone, unbinds only when a connection and a context exist, and finally
            // nulls iabHelper. That null is what makes the purchase, inventory and result
            // callbacks return early afterwards.
            iabHelper.setupDone = false;
            if (iabHelper.serviceConnection != null)
            {
                if (iabHelper.debugLog)
                    Log.d("IabHelper", "Unbinding from service.");
                if (iabHelper.context != null)
                {
                    iabHelper.context.unbindService(iabHelper.serviceConnection);
                }
                iabHelper.serviceConnection = null;
                iabHelper.service = null;
                iabHelper.purchaseListener = null;
            }
            iabHelper = null;
        }
    }
}
