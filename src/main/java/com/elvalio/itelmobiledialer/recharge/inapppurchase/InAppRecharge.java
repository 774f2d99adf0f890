/*
 * Sends an in-app purchase recharge to a server and records the result. submitRecharge checks for
 * a connected network and starts a BalanceUpdateTask. The task shows an optional progress dialog,
 * then on a background thread posts form-encoded fields through requestOnlinePayment, retrying
 * once when no status comes back. Back on the UI thread it turns the status into a DataHelper
 * update plus a toast, a local broadcast or a dialog. Status 0 and 2 come from the server; -1
 * means no usable answer and is handled as a failure.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DataHelper;
import com.elvalio.itelmobiledialer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class InAppRecharge {

    public InAppRecharge() {

    }

    /**
     * Builds an application/x-www-form-urlencoded body from the map, in the map's iteration order,
     * so a HashMap gives no fixed field order.
     */
    public static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String key: params.keySet()) {
            Log.d("InAppPurchase-Test-RH", "key :" + key + " value : " + params.get(key));
            // The separator goes before every pair except the first, so the result has no leading
            // or trailing '&'; an empty map yields an empty string.
            if (first)
                first = false;
            else
                result.append('&');

            result.append(key);
            result.append('=');
            // Only values are percent-encoded and keys are appended as they are, so {"Amount": "5
            // USD"} becomes "Amount=5+USD".
            result.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Splits a comma-separated list of key=value pairs and returns only the values, in order. For
     * example, "status=0,balance=5" gives ["0", "5"].
     */
    private String[] parseKeyValues(String responseString) {
        Log.d("InAppPurchase-Test-RH", "Trying to parse server response");
        Log.d("InAppPurchase-Test-RH", responseString);

        String[] keyValues = responseString.split(",");
        String[] parsedValues = new String[keyValues.length];
        for (int i = 0; i < keyValues.length; i++) {
            String tmpStr[] = keyValues[i].split("=");
            // Any piece without exactly one '=' makes the whole parse return null, including
            // "a=b=c" and an empty response. Values already parsed are then discarded.
            if (tmpStr.length != 2)
                return null;

            Log.d("InAppPurchase-Test-RH", keyValues[i].trim());
            parsedValues[i] = tmpStr[1];
        }

        return parsedValues;
    }

    /**
     * Posts one recharge request and returns the server's status code, or -1 on a non-200 reply,
     * an unrecognised body or any exception.
     */
    private int requestOnlinePayment(String urlString, String customerID, String amount, String currency, String paymentType, String transactionRef, String product_id, Context context) {
        Log.d("InAppPurchase-Test-RH", "*******Inside rechargeRequestForOnlinePayments*******");
        int _transactionStatus = -1;
        URL url;
        int status;
        HttpURLConnection conn = null;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);

            Log.d("InAppPurchase-Test-RH", "Trasaction_refr" + transactionRef);
            Map<String, String> rechargeRequestData = new HashMap<>();
            rechargeRequestData.put("CustomerID", customerID);
            rechargeRequestData.put("paymentType", paymentType);
            rechargeRequestData.put("Transaction_Ref", transactionRef);
            rechargeRequestData.put("Amount", amount);
            rechargeRequestData.put("Currency", currency);
            rechargeRequestData.put("applicationName", context.getPackageName());
            // prod_id is sent only for in-app purchases that have a product id; a null id is never
            // passed to the encoder.
            if(product_id!=null && paymentType.equals("inAppPurchase"))
                rechargeRequestData.put("prod_id", product_id);

            Log.v("InAppPurchase-Test-RH", "In App url: " + urlString + "CustomerID=" + customerID +
                    "&paymentType=" + paymentType + "&Transaction_Ref=" + transactionRef +"&Amount=" + amount +
                    "&Currency=" + currency + "&applicationName=" + context.getPackageName() + "&prod_id=" + product_id);

            /*  get response from the server */
            String parameters = encodeParams(rechargeRequestData);
            conn.setDoOutput(true);
            // The fixed length has to be set before getOutputStream. The body is ASCII after
            // encoding, so its byte count matches what the writer sends.
            conn.setFixedLengthStreamingMode(parameters.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(parameters);
            out.close();

            // Sends the request and blocks for the reply, within the 15 s connect and 20 s read
            // timeouts set above.
            status = conn.getResponseCode();

            Log.d("InAppPurchase-Test-RH", "HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder builder = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    builder.append(inputLine);
                }
                in.close();
                Log.d("InAppPurchase-Test-RH", "Response before parsing " + builder);
                String responseString = builder.toString().trim();
                String lines[] = responseString.split("<br/>");
                Log.d("InAppPurchase-Test-RH", "possible success response:  " + builder.toString().trim());
                // A two-part reply such as "0<br/>text" takes its status from the first part.
                // Split drops a trailing empty part, so "0<br/>" has one part and falls through to
                // the key=value parse.
                if(lines.length == 2) {
                    String respCode = lines[0];
                    if(respCode.equals("0")) {
                         _transactionStatus = 0;
                    } else {
                        // Any first part other than "0" or "2" leaves the status at -1.
                        if(respCode.equals("2")) {
                             _transactionStatus = 2;
                        }
                    }
                } else {
                    /*  process normal response */
                    String[] requestKeyValues = parseKeyValues(builder.toString().trim());
                    if (requestKeyValues != null) {
                        // Uses the first value as the status. A value that is not a number throws
                        // here and is caught below, leaving -1.
                        _transactionStatus = Integer.parseInt(requestKeyValues[0]);
                    }
                }
            } else {
                Log.e("InAppPurchase-Test-RH", "HTTP status code is not http ok!!!. status code : " + status);
            }
        } catch (MalformedURLException e) {
            Log.e("InAppPurchase-Test-RH", "MalformedURLException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            Log.e("InAppPurchase-Test-RH", "SocketTimeoutException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("InAppPurchase-Test-RH", "IOException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("InAppPurchase-Test-RH", "Exception in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and on every caught error, so the connection is released in every
            // case.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return _transactionStatus;
    }

    /**
     * Starts the recharge only if a network is connected; the payment type is fixed to
     * "inAppPurchase", so a non-null product id is sent.
     */
    public void submitRecharge(String urlString, String customerID, String rechargeAccount, String amount, String transactionRef, String product_id, String currency, boolean showProgress, Context context) {
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
        }
        // Mobile data is checked only when Wi-Fi is not connected, and the active network only
        // when both are not.
        if(!isConnected) {
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }
        }
        if(!isConnected) {
            networkInfo = connMgr.getActiveNetworkInfo();
            if ((networkInfo != null) && (networkInfo.isConnected())) {
                isConnected = true;
            }
        }

        // With no connection nothing runs and nothing is shown or recorded.
        if (isConnected) {
            // The execute arguments are read by position in doInBackground as bParams[0] to
            // bParams[4]. rechargeAccount fills the constructor's third slot, and 2 is the only
            // request type that sends a request.
            new BalanceUpdateTask(urlString, customerID, rechargeAccount, 2, showProgress, context).execute(amount, transactionRef, currency, "inAppPurchase", product_id);
        }
    }

    /**
     * AsyncTask whose progress dialog, status and recorded transaction travel from onPreExecute
     * through doInBackground to onPostExecute in its fields.
     */
    private class BalanceUpdateTask extends AsyncTask<String, Void, Integer> {
        private String url;
        private String customerId;
        private String amount;
        private String currency;
        private int requestType;
        private ProgressDialog progressDialog;
        private String transactionRef;
        /**
         * Controls both the progress dialog and the dialog for status 2.
         */
        private boolean showProgress = true;
        private Context appContext;
        private String productId;

        public BalanceUpdateTask(String url, String customerId, String currency, int requestType, boolean showProgress, Context apppContext) {
            this.url = url;
            this.customerId = customerId;
            this.currency = currency;
            this.requestType = requestType;
            this.showProgress = showProgress;
            // Placeholder; doInBackground replaces it with bParams[0] before the request is sent.
            this.amount = "0";
            this.appContext = apppContext;
        }

        @Override
        protected Integer doInBackground(String... bParams) {
            int _transactionStatus = -1;
            try {
                // If any guarded field is null or the request type is not 2, no request is made
                // and -1 is returned, which later counts as a failure.
                if (url != null && customerId != null && currency != null && requestType == 2) {
                    amount = bParams[0];
                    transactionRef = bParams[1];
                    String payMethod = bParams[2];
                    String paymentType = bParams[3];
                    productId = bParams[4];
                    _transactionStatus = requestOnlinePayment(url, customerId, amount, payMethod, paymentType, transactionRef, productId, appContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // one retry when the first request did not yield a status
            if(_transactionStatus == -1) {
                // Only -1 triggers the second attempt; a 0 or 2 from the server is returned after
                // one request.
                try {
                    if (url != null && customerId != null && currency != null && requestType == 2) {
                        amount = bParams[0];
                        transactionRef = bParams[1];
                        String payMethod = bParams[2];
                        String paymentType = bParams[3];
                        productId = bParams[4];
                        _transactionStatus = requestOnlinePayment(url, customerId, amount, payMethod, paymentType, transactionRef, productId, appContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return _transactionStatus;
        }

        /**
         * Runs on the UI thread. The status is never null, because doInBackground always returns a
         * primitive int.
         */
        @Override
        protected void onPostExecute(Integer status) {
            try {
                // Dismissed before any toast or dialog, and guarded so that a failed dismiss does
                // not stop the status from being recorded.
                if (showProgress && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(status == 0) {

                // Success is stored with the values 0 and 1 for this transaction reference and
                // product.
                DataHelper.getInstance(appContext).updateRechargeStatus(transactionRef, productId, 0, 1);
                Toast.makeText(appContext, appContext.getString(R.string.recharge_successful_message), Toast.LENGTH_SHORT).show();
                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                Intent countryListIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                countryListIntent.putExtra("start_registration", "");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(countryListIntent);

            } else if(status == 2) {
                // Stored with the same values as success. The message dialog needs a context that
                // can host dialogs, such as an Activity.
                DataHelper.getInstance(appContext).updateRechargeStatus(transactionRef, productId, 0,1);
                if(showProgress) {
                    new AlertDialog.Builder(appContext).setMessage(appContext.getString(R.string.recharge_required_alternative_message))
                            .setNegativeButton(R.string.ok, new RechargeDialogListener(InAppRecharge.this)).create().show();
                }
            } else {
                // Reached for -1 and for any status besides 0 and 2, including when no request was
                // sent.
                SharedPreferences pref = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                Map<String,?> allentries = pref.getAll();
                Log.d("InAppPurchase-Test-RH", allentries.toString());
                Log.d("InAppPurchase-Test-RH", "Balance Update  Failed" );
                    Toast.makeText(appContext, appContext.getString(R.string.recharge_failed_alternative_message), Toast.LENGTH_SHORT).show();
                // Failure is stored with the values 1 and 1, unlike 0 and 1 for the other two
                // cases.
                DataHelper.getInstance(appContext).updateRechargeStatus(transactionRef, productId, 1 ,1);
            }
        }

        /**
         * Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it stays
         * up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            if (showProgress) {
                progressDialog = new ProgressDialog(appContext);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(appContext.getString(R.string.recharge_wait_message));
                progressDialog.show();
            }
        }
    }
}
