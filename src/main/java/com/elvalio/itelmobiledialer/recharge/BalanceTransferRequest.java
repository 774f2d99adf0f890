/*
 * Sends the user's credentials, the target number, the amount and a request type to the billing
 * server as a GET query, and reads the reply's "message" field on a background thread. On the UI
 * thread it then shows that message, or a fixed failure text, as a toast. In either case it
 * broadcasts a start_registration request, after which a new registration brings the updated
 * balance.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a balance transfer to the billing server and tells the user its answer.
 */
public class BalanceTransferRequest {
    private final BalanceTransferActivity activity;

    public BalanceTransferRequest(BalanceTransferActivity activity) {
        this.activity = activity;
    }

    /** execute(number, amount): moves amount of the user's balance to number. */
    public class TransferTask extends AsyncTask<String, Void, String> {
        /**
         * Must end with "?" or "&", because the parameters are appended to it directly.
         */
        private final String url;
        private final String user;
        private final String password;
        /**
         * Sent as requestType without encoding.
         */
        private final int type;

        public TransferTask(String url, String user, String password, int type) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {
            // Expects params[0] as the number and params[1] as the amount; fewer than two params
            // throws before the try block. Every value except type is URI-encoded.
            String request = url + "user=" + Uri.encode(user) + "&password=" + Uri.encode(password)
                    + "&number=" + Uri.encode(params[0]) + "&amount=" + Uri.encode(params[1])
                    + "&requestType=" + type;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
                // Error responses are read too, so the server's message for a 4xx or 5xx status
                // still reaches the user.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The body must be a JSON object with a "message" string; anything else throws and
                // ends in null.
                return new JSONObject(body.toString("UTF-8")).getString("message");
            } catch (Exception e) {
                Log.e("BalanceTransfer", "transfer failed", e);
                // Any failure, from connecting to parsing, gives null and therefore the generic
                // failure toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the UI thread after both success and failure.
            Toast.makeText(activity, message != null ? message : activity.getString(R.string.transfer_failed),
                    Toast.LENGTH_LONG).show();
            // A new registration brings the balance after the transfer.
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // Sent whatever the outcome, so the balance is refreshed even after a failed transfer.
            intent.putExtra("start_registration", "");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
