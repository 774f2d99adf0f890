/*
 * Offers two more recharge options, each allowed only while SIPProvider reports registration;
 * otherwise a short no-network toast appears. One button opens InAppPurchaseActivity. The other
 * opens a recharge web page in whatever app handles ACTION_VIEW, with the stored username as the
 * account query value.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.recharge.inapppurchase.InAppPurchaseActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class RechargeOptionMoreActivity extends Activity {
	/**
	 * Routes a view's click to the standard back handling.
	 */
	public void onBack( View v ) {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_option_more);

		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.getcoupon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SIPProvider.registered) {
					startActivity(new Intent(RechargeOptionMoreActivity.this, InAppPurchaseActivity.class));
				} else {
					Toast.makeText(RechargeOptionMoreActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.paypal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SIPProvider.registered) {
					// Without a stored username the account value is empty and the page still
					// opens.
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
					String user = prefs.getString("username", "");
					String url = "https://recharge.billing.example/add-credit/?account=" + user;
					// open website with given url
			        try {
			            // Uri.parse does not check the address; a failure only shows up as
			            // ActivityNotFoundException when no installed app can view it.
			            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            startActivity(myIntent);
				    }
				    
			        catch (ActivityNotFoundException e) {
			            Toast.makeText(RechargeOptionMoreActivity.this, "No application can handle this request."
			                    + " Please install a webbrowser",  Toast.LENGTH_LONG).show();
			            e.printStackTrace();
			        }
					
				} else {
					Toast.makeText(RechargeOptionMoreActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
