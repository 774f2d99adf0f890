/*
 * Shows a signup confirmation screen for 3000 ms, then opens RootActivity and finishes; pressing
 * back does the same at once. Both paths use BROUGHT_TO_FRONT and CLEAR_TOP, so an existing
 * RootActivity is reused and anything above it is cleared.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.elvalio.itelmobiledialer.R;

public class SignupConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_confirmation);
        // Once back has left the screen, the delayed post starts nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Intent i = new Intent(SignupConfirmationActivity.this, RootActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }, 3000);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(SignupConfirmationActivity.this, RootActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
