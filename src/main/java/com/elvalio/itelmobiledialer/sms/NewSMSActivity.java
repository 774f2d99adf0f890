/*
 * Screen for writing an SMS. onClick reads the number and text fields and refuses the send with a
 * short toast when either is empty after trimming; otherwise it hands both to
 * SIPProvider.sendInstantMessage and closes the screen.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Writes an SMS: sent to the switch as an instant message and logged as outgoing. */
public class NewSMSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sms);
    }

    public void onClick(View v) {
        String number = ((EditText) findViewById(R.id.sms_number)).getText().toString().trim();
        String text = ((EditText) findViewById(R.id.sms_text)).getText().toString().trim();
        // Input made only of spaces counts as empty because both values were trimmed, and the
        // screen stays open so the user can correct it.
        if (number.length() == 0 || text.length() == 0) {
            Toast.makeText(this, R.string.sms_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        SIPProvider.getInstance().sendInstantMessage(number, text);
        finish();
    }
}
