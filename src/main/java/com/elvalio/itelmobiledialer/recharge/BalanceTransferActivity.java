/*
 * Lets the user transfer part of their balance to another number, and shows the current balance
 * text and a registration status dot. Local broadcasts that arrive while the activity exists
 * update the text or the dot. Those updates, and the first ones made in onCreate, are posted to a
 * Handler created in onCreate, so InfoTextUpdater and BackgroundUpdater change views on the thread
 * that created the activity. Confirming checks that both fields are filled and that the amount
 * does not exceed SIPProvider.balance. It then passes the digits-only number and the amount, with
 * the stored credentials, to a BalanceTransferRequest.TransferTask.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.recharge.BalanceTransferRequest.TransferTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactHelper;

public class BalanceTransferActivity extends Activity {

	/**
	 * The balance key is checked first, so an intent carrying both extras only updates the text.
	 */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b == null)
				return;
			if (b.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				showInfo(b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			} else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				setRegistrationIcon(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			}
		}
	};
	private EditText numberInput;
	private EditText amountInput;
	private SharedPreferences prefs;
	private String billingApiUrl;

	private Handler handler;
	
	/**
	 * The text is set later by the handler, not inline; handler must already exist, so this only
	 * works after onCreate has created it.
	 */
	public void showInfo(String text) {
		handler.post(new InfoTextUpdater(this, text));
	}
	/**
	 * true gives the green dot and false the yellow one.
	 */
	public void setRegistrationIcon(boolean isRegistered) {
		int icon = R.drawable.dot_green;
		if (!isRegistered) {
			icon = R.drawable.dot_yellow;
		}
		handler.post(new BackgroundUpdater(this, icon));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any OK result is treated as a picked contact, because requestCode is not checked.
		if ( resultCode == Activity.RESULT_OK ) {
			Uri contactData = intent.getData();
			ContactHelper contactHelper = ContactHelper.getInstance();
			String phoneNumber = contactHelper.getPhoneNumber(getApplicationContext(), contactData);
			if ( phoneNumber != null ) {
				// Non-digits are stripped, so "+44 20 7946" becomes "44207946".
				numberInput.setText(phoneNumber.replaceAll( "\\D", "" ));
			} else {
				Toast.makeText(this, R.string.select_called_party_number, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Dispatches on the clicked view's id, and only okbtn starts a transfer.
	 */
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.back:
				finish();
				break;
			case R.id.addcontact:
				ContactHelper.getInstance().pickContact(this, v.getId());
				break;
			case R.id.okbtn:
				String number = numberInput.getText().toString().trim();
				String amount = amountInput.getText().toString().trim();
				// Input made only of whitespace counts as empty after trim.
				if ( number.length() == 0 || amount.length() == 0 ) {
					Toast.makeText(this, getString( R.string.select_for_recharge_number ), Toast.LENGTH_LONG).show();
					return;
				}

				// available starts true, so if either string fails to parse, the exception is only
				// logged and the transfer goes ahead. Only a parsed amount above a parsed balance
				// blocks it, e.g. 12.5 against 10.
				boolean available = true;
				try {
	                double transferAmount = Double.valueOf(amount);
	                double availableBalance = Double.valueOf(SIPProvider.balance);
	                if (transferAmount > availableBalance) {
	                	available = false;
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	            if (!available) {
	            	Toast.makeText(this, getString(R.string.balance_not_enough), Toast.LENGTH_LONG).show();
	            	return;
	            }

				BalanceTransferRequest jsonObjRequest = new BalanceTransferRequest(this);
				
				String baseUrl = billingApiUrl;
				// Missing credentials fall back to empty strings.
				String user = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				
				TransferTask task = jsonObjRequest.new TransferTask(baseUrl, user, password, 4);
				// Digits only, as in the contact-pick path; the amount is passed as typed after
				// trimming.
				number = number.replaceAll( "\\D", "" );
				task.execute(number, amount);
				
				// Both fields are cleared right after execute, without waiting for the task's
				// outcome.
				numberInput.setText("");
				amountInput.setText("");
				
				break;
			default:
				break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_transfer);
		
		numberInput = (EditText) findViewById(R.id.balance_transfer_number);
		amountInput = (EditText) findViewById(R.id.balance_transfer_amount);
		
		prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The URL ends at "?" so query parameters can be appended to it.
		billingApiUrl = SIPProvider.getConfig().billingUrl + "api/addFundAPI.jsp?";
		
		ImageButton back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Must be created before the receiver is registered and before showInfo, since both paths
		// post to it.
		handler = new Handler();
		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Seeds the screen with the last known balance text and registration state before any
		// broadcast arrives.
		showInfo(ITelMobileDialerGUI.balanceText);
		int icon = R.drawable.dot_green;
		if (!SIPProvider.registered) {
			icon = R.drawable.dot_yellow;
		}
		handler.post(new BackgroundUpdater(this, icon));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the receiver stops getting broadcasts once the
		// activity is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}

}
