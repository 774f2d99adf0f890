/*
 * Collects a username and password, saves them to shared preferences, asks for registration over a
 * local broadcast and shows a spinner until a status broadcast reports the outcome. The status
 * receiver is registered in onCreate and unregistered in onDestroy. It compares the status text
 * with the registered and unregistered strings. On registered it clears the first-launch flag and
 * moves to RootActivity. On unregistered it shows an alert and blanks the stored credentials. The
 * progressDialog field is set by showProgress after each click, and the receiver dismisses it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.R;

public class LoginActivity extends Activity {
    private EditText usename_ed;
    private EditText password_ed;
    private SharedPreferences sharedPref;
    private ProgressDialog progressDialog;
    /**
     * Keeps more than one unregistered alert from stacking when several such statuses arrive; it
     * is set when the alert opens and cleared only by the alert's OK button.
     */
    private boolean errorDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // The same preferences file holds the credentials written on login and the first_launch
        // flag written by the receiver.
        sharedPref = this.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // Register to receiver
        LocalBroadcastManager.getInstance(LoginActivity.this).registerReceiver(statusReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        usename_ed = (EditText) findViewById(R.id.userName);
        password_ed = (EditText) findViewById(R.id.password);

        ImageButton loginBtn = (ImageButton) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vLOG) {
                String user = usename_ed.getText().toString();
                String pass = password_ed.getText().toString();
                // Empty fields stop here, before anything is saved or broadcast; only length is
                // checked, so input made only of spaces passes.
                if (user.length() == 0 || pass.length() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.login_null_field, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i("LoginActivity", "tester-test countryCode while login ");

                // The phone entry gets the same value as the username, and the signup country code
                // is blanked; apply updates the in-memory values at once and writes to disk later.
                sharedPref.edit()
                        .putString("username", user)
                        .putString("password", pass)
                        .putString("phone", user)
                        .putString("signup_country_code", "")
                        .apply();

                // Local receivers run later on the main thread, after this click handler returns,
                // so showProgress has already set progressDialog by the time a status arrives.
                sendRegistrationBroadcastMessage();
                showProgress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Only intents carrying the update_display_status extra are looked at, and the text is matched
     * case-insensitively against string resources; any other status text is ignored and leaves the
     * spinner up.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent dialpadIntent) {

            Bundle extras = dialpadIntent.getExtras();
            if ((extras != null) && extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                String displayMsg = extras.getString("com.elvalio.itelmobiledialer.message.update_display_status");

                if (displayMsg.equalsIgnoreCase(getResources().getString(R.string.status_registered))) {

                    progressDialog.dismiss();
                    // The static flag and the stored first_launch value are updated together so
                    // memory and preferences agree.
                    ITelMobileDialerGUI.firstLaunch = false;
                    sharedPref.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).apply();

                    // Go to main activity
                    Intent mainActivivtyIntent = new Intent(context, RootActivity.class);
                    // CLEAR_TOP removes whatever sits above an existing RootActivity in the task,
                    // and finish drops this screen so back does not return to the login form.
                    mainActivivtyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    mainActivivtyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivivtyIntent);
                    finish();

                } else if (displayMsg.equalsIgnoreCase(getResources().getString(R.string.status_unregistered))
                        && !errorDialogShowing) {
                    // Set before the alert is built so further unregistered statuses fail the
                    // condition above while the alert is open.
                    errorDialogShowing = true;
                    progressDialog.dismiss();

                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(getString(R.string.status_unregistered))
                            .setCancelable(false)
                            .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    errorDialogShowing = false;
                                }
                            })
                            .show();

                    // A failed registration leaves no stored credentials, and first_launch is set
                    // back to true.
                    sharedPref.edit().putString("username", "").putString("password", "").apply();

                    ITelMobileDialerGUI.firstLaunch = true;
                    sharedPref.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).apply();
                }
            }
        }
    };


    /**
     * The extra carries an empty value, so a receiver can only go by the key being present.
     */
    private synchronized void sendRegistrationBroadcastMessage() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        // Touching outside hides the spinner without stopping registration; a later status still
        // reaches the receiver.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setMessage(getString(R.string.login_in_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
}
