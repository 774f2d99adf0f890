/*
 * Shows the account's recharge history in a list, fetched from the billing server in two Volley
 * requests. onCreate reads the stored username and password, attaches an empty adapter to the
 * RecyclerView, and calls requestNonce, which asks for a nonce while a progress dialog is shown.
 * When the reply carries status 110, fetchRechargeHistory hashes nonce, username and password
 * together. It sends a second request whose replies go to HistoryResponseListener and
 * HistoryErrorListener. updateList shows the list, or an error message when there are no records,
 * and onPause cancels both requests by their tags.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeReportActivityNewAPI extends Activity {
	
	private SharedPreferences prefs;
	/**
	 * Set when the instance is constructed, before onCreate, so the config must already be
	 * available. Both requests append their parameters after the "?".
	 */
	private String baseUrl = SIPProvider.getConfig().billingUrl + "api/rechargeHistoryAPINew.jsp?";
	private String username = "";
	private String password = "";
	/**
	 * Stays empty until status 110 arrives; fetchRechargeHistory sends nothing while it is null or
	 * empty.
	 */
	private String nonce = "";
	private RequestQueue requestQueue;
	private ProgressDialog progressDialog;
	ArrayList<RechargeRecord> rechargeList;
	private RecyclerView recyclerView;
	private HistoryAdapter adapter;
	
	/**
	 * First step of the exchange: the URL carries the username, password=-1, an empty nonce and
	 * requestType=BOTH. Only the nonce in the reply is used.
	 */
	final void requestNonce() {
		String requestUrl = baseUrl;
		requestUrl += "user=";
		requestUrl += username;
		String params = "&password=";
		params += "-1";
		params += "&nonce=";
		params += "&requestType=BOTH";
		requestUrl += params;
		Log.v("RechargeReportNewAPI", "Get Nonce request url: " +requestUrl);
		
		JsonArrayRequest nonceRequest = new JsonArrayRequest(requestUrl, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray jsonNonceArray) {
				Log.v("RechargeReportNewAPI", "Get Nonce response:" + jsonNonceArray.toString());
				
				try {
					// Only the first array element is read. An empty array or a missing statusCode
					// throws, and the catch turns that into a closed dialog and an error toast.
					JSONObject jsonNonce = jsonNonceArray.getJSONObject(0);
					int statusCode = jsonNonce.getInt("statusCode");
					// Every status except 110 ends the exchange here, so the dialog closes before
					// the specific toasts, and codes other than 109 and 114 close it silently. On
					// 110 the dialog stays up while the history request runs.
					if (statusCode != 110) {
						dismissProgress(RechargeReportActivityNewAPI.this);
					}
					if (statusCode == 110) {
						nonce = jsonNonce.getString("nonce");

						Log.v("RechargeReportNewAPI", "Got Nonce:" + nonce);

						fetchRechargeHistory(RechargeReportActivityNewAPI.this);

					} else if (statusCode == 109) {
						Toast.makeText(RechargeReportActivityNewAPI.this, getString(R.string.nonce_failed_error),
								Toast.LENGTH_LONG).show();
					} else if (statusCode == 114) {
						Toast.makeText(RechargeReportActivityNewAPI.this, getString(R.string.nonce_function_disable),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					dismissProgress(RechargeReportActivityNewAPI.this);
					Toast.makeText(RechargeReportActivityNewAPI.this, getString(R.string.getting_nonce_error), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgress(RechargeReportActivityNewAPI.this);
				Toast.makeText(RechargeReportActivityNewAPI.this, getString(R.string.getting_nonce_error), Toast.LENGTH_LONG).show();
			}
		});

		// With caching off, each call reaches the server instead of replaying an earlier nonce
		// from Volley's cache.
		nonceRequest.setShouldCache(false);

		// The tag lets onPause cancel this request.
		nonceRequest.setTag("GET_NONCE");

		
		// The user can dismiss the dialog with back, but no cancel listener is set, so the request
		// keeps running.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.fetching_data));
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		requestQueue.add(nonceRequest);
	}

	static void fetchRechargeHistory(RechargeReportActivityNewAPI that) {
		if ( that.nonce != null && that.nonce.length() != 0 ){
			// The hash input is nonce, then username, then password, joined with no separators.
			String md5 = that.nonce + that.username + that.password;
			MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
				m.update(md5.getBytes("UTF-8"));
			} catch(Exception  e) {
				e .printStackTrace();
			}
			byte s[] = m.digest();
			// hex-encode the digest, two digits per byte
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < s.length; i++) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero. Byte
				// 0x0A gives 266 = "10a", which becomes "0a"; byte -1 gives 255 + 256 = 511 =
				// "1ff", which becomes "ff". The result is 32 lowercase hex characters.
				hexString.append(Integer.toString((s[i] & 0xff) + 0x100, 16).substring(1));
			}
			md5 = hexString.toString();
			
			// The hex hash takes the password's place, and the received nonce is sent back beside
			// it.
			String histoyUrl = that.baseUrl;
			String params = "&requestType=";
			params += "BOTH";
			histoyUrl += "user=";
			histoyUrl += that.username;
			histoyUrl += "&password=";
			histoyUrl += md5;
			histoyUrl += "&nonce=";
			histoyUrl += that.nonce;
			histoyUrl += params;
			
			Log.v("RechargeReportNewAPI", "Get recharge History url: "+histoyUrl);

			JsonArrayRequest rechargeHistoryRequest = new JsonArrayRequest(histoyUrl, new HistoryResponseListener(that), new HistoryErrorListener(that));
			rechargeHistoryRequest.setShouldCache(false);
			rechargeHistoryRequest.setTag("GET_DATA");
			that.requestQueue.add(rechargeHistoryRequest);
		}
	}

	/**
	 * Exceptions from dismiss are swallowed, so calling this after the window is gone does not
	 * crash.
	 */
	static void dismissProgress(RechargeReportActivityNewAPI that) {
		if( that.progressDialog != null ) {
			try {
				that.progressDialog.dismiss();
			} catch ( Exception e ) {
				//ignore
			}
		}
	}
	/**
	 * Reassigning items makes the adapter show whatever list rechargeList now holds, even if the
	 * field was replaced. A null or empty list hides the RecyclerView and shows error_message
	 * instead.
	 */
	static void updateList(RechargeReportActivityNewAPI that) {
		if (that.rechargeList != null && that.rechargeList.size() > 0 ) {
			that.adapter.items = that.rechargeList;
			that.adapter.notifyDataSetChanged();
			that.recyclerView.setVisibility(View.VISIBLE);
			that.findViewById(R.id.error_message).setVisibility(View.GONE);
		} else {
			that.recyclerView.setVisibility(View.GONE);
			that.findViewById(R.id.error_message).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds rows from rate_item_layout with a single view type; a null list counts as zero rows.
	 */
	private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public int getItemCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		private ArrayList <RechargeRecord> items;

		public HistoryAdapter(ArrayList<RechargeRecord> items) {
			this.items = items;
		}

		public class HistoryViewHolder extends RecyclerView.ViewHolder {

			TextView titleView;
			TextView subtitleView;
			TextView dateView;
			TextView amountView;
			TextView noteView;

			public HistoryViewHolder(View itemView) {
				super(itemView);
				this.titleView = (TextView)itemView.findViewById(R.id.number);
				this.amountView = (TextView)itemView.findViewById(R.id.amount);
				this.subtitleView = (TextView)itemView.findViewById(R.id.pinNumber);
				this.dateView = (TextView)itemView.findViewById(R.id.time);
				this.noteView = (TextView)itemView.findViewById(R.id.rechageCurrencyType);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder only creates HistoryViewHolder.
			HistoryViewHolder vh = (HistoryViewHolder) holder;
			vh.titleView.setText(items.get(position).number);
			vh.subtitleView.setText(items.get(position).date);
			vh.dateView.setText(items.get(position).date+" "+items.get(position).time);
			// A null currency falls back to USD, giving for example "Amount: 5 USD".
			String currencyUSED = SIPProvider.currency;
			if (currencyUSED == null) {
				currencyUSED = "USD";
			}
			vh.amountView.setText("Amount: " + items.get(position).amount + " " + currencyUSED);
			// Visibility is set in both branches because a recycled holder keeps the previous
			// row's state.
			if ( items.get(position).note != null && items.get(position).note.length() > 0 ) {
				vh.noteView.setVisibility(View.VISIBLE);
				vh.noteView.setText(items.get(position).note);
			} else {
				vh.noteView.setVisibility(View.GONE);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rate_item_layout, parent, false);
			return new HistoryViewHolder(itemView);
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_history_layout);
		prefs = getApplicationContext().getSharedPreferences("MobileDialer",Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		rechargeList = new ArrayList<RechargeRecord>();
		recyclerView = (RecyclerView) findViewById(R.id.list);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(llm);
		adapter = new HistoryAdapter(rechargeList);
		recyclerView.setAdapter(adapter);


		// Must exist before requestNonce runs, since that method adds to it.
		requestQueue = Volley.newRequestQueue(this);
		
		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		requestNonce();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling by tag stops any response still in flight for either step from reaching its
		// listener.
		requestQueue.cancelAll("GET_NONCE");
		requestQueue.cancelAll("GET_DATA");
	}
}
